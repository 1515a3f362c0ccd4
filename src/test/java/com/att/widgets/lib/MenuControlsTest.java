/*
 * Robolectric tests that inflate menu-item layouts and drive a segmented text toggle and a slider
 * control the way the game's menus set and read them. In the toggle tests, clicking one segment
 * must select it, run the toggle's own click listener once and give that segment a different text
 * color from the others. An index outside the segments is ignored, and disabling the toggle
 * disables every segment. In the slider test, `setDivideBy`, `setMinValue` and `setMaxValue` are
 * set for 2 to 5 stops, and `menuIndex` must give back each stop. The slider is then laid out and
 * fed touch events, and its listener must fire only when the stop changes.
 */
package com.att.widgets.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.att.widgets.lib.button.ImageToggleButton;
import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;
import com.lorvibex.bdtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The toggle and slider as the game's menus set and read them (MenuAdapter, MenuScreen, GameController). */
@RunWith(RobolectricTestRunner.class)
public class MenuControlsTest {

    /**
     * Inflates with no parent, so the root's layout params are not applied. Each test takes its
     * control as the root's second child, at index 1.
     */
    private static ViewGroup inflate(int layout) {
        return (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void tappedSegmentIsCheckedAndReadByTheListener() {
        // Index 1 is selected first, so the click on segment 2 below is a real change of
        // selection.
        final SegmentedTextToggleButton toggle = (SegmentedTextToggleButton) inflate(R.layout.inflated_menu_item_settings_hints).getChildAt(1);
        toggle.setSelectedIndex(1);
        final String[] labels = { "Never", "Once", "Always" };
        for (int i = 0; i < labels.length; i++) {
            ((ImageToggleButton) toggle.getChildAt(i)).setText(labels[i]);
        }
        // `read[0]` holds the index the listener reads and `read[1]` counts its calls. The index
        // starts at -9, so a listener that never runs cannot pass the index check.
        final int[] read = { -9, 0 };
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                read[0] = toggle.getSelectedIndex();
                read[1]++;
            }
        });

        // The click goes to the child segment, not the toggle. The assertions expect it to select
        // segment 2 and also to call the toggle's listener exactly once.
        toggle.getChildAt(2).performClick();

        assertEquals(2, read[0]);
        assertEquals(1, read[1]);
        final ImageToggleButton checked = (ImageToggleButton) toggle.getChildAt(2), other = (ImageToggleButton) toggle.getChildAt(1);
        assertTrue(checked.isChecked());
        assertFalse(other.isChecked());
        assertEquals("Always", checked.getText().toString());
        // A checked and an unchecked segment must show different text colors.
        assertNotEquals(checked.getCurrentTextColor(), other.getCurrentTextColor());
        // MenuScreen's row click: next segment, wrapping
        toggle.setSelectedIndex((toggle.getSelectedIndex() + 1) % labels.length);
        // With "Always" selected, (2 + 1) % 3 = 0 wraps round to "Never".
        assertEquals(0, toggle.getSelectedIndex());
    }

    @Test
    public void outOfRangeIndexIsIgnoredAndDisablingReachesEverySegment() {
        final SegmentedTextToggleButton type = (SegmentedTextToggleButton) inflate(R.layout.inflated_menu_item_settings_controltype).getChildAt(1);
        type.setSelectedIndex(1);
        type.setSelectedIndex(3); // MenuAdapter's IXRILIA segment on a 3-segment control
        // Index 3 is one past the last of segments 0 to 2, so the earlier selection of 1 must
        // still hold.
        assertEquals(1, type.getSelectedIndex());
        assertTrue(((ImageToggleButton) type.getChildAt(1)).isChecked());

        final SegmentedTextToggleButton orientation = (SegmentedTextToggleButton) inflate(R.layout.inflated_menu_item_settings_controlorientation).getChildAt(1);
        // Disabling the toggle must also reach each child segment, which the loop checks one by
        // one.
        orientation.setEnabled(false);
        assertFalse(orientation.isEnabled());
        for (int i = 0; i < orientation.getChildCount(); i++) {
            assertFalse(orientation.getChildAt(i).isEnabled());
        }
    }

    private static int menuIndex(SliderControl slider) {
        // Multiplies `getCurrent` by 1000 and divides by the slider's range, then truncates to an
        // int. A result even a little below a whole stop drops to the stop beneath it. The loop
        // below requires this to equal the stop passed to `setCurrent` for every range tried.
        return (int) ((1000f * slider.getCurrent()) / (slider.getMaxValue() - slider.getMinValue()));
    }

    private static void touch(View view, int action, float x) {
        final long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment. The y coordinate is the view's vertical
        // middle, so only x decides which stop the touch lands on.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void sliderStopIsTheIndexTheMenuReads() {
        final ViewGroup item = inflate(R.layout.inflated_menu_item_gamemodedifficulty_difficulty_slider);
        final SliderControl slider = (SliderControl) item.getChildAt(1);
        // For each n, the slider gets n - 2 divisions and a range of 0 to n-1, so its stops are 0
        // to n-1. Each stop must map back to itself through `menuIndex`.
        for (int n = 2; n <= 5; n++) { // the packs have 2 to 5 difficulties
            slider.setDivideBy(n - 2);
            slider.setMinValue(0);
            slider.setMaxValue(n - 1);
            for (int p = 0; p < n; p++) {
                slider.setCurrent(p);
                assertEquals(p, menuIndex(slider));
            }
        }

        slider.setCurrent(1); // n = 5 now
        // Lays the item out 800 pixels wide so the slider has a real width; touch x positions can
        // then be turned into stops.
        item.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        item.layout(0, 0, 800, item.getMeasuredHeight());
        final int[] read = { -9, 0 };
        slider.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                read[0] = menuIndex(slider);
                read[1]++;
            }
        });

        // With the final range of 0 to 4, a touch at half the slider's width lands on stop 2.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f);
        assertEquals(2, read[0]);
        // One pixel further right is still stop 2, so the listener is not called again and the
        // count stays at 1.
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f + 1);
        assertEquals(1, read[1]); // same stop: no call
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth());
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth());
        // Moving to the right edge reaches the last stop, 4. The move and the release there
        // together add only one call.
        assertEquals(4, read[0]);
        assertEquals(2, read[1]);
    }
}
