package com.att.widgets.lib.datetime;

/**
 * Interface for listener for wheel value change
 */
public interface OnValueChangedListener
{
    /**
     * Callback method when value change occurs
     */
    void onValueChanged();
}
