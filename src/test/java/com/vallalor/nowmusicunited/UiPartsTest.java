/*
 * Builds small screens in Robolectric to check two UI parts: ColumnGridLayoutManager, whose column
 * count is reworked from the view's width once laid out, and CustomCheckboxPreference, whose title
 * wraps where a plain check box's stays on one line. The grid helper puts a RecyclerView in a
 * frame of the chosen width and idles the main looper, so layout has run before the span count is
 * read.
 */
package com.vallalor.nowmusicunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Each UI part in a small example screen
@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

    // A grid of three columns, set before the view is laid out, in a frame; widthDp 0 fills the screen
    private static ColumnGridLayoutManager laidOutGrid(int widthDp) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // The width in dp becomes pixels through the screen density; on the xhdpi tablet, density
        // 2, 1920dp gives 3840px.
        frame.addView(grid, widthDp == 0 ? ViewGroup.LayoutParams.MATCH_PARENT
                : Math.round(widthDp * activity.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(frame);
        // Before layout the count is still the three columns given to the constructor.
        assertEquals(3, layoutManager.getSpanCount());
        // Idling runs the pending layout pass, where the column count is worked out from the
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-xhdpi")
    public void gridColumnsFollowTheWidthOnATablet() {
        // The goal is 960dp / 3 = 320dp a column
        assertEquals(3, laidOutGrid(0).getSpanCount());
        // Twice the screen width, and 1920dp / 320dp gives six columns.
        ColumnGridLayoutManager wide = laidOutGrid(1920);
        assertEquals(6, wide.getSpanCount());

        // Attached again, as when its screen comes back: worked out from the given three columns again
        RecyclerView grid = wide.recyclerViewRef.get();
        ViewGroup frame = (ViewGroup) grid.getParent();
        frame.removeView(grid);
        frame.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        // Six again, not 6 × 2 = 12, because the count comes from the original three columns and
        // not from the current span count.
        assertEquals(6, wide.getSpanCount());
    }

    @Test
    public void gridColumnsStayOnAPhone() {
        // Without the tablet qualifiers the grid keeps its three columns.
        assertEquals(3, laidOutGrid(0).getSpanCount());
    }

    public static class SettingsActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // An AppCompat theme must be set before super.onCreate, or AppCompatActivity refuses
            // to start.
            setTheme(R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment at once, so the test can find it by the content id right
            // after setup.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Settings()).commitNow();
        }
    }

    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            // The plain check box sits in the first row as a baseline for the custom one below it.
            CheckBoxPreference plain = new CheckBoxPreference(getContext());
            plain.setTitle("A plain check box");
            screen.addPreference(plain);
            CheckBoxPreference custom = new CustomCheckboxPreference(getContext());
            custom.setTitle("Download tracks on mobile data as well as on Wi-Fi");
            screen.addPreference(custom);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void preferenceTitlesWrap() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = ((Settings) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 holds the plain preference, whose title stays on one line; row 1 holds the custom
        // one, whose long title may wrap.
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.title)).isSingleLine());
        assertFalse(((TextView) list.getChildAt(1).findViewById(android.R.id.title)).isSingleLine());
    }
}
