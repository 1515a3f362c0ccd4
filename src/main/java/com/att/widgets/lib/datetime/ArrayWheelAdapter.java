package com.att.widgets.lib.datetime;

/**
 * Adapter class for wheels comprised of an array of strings
 */
public final class ArrayWheelAdapter implements WheelAdapter
{
    // items
    private Object items[];
    // max text length, -1 when not computed
    private int cachedTextLength;

    /**
     * Constructor
     *
     * @param items the items
     */
    public ArrayWheelAdapter(Object[] items)
    {
        // The max text length is only ever -1 here, since nothing in this class computes it.
        this.items = items;
        cachedTextLength = -1;
    }

    /**
     * @return the count of items for the wheel
     */
    public final int getItemCount()
    {
        // The items array must be non-null, and its length is the wheel size.
        return items.length;
    }

    /**
     * @param index the index of the item to return
     * @return the item for the index, or null when out of range
     */
    public final String getItem(int index)
    {
        if(index >= 0 && index < items.length)
        {
            // Every element must be non-null, because it is displayed through toString().
            return items[index].toString();
        }
        return null;
    }
    
    /**
     * @return the max text length
     */
    public final int getMaxTextLength()
    {
        return cachedTextLength;
    }
}
