package com.att.widgets.lib.datetime;

/**
 * Adapter class for wheels comprised of an array of numbers within a range.
 * Leading 0's can be added to ensure the number is rendered using a specific format
 */
public final class NumberWheelAdapter implements WheelAdapter
{
    // Values
    private int minValue;
    private int maxValue;

    // custom formatter
    private String format = null;

    /**
     * Default Constructor
     */
    public NumberWheelAdapter()
    {
        // Default range is 0..9, giving ten items.
        this(0, 9);
    }

    /**
     * Constructor
     *
     * @param min the wheel min value
     * @param max the wheel max value
     */
    public NumberWheelAdapter(int min, int max)
    {
        minValue = min;
        maxValue = max;
    }

    /**
     * Constructor
     *
     * @param min the wheel min value
     * @param max the wheel max value
     * @param format a custom format string
     */
    public NumberWheelAdapter(int min, int max, String format)
    {
        minValue = min;
        maxValue = max;
        this.format = format;
    }

    /**
     * @return the count of items for the wheel
     */
    public final int getItemCount()
    {
        // The range is inclusive, so 1..31 gives 31 items. If max < min the count is zero or
        // negative and getItem always returns null.
        return maxValue - minValue + 1;
    }

    /**
     * @param index the index of the item to return
     * @return the item for the index, or null when out of range
     */
    public final String getItem(int index)
    {
        if (index >= 0 && index < getItemCount())
        {
            String retValue;
            if (format != null)
            {
                // The format applies to the value, not the index. With min 1 and index 4, "%02d"
                // gives "05".
                retValue = String.format(format, minValue + index);
            }
            else
            {
                retValue = Integer.toString(minValue + index);
            }
            return retValue;
        }
        return null;
    }
    
    /**
     * @return the max text length, including a minus sign for negative ranges
     */
    public final int getMaxTextLength()
    {
    	// The format string is not taken into account. For example, min -12 and max 5 give 12,
    	// which has length 2, plus one for the minus sign, so 3.
    	int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        int maxLength = Integer.toString(max).length();
        if(minValue < 0)
        {
        	maxLength ++;
        }
        return maxLength;
    }
}
