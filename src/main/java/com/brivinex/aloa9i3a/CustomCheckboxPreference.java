/*
 * A checkbox preference whose title may wrap onto several lines; every constructor only passes its
 * arguments to the parent.
 */
package com.brivinex.aloa9i3a;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet set) {
        super(context, set);
    }

    public CustomCheckboxPreference(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet set, int defStyle, int defStyleRes) {
        super(context, set, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Runs after the parent binding so the single-line setting is not overwritten. The null
        // check skips layouts that have no standard title view. Only the title's line mode
        // changes; the summary and checkbox keep the parent's binding.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null)
            title.setSingleLine(false);
    }
}
