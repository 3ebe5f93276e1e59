package com.brivinex.aloa9i3a;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    // Attaches one grid before its first layout and one already laid out at the screen's size
    private static int[] spanCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        RecyclerView unmeasured = new RecyclerView(activity);
        unmeasured.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // This grid gets its size only when the looper is idled.
        root.addView(unmeasured, new LinearLayout.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView measured = new RecyclerView(activity);
        measured.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // This grid is laid out before it is attached.
        measured.layout(0, 0, width, 100);
        root.addView(measured);

        // Both grids must agree, whether the width is known before or after the layout manager is
        // set.
        return new int[] {((ColumnGridLayoutManager) unmeasured.getLayoutManager()).getSpanCount(),
                ((ColumnGridLayoutManager) measured.getLayoutManager()).getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-large-land-mdpi")
    public void gridOnLargeLandscapeScreenPicksMoreColumns() {
        // items at least 480 / 2 wide: 640 / 3 comes closest
        int[] counts = spanCounts();
        assertEquals(3, counts[0]);
        assertEquals(3, counts[1]);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    public void gridOnPhoneKeepsItsDefault() {
        int[] counts = spanCounts();
        assertEquals(2, counts[0]);
        assertEquals(2, counts[1]);
    }

    @Test
    public void checkboxPreferenceTitleMayWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout view = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Single line at first, so the later check shows that binding lifted the limit.
        title.setSingleLine(true);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setId(android.R.id.checkbox);
        view.addView(title);
        view.addView(checkBox);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.setChecked(true);
        // The holder finds the title and checkbox by the framework ids set above.
        preference.onBindViewHolder(new PreferenceViewHolder(view));

        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
        assertTrue(checkBox.isChecked());
    }
}
