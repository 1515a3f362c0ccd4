package com.att.widgets.lib.dropdown;

/**
 * Item to hold data to be shown by DropDownItems
 */
public final class DropDownItem
{
    // Text String
    private String text;
    // Index
    private int index;

    /**
     * Constructor
     *
     * @param itemText the text to display for this item
     * @param index the index of this item
     */
    public DropDownItem(String itemText, int index)
    {
        // When built by setData(String[]), the text is the array element and the index its
        // position.
        text = itemText;
        this.index = index;
    }

    /**
     * @return the text for this item
     */
    public final String getText()
    {
        return text;
    }
}
