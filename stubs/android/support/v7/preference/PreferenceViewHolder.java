/*
 * Stand-in for the Android Support Library's PreferenceViewHolder (com.android.support 26+ is not served).
 * It holds only the members this app calls.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        // Looks up on every call; the support library caches found views.
        return itemView.findViewById(id);
    }
}
