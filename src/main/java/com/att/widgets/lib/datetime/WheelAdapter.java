package com.att.widgets.lib.datetime;

/**
 * Interface for adapter for populating items in wheels
 */
public interface WheelAdapter
{
    /**
     * @return the count of items for the wheel
     */
    int getItemCount();

    /**
     * @param index the index of the item to return
     * @return the item to display for the index provided
     */
    String getItem(int index);
    
    /**
     * Method returns the maximum String length of any Item in this Adapter
     * @return max text length
     */
    int getMaxTextLength();
}
