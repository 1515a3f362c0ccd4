package com.att.widgets.lib.datetime;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shows a time; a tap opens a TimeWheelDialog (24-hour when the device uses it) to choose another.
 */
public class TimePicker extends TextView implements View.OnClickListener, TimeWheelDialog.OnTimeSetListener
{
    // am/pm wheel labels, index 0 AM and 1 PM
    static final String[] amPmStrings = {"AM", "PM"};
    private final Calendar calendar = Calendar.getInstance();
    private final boolean is24Hour;

    public TimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        is24Hour = DateFormat.is24HourFormat(context);
        setOnClickListener(this);
        updateDisplay();
    }

    private void updateDisplay()
    {
        setText(DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
    }

    /**
     * @return the hour, 0..23 on a 24-hour clock, else 1..12
     */
    int getHour()
    {
        if (is24Hour)
        {
            return calendar.get(Calendar.HOUR_OF_DAY);
        }
        int hour = calendar.get(Calendar.HOUR);
        return hour == 0 ? 12 : hour;
    }

    int getMinute()
    {
        return calendar.get(Calendar.MINUTE);
    }

    boolean is24HourView()
    {
        return is24Hour;
    }

    Calendar getCalendar()
    {
        return calendar;
    }

    public void onClick(View v)
    {
        TimeWheelDialog dialog = new TimeWheelDialog(getContext(), this);
        if (is24Hour)
        {
            dialog.switchTo24HourMode();
        }
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * Takes the time the dialog gives back ("hh:mm AM", "hh:mm PM" or "HH:mm").
     */
    public void onTimeSet(String timeString)
    {
        int hour = Integer.parseInt(timeString.substring(0, 2));
        if (!is24Hour)
        {
            hour = hour % 12 + (timeString.endsWith(amPmStrings[1]) ? 12 : 0);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, Integer.parseInt(timeString.substring(3, 5)));
        updateDisplay();
    }
}
