package com.att.widgets.lib.datetime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.att.widgets.lib.R;
import com.att.widgets.lib.button.StaticTextButton;

import java.util.Calendar;

/**
 * @hide
 */
public final class DateWheelDialog extends Dialog implements View.OnClickListener
{
    // wheels
    private WheelView yearWheel, monthWheel, dayWheel;
    // reference to date picker
    private DatePicker datePicker;
    // format to render wheel selection
    private String zeroPadFormat = String.format("%%0%dd", 2);

    // selected day of month
    private int selectedDay;
    // month names
    private String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};
    
    // whether a wheel is currently scrolling
    private boolean scrolling = false;
    
    // confirm button
    private StaticTextButton confirmButton;

    /**
     * Constructor
     *
     * @param context the context to which the dialog belongs
     * @param picker the date picker that this dialog is associated with
     */
    public DateWheelDialog(Context context, DatePicker picker)
    {
        // The dialog uses the wheel_dialog style rather than the default dialog theme.
        super(context, R.style.wheel_dialog);
        datePicker = picker;

        // inflate the wheel content into the dialog layout
        setContentView(R.layout.date_wheel_dialog);

        // init day wheel and adapter
        dayWheel = findWheel(R.id.day_wheel);
        dayWheel.setImg_wheel(2);
        // zeroPadFormat is "%02d", so day 5 shows as "05". This 1..31 range is replaced by the
        // month's real length when the year or month wheel changes.
        dayWheel.setAdapter(new NumberWheelAdapter(1, 31, zeroPadFormat));
        dayWheel.addChangingListener(dayChangeListener);
        dayWheel.addScrollingListener(dayScrollListener);
        dayWheel.setCyclic(true);

        // init year wheel and adapter
        yearWheel = findWheel(R.id.year_wheel);
        yearWheel.setImg_wheel(3);
        // Year index 0 is minYear, so index = year - minYear. With minYear 1900, the year 2024 is
        // index 124.
        yearWheel.setAdapter(new NumberWheelAdapter(datePicker.minYear, datePicker.maxYear));
        yearWheel.addChangingListener(new OnValueChangedListener()
        {
            public void onValueChanged()
            {
                // Capture the day index before the adapter is swapped, so it can be restored
                // afterwards.
                selectedDay = dayWheel.getCurrentItem();
                // Day is set to 1 so the lenient Calendar cannot roll over. January 31 moved to
                // February would otherwise land in March and give the wrong maximum.
                datePicker.calendar.set(yearWheel.getCurrentItem() + datePicker.minYear, monthWheel.getCurrentItem(), 1);
                // specify number of days in month based on year and month (handles leap year and month length)
                int max = datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // For example, February 2024 gives max 29, so the wheel offers 01..29.
                dayWheel.setAdapter(new NumberWheelAdapter(1, max, zeroPadFormat));

                // configure new selected index for day wheel based on input requirements
                int index = selectedDay;
                if (index == 0)
                {
                    index = max;
                }
                else if (index + 1 > max)
                {
                    // Clamp to the last valid index. Day 31 (index 30) moving into a 30-day month
                    // becomes index 29.
                    index = max - 1;
                }
                dayWheel.setCurrentItem(index);
            }
        });
        // Shares the scroll flag with the other wheels.
        yearWheel.addScrollingListener(yearScrollListener);
        yearWheel.setCyclic(true);

        // init month wheel and adapter
        monthWheel = findWheel(R.id.month_wheel);
        monthWheel.setImg_wheel(1);
        // Month indices 0..11 line up with Calendar.MONTH, where January is 0. That lets
        // getCurrentItem() go straight into calendar.set.
        monthWheel.setAdapter(new ArrayWheelAdapter(monthNames));
        monthWheel.addChangingListener(new OnValueChangedListener()
        {
            public void onValueChanged()
            {
                // Same recalculation as the year listener. The two must be kept in step.
                selectedDay = dayWheel.getCurrentItem();
                datePicker.calendar.set(yearWheel.getCurrentItem() + datePicker.minYear, monthWheel.getCurrentItem(), 1);
                // specify number of days in month based on year and month (handles leap year and month length)
                int max = datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                dayWheel.setAdapter(new NumberWheelAdapter(1, max, zeroPadFormat));

                // configure new selected index for day wheel based on input requirements
                int index = selectedDay;
                if (index == 0)
                {
                    index = max;
                }
                else if (index + 1 > max)
                {
                    index = max - 1;
                }
                dayWheel.setCurrentItem(index);
            }
        });
        monthWheel.addScrollingListener(monthScrollListener);
        monthWheel.setCyclic(true);
        
        // redraw day wheel
        dayWheel.invalidate();

        // set the wheels based on the values for the current date
        syncWheelsWithDate();

        // init confirm button
        confirmButton = (StaticTextButton)findViewById(R.id.date_confirm_button);
        confirmButton.setType(2);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Allows for shorthand usage to retrieve wheel views by id
     *
     * @param id the view id
     * @return the wheel view
     */
    private WheelView findWheel(int id)
    {
        return (WheelView)findViewById(id);
    }

    /**
     * Sets the positions of the wheels to match the current date's values
     */
    public void syncWheelsWithDate()
    {
        // Requires the calendar year to lie within minYear..maxYear, or the index falls outside
        // the wheel. The date is read first: the year and month listeners set the calendar to
        // day 1 of the wheels' month.
        int month = datePicker.calendar.get(Calendar.MONTH);
        int day = datePicker.calendar.get(Calendar.DAY_OF_MONTH);
        yearWheel.setCurrentItem(datePicker.calendar.get(Calendar.YEAR) - datePicker.minYear);
        monthWheel.setCurrentItem(month);
        // DAY_OF_MONTH is 1-based while wheel indices are 0-based.
        dayWheel.setCurrentItem(day - 1);
    }

    /**
 	 * Enables the wheels to accept screen touches to gain focus
 	 */
    public void enableTouchFocus()
    {
    	dayWheel.setFocusableInTouchMode(true);
    	yearWheel.setFocusableInTouchMode(true);
    	monthWheel.setFocusableInTouchMode(true);
    	
    	dayWheel.setFocusable(true);
    	yearWheel.setFocusable(true);
    	monthWheel.setFocusable(true);
    }
    /**
     * Resets the elements of the year wheel adapter and resets the current value.
     */
    public void resetYearAdapter()
    {
    	// Call after minYear or maxYear changes, so the item count and selected index match the
    	// new range.
    	yearWheel.setAdapter(new NumberWheelAdapter(datePicker.minYear, datePicker.maxYear));
		yearWheel.setCurrentItem(datePicker.calendar.get(Calendar.YEAR) - datePicker.minYear);
		
    }
    /**
     * Enables all wheels and makes them focusable
     */
    public void enableWheels()
    {
    	monthWheel.setFocusable(true);
    	monthWheel.setEnabled(true);
    	dayWheel.setFocusable(true);
    	dayWheel.setEnabled(true);
    	yearWheel.setFocusable(true);
    	yearWheel.setEnabled(true);
    }
    // listeners for wheel selection changes
    private OnValueChangedListener dayChangeListener = new OnValueChangedListener()
    {
        public void onValueChanged()
        {
            if (scrolling)
            {
                // nothing to do while scrolling
            }
        }
    };
    /**
     * One scrolling flag is shared by all three wheels. It reflects the latest start or finish
     * from any of them.
     */
    OnScrollListener dayScrollListener = new OnScrollListener()
    {
        public void onScrollStarted()
        {
            scrolling = true;
        }

        public void onScrollFinished()
        {
            scrolling = false;
        }
    };
    private OnValueChangedListener pendingChangeListener = new OnValueChangedListener()
    {
        public void onValueChanged()
        {
            if (scrolling)
            {
                // nothing to do while scrolling
            }
        }
    };
    OnScrollListener yearScrollListener = new OnScrollListener()
    {
        public void onScrollStarted()
        {
            scrolling = true;
        }

        public void onScrollFinished()
        {
            scrolling = false;
        }
    };
    OnScrollListener monthScrollListener = new OnScrollListener()
    {
        public void onScrollStarted()
        {
            scrolling = true;
        }

        public void onScrollFinished()
        {
            scrolling = false;
        }
    };

    /**
     * Indices are converted back to calendar fields: year + minYear, month as is, day + 1. The
     * calendar is updated before updateDisplay so the display reads the new date.
     */
    public void onClick(View v)
    {
        // get the currently selected date from the wheels
        datePicker.calendar.set(yearWheel.getCurrentItem() + datePicker.minYear, monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);

        // update the current date display in the date picker
        datePicker.updateDisplay();
        // redraw the date picker as necessary
        datePicker.invalidate();
        // dismiss the dialog
        dismiss();
    }
}
