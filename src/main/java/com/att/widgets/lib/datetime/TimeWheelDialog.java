package com.att.widgets.lib.datetime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.att.widgets.lib.R;
import com.att.widgets.lib.button.StaticTextButton;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * @hide
 */
public final class TimeWheelDialog extends Dialog implements View.OnClickListener
{
    // Wheels
    private WheelView hourWheel, minuteWheel, amPmWheel;
    // Format for displayed values
    private String zeroPadFormat = String.format("%%0%dd", 2);
    // reference to time picker
    private TimePicker timePicker;
    // listener for time selection
    private OnTimeSetListener listener;
    // view to confirm time selection
    private StaticTextButton confirmButton;

    /**
     * Constructor
     *
     * @param context the context the dialog belongs to
     * @param timePicker the time picker associated with the dialog
     */
    public TimeWheelDialog(Context context, TimePicker timePicker)
    {
        super(context, R.style.wheel_dialog);
        this.timePicker = timePicker;

        // load the UI from xml
        setContentView(R.layout.time_wheel_dialog);
        // get wheel references from layout
        hourWheel = (WheelView)findViewById(R.id.hour_wheel);
        minuteWheel = (WheelView)findViewById(R.id.minute_wheel);
        amPmWheel = (WheelView)findViewById(R.id.am_pm_wheel);

        // configure AmPmWheel wheel
        amPmWheel.setImg_wheel(6);
        // Index 0 is treated as AM and 1 as PM in syncWheelsWithTime. The order of amPmStrings
        // must match.
        amPmWheel.setAdapter(new ArrayWheelAdapter(TimePicker.amPmStrings));
        amPmWheel.setCyclic(false);

        // configure Hour wheel
        hourWheel.setAdapter(new NumberWheelAdapter(1, 12, zeroPadFormat));
        // In 12-hour mode, index i shows hour i + 1.
        hourWheel.setImg_wheel(4);
        hourWheel.setCyclic(true);

        // configure minute wheel
        minuteWheel.setImg_wheel(5);
        minuteWheel.setAdapter(new NumberWheelAdapter(0, 59, zeroPadFormat));
        minuteWheel.setCyclic(true);

        // configure wheels based on current time settings
        syncWheelsWithTime();

        // confirm button configuration
        confirmButton = (StaticTextButton)findViewById(R.id.time_confirm_button);
        confirmButton.setType(2);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Sets the values of the wheels based on the current time settings
     */
    private void syncWheelsWithTime()
    {
        // The hour index is hour minus one because the 12-hour adapter starts at 1.
        hourWheel.setCurrentItem(timePicker.getHour() - 1);
        minuteWheel.setCurrentItem(timePicker.getMinute());
        // US locale so the marker can be compared with "AM"
        SimpleDateFormat format = new SimpleDateFormat("a", Locale.US);
        // The AM/PM wheel is only positioned in 12-hour mode.
        if (!timePicker.is24HourView())
        {
            String timeString = format.format(timePicker.getCalendar().getTime());
            if(timeString.equals("AM"))
            {
            	amPmWheel.setCurrentItem(0);
            }
            else
            {
            	amPmWheel.setCurrentItem(1);
            }
        }
        else
        {
        	// The 24-hour adapter starts at 0, so the index equals the hour. This overrides the
        	// value set above.
        	hourWheel.setCurrentItem(timePicker.getHour());
        }
    }

    /**
     * Enables wheels for navigation
     */
    public void enableWheels()
    {
    	hourWheel.setFocusable(true);
    	hourWheel.setEnabled(true);
    	minuteWheel.setFocusable(true);
    	minuteWheel.setEnabled(true);
    	amPmWheel.setFocusable(true);
    	amPmWheel.setEnabled(true);
    }
    
    /**
     * @param listener the time changed listener
     */
    public void setListener(OnTimeSetListener listener)
    {
        this.listener = listener;
    }

    /**
	 * Enables the wheels to accept screen touches to gain focus
	 */
    public void enableTouchFocus()
    {
    	hourWheel.setFocusableInTouchMode(true);
    	minuteWheel.setFocusableInTouchMode(true);
    	amPmWheel.setFocusableInTouchMode(true);
    	
    	hourWheel.setFocusable(true);
    	minuteWheel.setFocusable(true);
    	amPmWheel.setFocusable(true);
    }
    
    /**
     * Returns the currently displayed time
     *
     * @return String representing currently selected time
     */
    public String getTimeString()
    {
        String time;
        if (!timePicker.is24HourView())
        {
            // For example, hour index 8, minute 5 and marker index 1 give "09:05" followed by the
            // second marker string.
            time = String.format("%02d:%02d %s",
                    hourWheel.getCurrentItem() + 1, minuteWheel.getCurrentItem(), TimePicker.amPmStrings[amPmWheel.getCurrentItem()]);
        }
        else
        {
            // In 24-hour mode the index is the hour itself, for example "17:30".
            time = String.format("%02d:%02d",  hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
        }
        return time;
    }

    /**
     * Shows hours 0-23 and removes the AM/PM wheel
     */
    public void switchTo24HourMode()
    {
        // The adapter must be replaced before syncing, because the sync writes the hour directly
        // as the index.
        hourWheel.setAdapter(new NumberWheelAdapter(0, 23, zeroPadFormat));

        // Remove AM/PM wheel
        ViewGroup wheelGroup = (ViewGroup)findViewById(R.id.time_wheels);
        // Assumes the AM/PM wheel is the child at position 2 of the time_wheels group.
        wheelGroup.removeViewAt(2);

        syncWheelsWithTime();
    }
    
    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v)
    {
        // The listener is optional. The dialog is dismissed either way.
        if(listener != null)
        {
            listener.onTimeSet(getTimeString());
        }
        dismiss();
    }

    /**
     * The callback interface used to indicate the user has selected a time.
     */
    public interface OnTimeSetListener
    {
        /**
         * Called when time is selected and confirmed by the user
         *
         * @param timeString the selected time string
         */
        void onTimeSet(String timeString);
    }
}
