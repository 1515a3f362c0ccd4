package com.att.widgets.lib.datetime;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shows a date; a tap opens a DateWheelDialog to choose another between minYear and maxYear.
 */
public class DatePicker extends TextView implements View.OnClickListener
{
    // range of years the wheel offers
    int minYear = 1900;
    int maxYear = 2100;
    // the date shown
    Calendar calendar = Calendar.getInstance();

    public DatePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnClickListener(this);
        updateDisplay();
    }

    /**
     * Shows the date held in calendar
     */
    void updateDisplay()
    {
        setText(DateFormat.getDateFormat(getContext()).format(calendar.getTime()));
    }

    public void onClick(View v)
    {
        new DateWheelDialog(getContext(), this).show();
    }
}
