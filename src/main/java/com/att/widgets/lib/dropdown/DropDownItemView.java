package com.att.widgets.lib.dropdown;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.widgets.lib.R;

/**
 * Custom view for each item shown in the DropDown. This View is reused.
 */
public class DropDownItemView extends LinearLayout
{
    private TextView textView; // Text View for this item
    private ImageView selectedIcon; // Container for selection state

    /**
     * Constructor
     *
     * @param context calling context
     */
    public DropDownItemView(Context context)
    {
        super(context);
        // Inflate the item UI
        inflate(context, R.layout.drop_down_item, this);
        textView = (TextView)findViewById(R.id.drop_down_item_text);
        selectedIcon = (ImageView)findViewById(R.id.drop_down_item_icon);
    }

    /**
     * Configures the item view with the data passed
     *
     * @param data value to show as the item's text
     * @param selected selected state of the item
     */
    public final void bind(String data, boolean selected)
    {
        textView.setText(data);
        // INVISIBLE keeps the icon's space, so the text stays aligned across selected and
        // unselected rows.
        selectedIcon.setVisibility(selected ? VISIBLE : INVISIBLE);
        // Configure background image
        setBackgroundDrawable(selected ? getResources().getDrawable(R.drawable.drop_down_item_selected) : null);
    }
}
