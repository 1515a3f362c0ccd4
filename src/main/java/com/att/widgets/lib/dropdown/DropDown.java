package com.att.widgets.lib.dropdown;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.widgets.lib.R;

import java.util.Vector;

/**
 * DropDown View, displays a list of text to select from.
 * <br>
 * The attribute set is passed to the inner PopupWindow and ListView. <br>
 */
public class DropDown extends RelativeLayout
{
    // Main List View
    private ListView listView;
    // Adapter necessary for inner ListView
    private DropDownAdapter adapter;
    // Main popup window
    private PopupWindow popup;
    // Necessary to listen for clicks on the View
    private OnClickListener clickListener;
    // Container for drop down arrow
    private ImageView arrowView;
    // Display Text View
    private TextView displayTextView;
    // click listener for toggling display of drop-down
    private ToggleClickListener toggleListener;
    
    // item click listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView parent, View view, int position, long id) 
        {
            // Notify adapter a new selection was made
            adapter.setSelectedPosition(position);
            // Selection is stored and the list refreshed before hiding, so the check mark shows
            // when the list is reopened.
            adapter.notifyDataSetChanged();

            // Items must be DropDownItem instances, or this cast throws ClassCastException.
            DropDownItem ddItem = (DropDownItem)adapter.getItem(position);
            displayTextView.setText(ddItem.getText());

            // Hide popup view
            hidePopup();

            // If user passed click listener, notify them
            if (clickListener != null)
            {
                // The caller is notified last, after the display text and popup state are already
                // updated.
                clickListener.onClick(DropDown.this);
            }
        }
    };

    /**
     * Constructor
     *
     * @param context calling context
     */
    public DropDown(Context context)
    {
        super(context);
        initView(context, null);
    }

    /**
     * Constructor
     *
     * @param context calling context
     * @param attrs attribute set
     */
    public DropDown(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context calling context
     * @param attrs attribute set
     * @param defStyle style
     */
    public DropDown(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Configuration method
     *
     * @param context the calling context
     * @param attrs attribute set
     */
    private void initView(Context context, AttributeSet attrs)
    {
        // inflate UI
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root, then added as this layout's child.
        View layout = inflater.inflate(R.layout.drop_down, null);
        displayTextView = (TextView)layout.findViewById(R.id.drop_down_text);
        addView(layout);
        arrowView = (ImageView)layout.findViewById(R.id.drop_down_arrow);
        displayTextView.setFocusable(true);
        
         // Initialize main popupwindow
        popup = new PopupWindow(context, attrs);
        
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.drop_down_background));
        
        // Initialize list view
        listView = new ListView(context, attrs);
        listView.setCacheColorHint(0); // Prevents full screen flash on scroll start
        adapter = new DropDownAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // configure separator line between list items
        Drawable separator = getResources().getDrawable(R.drawable.drop_down_divider);
        listView.setDivider(separator);
        // Use our own selector drawable
        listView.setSelector(R.drawable.drop_down_selector);
        
        // Allow ListView to receive Focus
        popup.setFocusable(true);

        // Runs hidePopup on any dismissal, including outside touches, so the arrow is reset
        // however the popup closes. The nested dismiss does nothing once the popup is no longer
        // showing.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            public void onDismiss()
            {
                hidePopup();
            }
        });
        
        // hidePopup clears this content and showPopup sets it again each time.
        popup.setContentView(listView);
        
        // set up the click listener for toggling popup visibility
        toggleListener = new ToggleClickListener();
        displayTextView.setOnClickListener(toggleListener);
        
        // Default height for four rows: 4 * 35 + 4 = 144 pixels.
        setFieldsNumber(4);
    }

    /**
     * Displays the popup
     */
    public void showPopup()
    {
        arrowView.setBackgroundResource(R.drawable.drop_down_arrow_open);

        // Width is read at show time. Before layout it is 0.
        popup.setWidth(getWidth());
        // Must precede showAsDropDown, because hidePopup removed the content.
        popup.setContentView(listView);
        popup.showAsDropDown(this); // Emulates a Spinner
    }

    /**
     * Hides the popup
     */
    public void hidePopup()
    {
        arrowView.setBackgroundResource(R.drawable.drop_down_arrow_closed);
        popup.dismiss();
        // Detaches the list from the popup. showPopup reattaches it.
        popup.setContentView(null);
    }

    /**
     * Returns true if the popup is showing, false otherwise
     *
     * @return the popup showing state
     */
    public boolean isPopupShowing()
    {
        return popup.isShowing();
         
    }

    /**
     * Hides the popup when the view is detached from its window
     */
    @Override    
    protected void onDetachedFromWindow()
    {
        // Hide before detaching, so the popup does not outlive the window it is anchored to.
        hidePopup();
        super.onDetachedFromWindow();
    }

    /**
     * Sets up the data to be shown inside the drop down
     *
     * @param data the data to setup the drop down items with
     */
    public void setData(Vector data)
    {
        // The Vector is held by reference and the selection is cleared. Rows render only for
        // DropDownItem elements.
        adapter.setItems(data);
    }

    /**
     * Sets up the data to be shown inside the drop down
     * NOTE: Creates an internal Vector object for holding text data for each item
     *
     * @param data the data to setup the drop down items with
     */
    public void setData(String[] data)
    {
        // A null array keeps the previous items but still clears the selection.
        adapter.setItemsFromStrings(data);
    }

    /**
     * Sets the text to display in the dropdown
     *
     * @param text the text to display
     */
    public void setDisplayText(String text)
    {
        displayTextView.setText(text);
    }
    
    // overridden to make sure child view is drawn in disabled state
    /**
     * @see android.view.View#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled)
    {
    	displayTextView.setEnabled(enabled);
    	
    	// to make sure the text is really disabled
    	int textColor = enabled ? Color.BLACK : Color.GRAY;
    	// Enabling also forces black text, replacing any custom text color.
    	displayTextView.setTextColor(textColor);
    	
    	super.setEnabled(enabled);
    }
    
    /**
     * Sets the number of items that show in the list
     * 
     * @param numItems the number of items in the list
     */
    public void setFieldsNumber(int numItems)
    {
    	if(numItems > 0)
    	{
    		// 35 pixels per row plus 4. Zero or negative counts leave the current height
    		// unchanged.
    		int height = numItems * 35 + 4;
    		popup.setHeight(height);
    	}
    }
    
    /**
     * Replacement for the default click event handler.
     * The listener is called after an item has been selected.
     *
     * @param listener New Listener to be called after an item is selected
     */
    public void setOnClickListener(OnClickListener listener)
    {
        // This replaces the View click behaviour. Taps on the text toggle the popup, and this
        // listener fires only after an item is chosen.
        this.clickListener = listener;
    }

    /**
     * Sets the selected item by index
     *
     * @param index index of the item to select
     */
    public void setSelectedItemIndex(int index)
    {
        // Out-of-range indices are ignored. Neither the list nor the display text is refreshed
        // here.
        adapter.setSelectedPosition(index);
    }

    /**
     * Internal adapter for bridging the data for drop down items
     * to the UI used for displaying each item
     */
    private final class DropDownAdapter extends BaseAdapter
    {
        private Vector items;
        private Context context;
        private int selectedPosition = -1; // nothing selected
        
        /**
         * Constructor
         *
         * @param context the context for created item views
         */
        public DropDownAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * Lets the adapter know which item to show as selected
         *
         * @param position Index of the selected list item
         */
        public final void setSelectedPosition(int position)
        {
            // Before any items are set, and for out-of-range positions, the previous selection
            // is kept.
            if (items != null && position >= 0 && position < items.size())
                selectedPosition = position;
        }

        /**
         * Sets the items
         *
         * @param items the items
         */
        public final void setItems(Vector items)
        {
            selectedPosition = -1; // nothing selected
            this.items = items;
        }

        /**
         * Sets the items from the provided array of strings
         *
         * @param items the items
         */
        public final void setItemsFromStrings(String[] items)
        {
            selectedPosition = -1; // nothing selected
            if (items != null)
            {
                Vector fromStringsVector = new Vector();
                for (int i = 0; i < items.length; i++)
                {
                    // Each item's index is its position in the source array.
                    fromStringsVector.add(new DropDownItem(items[i], i));
                }
                this.items = fromStringsVector;
            }
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        public final int getCount()
        {
            // Before any data is set, the list is empty.
            return items != null ? items.size() : 0;
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public final Object getItem(int index)
        {
            return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        public final long getItemId(int index)
        {
            // The row id is the position.
            return index;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public final View getView(int position, View contentView, ViewGroup viewGroup)
        {
            // If item at requested position exists
            Object obj = getItem(position);
            // Entries that are not DropDownItem get no view.
            if (obj != null && obj instanceof DropDownItem)
            {
                DropDownItem dditem = (DropDownItem)obj;
                // If requested view is already in-use, re-use it
                if (contentView != null && contentView instanceof DropDownItemView)
                {
                    DropDownItemView view = (DropDownItemView)contentView;
                    // Selected state and text are rebound on every reuse, so recycled rows never
                    // keep stale state.
                    view.bind(dditem.getText(), position == selectedPosition);
                    contentView = view;
                }
                else // Create new view for reuse
                {
                    DropDownItemView view = new DropDownItemView(context);
                    view.bind(dditem.getText(), position == selectedPosition);
                    contentView = view;
                }
            }
            else
                contentView = null;

            return contentView;
        }
    }
    
    /**
     * Class for toggling popup visibility
     */
    private final class ToggleClickListener implements OnClickListener
    {
    	/**
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        public final void onClick(View v)
        {
            // If popup is showing, hide it
            if (isPopupShowing())
            {
                hidePopup();
            }
            else // Otherwise show popup
            {
            	showPopup();
            }
        }
    }
}
