package com.att.widgets.lib.datetime;

/**
 * Interface for listener for wheel scroll start/end
 */
public interface OnScrollListener
{
    /**
     * Callback method for scroll started event
     */
    void onScrollStarted();
    
    /**
     * Callback method for scroll finished event
     */
    void onScrollFinished();
}
