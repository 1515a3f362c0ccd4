/*
 * Robolectric tests that open a `DatePicker` or a `TimePicker` by clicking it and take the dialog
 * it shows from `ShadowDialog`. Each test turns the dialog's wheels, presses confirm and checks
 * the picker's calendar and displayed text. The `activity` helper writes the 12- or 24-hour
 * setting before the picker is made. The 24-hour case expects only two wheels, with the hour wheel
 * holding the hour of day itself.
 */
package com.att.widgets.lib.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.ViewGroup;

import com.att.widgets.lib.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A date and a time chosen on the wheel dialogs come back to their pickers. */
@RunWith(RobolectricTestRunner.class)
public class WheelDialogsTest {

    private static Activity activity(String clock) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pickers created on this activity afterwards are expected to follow this value: "12"
        // gives an am/pm wheel and "24" does not.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, clock);
        return activity;
    }

    private static WheelView wheel(Dialog dialog, int id) {
        return (WheelView) dialog.findViewById(id);
    }

    @Test
    public void dateChosenOnTheWheelsComesBack() {
        final DatePicker picker = new DatePicker(activity("12"), null);
        // The picker's calendar field is set directly before the click, so the dialog opens on
        // March 10, 2024.
        picker.calendar.set(2024, Calendar.MARCH, 10);
        picker.performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final WheelView year = wheel(dialog, R.id.year_wheel), month = wheel(dialog, R.id.month_wheel), day = wheel(dialog, R.id.day_wheel);
        // the wheels open on the picker's date
        assertEquals(2024 - picker.minYear, year.getCurrentItem());
        assertEquals(Calendar.MARCH, month.getCurrentItem());
        assertEquals(9, day.getCurrentItem());

        day.setCurrentItem(30);                  // 31st
        month.setCurrentItem(Calendar.APRIL);    // a 30-day month: the 31st becomes the 30th
        assertEquals(29, day.getCurrentItem());
        month.setCurrentItem(Calendar.FEBRUARY); // 2024 is a leap year
        assertEquals(28, day.getCurrentItem());
        day.setCurrentItem(29);                  // one past the 29th wraps to the 1st
        // February 2024 has items 0 to 28. Asking for item 29 wraps round to item 0, the 1st,
        // rather than being clamped.
        assertEquals(0, day.getCurrentItem());
        // Item 28 is the 29th, which is valid only because 2024 is a leap year.
        day.setCurrentItem(28);
        dialog.findViewById(R.id.date_confirm_button).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(2024, picker.calendar.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, picker.calendar.get(Calendar.MONTH));
        assertEquals(29, picker.calendar.get(Calendar.DAY_OF_MONTH));
        // The text is month/day/two-digit year, with no leading zero on the month.
        assertEquals("2/29/24", picker.getText().toString());
    }

    @Test
    public void timeChosenOnTheWheelsComesBack() {
        final TimePicker picker = new TimePicker(activity("12"), null);
        picker.getCalendar().set(Calendar.HOUR_OF_DAY, 21);
        picker.getCalendar().set(Calendar.MINUTE, 5);
        picker.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The 12-hour hour wheel holds 1 to 12 as items 0 to 11, so 21:05 shows item 8 (9 o'clock)
        // with PM.
        assertEquals(8, wheel(dialog, R.id.hour_wheel).getCurrentItem()); // 9 o'clock
        assertEquals(1, wheel(dialog, R.id.am_pm_wheel).getCurrentItem()); // PM

        wheel(dialog, R.id.hour_wheel).setCurrentItem(6);
        wheel(dialog, R.id.minute_wheel).setCurrentItem(30);
        wheel(dialog, R.id.am_pm_wheel).setCurrentItem(0);
        dialog.findViewById(R.id.time_confirm_button).performClick();
        // Hour item 6 is 7 o'clock, and with AM this stores 7 as the hour of day.
        assertEquals(7, picker.getCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, picker.getMinute());
        assertEquals("7:30 AM", picker.getText().toString());

        // a 24-hour clock: no am/pm wheel, the hour wheel holds the hour itself
        final TimePicker picker24 = new TimePicker(activity("24"), null);
        picker24.getCalendar().set(Calendar.HOUR_OF_DAY, 21);
        picker24.performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Only the hour and minute wheels are left in the wheel container.
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.time_wheels)).getChildCount());
        // On the 24-hour clock, the item index is the hour of day itself, 0 to 23.
        assertEquals(21, wheel(dialog, R.id.hour_wheel).getCurrentItem());
        wheel(dialog, R.id.hour_wheel).setCurrentItem(17);
        dialog.findViewById(R.id.time_confirm_button).performClick();
        assertEquals(17, picker24.getCalendar().get(Calendar.HOUR_OF_DAY));
    }
}
