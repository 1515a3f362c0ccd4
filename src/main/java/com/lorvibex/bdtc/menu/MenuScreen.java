/*
 * Holds one menu's caption, optional text and ordered menu items, and shows them in the activity's
 * menu frame. Items are added first; layout then posts work to BDTC.handler that swaps the
 * portrait or landscape backgrounds and fills in the caption and text. The same posted work builds
 * a fresh MenuAdapter over the grid and makes the frame visible, and hide posts the reverse. The
 * adapter reads items back through getItemCount and getMenuItem, and onSelectedItemClicked uses
 * the adapter's views to step a toggle or slider from the current grid selection.
 */
package com.lorvibex.bdtc.menu;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.controller.ScreenController;
import com.lorvibex.bdtc.model.MenuItem;
import com.lorvibex.bdtc.view.NavigationControls;

import java.util.ArrayList;
import java.util.List;

public final class MenuScreen extends NavigationControls {
    private String caption;
    private MenuListener listener;
    private ScreenController controller;
    private ViewGroup frameView;
    private TextView captionView;
    private GridView containerView;
    /**
     * Order sets grid positions, because MenuAdapter builds one cell per item in this order.
     */
    private final List menuItems = new ArrayList();    // List<MenuItem>
    private String text;    // optional text shown in the menu text view


    /**
     * The activity must already hold the menuFrame view with menuCaption and menuContainer inside
     * it; these lookups happen once, here.
     */
    public MenuScreen(final Activity activity, final String caption, final int navigation, final MenuListener listener, final ScreenController controller) {
        super();

        this.caption = caption;
        this.listener = listener;
        this.controller = controller;
        this.setFlags(navigation);

        final ViewGroup frame = (ViewGroup) activity.findViewById(R.id.menuFrame);
        this.frameView = frame;
        this.captionView = (TextView) frame.findViewById(R.id.menuCaption);
        this.containerView = (GridView) frame.findViewById(R.id.menuContainer);
    }

    /**
     * Failures of any kind, Errors included, are logged and swallowed, so a missing view or a
     * failed image load does not stop the layout.
     */
    private void applyBackgrounds(final boolean isLandscape) {
        try {
            // background screen
            final View background = this.frameView.getRootView().findViewById(R.id.background);

            // The old drawable's callback is cleared and the drawable is detached before the new
            // resource is set, so the view no longer refers to it when the next image is loaded.
            if (background.getBackground() != null) {
                background.getBackground().setCallback(null);
                background.setBackgroundDrawable(null);
                System.gc();
            }

            background.setBackgroundResource(isLandscape ? R.drawable.menu_background_landscape : R.drawable.menu_background_portrait);
            background.invalidate();

            // background box for the menu item
            final View menuBox = this.frameView.findViewById(R.id.menuBox);

            if (menuBox.getBackground() != null) {
                menuBox.getBackground().setCallback(null);
                menuBox.setBackgroundDrawable(null);
                System.gc();
            }

            menuBox.setBackgroundResource(isLandscape ? R.drawable.menu_box_landscape : R.drawable.menu_box_portrait);
            menuBox.invalidate();
        }

        catch (final Throwable t) {
            Log.e("BDTC", "error", t);
        }
    }

    /**
     * The index is a grid position; List.get throws IndexOutOfBoundsException for anything outside
     * 0 to getItemCount minus one.
     */
    public MenuItem getMenuItem(final int index) {
        return (MenuItem) this.menuItems.get(index);
    }

    /**
     * Posted to BDTC.handler like layout, so a hide and a layout run in the order they were
     * posted.
     */
    public void hide() {
        final ViewGroup frame = this.frameView;

        BDTC.handler.post(
                new Runnable() {
                    public void run() {
                        frame.setVisibility(View.GONE);

                        final View rootView = frame.getRootView();
                        rootView.findViewById(R.id.background).setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * Backgrounds are applied at once from the new configuration and then again by the posted
     * layout from the root view's size; touch state is reset before the rebuild.
     */
    public void onOrientationChanged(final Configuration config) {
        Log.d("BDTC", "menu.orientationChanged");
        final long start = SystemClock.elapsedRealtime();

        final boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == config.orientation);
        this.applyBackgrounds(isLandscape);

        this.controller.resetTouch();
        this.layout();

        Log.d("BDTC", "orientation changed in " + (SystemClock.elapsedRealtime() - start) + " ms");
    }

    public void addMenuItem(final MenuItem menuItem) {
        this.menuItems.add(menuItem);
    }

    public void setText(final String text) {
        this.text = text;
    }

    /**
     * Returns -1 when the item is not in this menu; matching uses equals.
     */
    public int indexOfMenuItem(final MenuItem item) {
        return this.menuItems.indexOf(item);
    }

    public void onSelectedItemClicked() {
        // advance the toggle or slider of the selected item, as a click on it would
        try {
            // Nothing happens without a grid selection, for items without toggles, for disabled
            // items, or when the control in child 1 is disabled.
            final int position = this.containerView.getSelectedItemPosition();

            if (-1 == position) {
                Log.d("BDTC", "onWorkaroundClick: ignoring, invalid position");
                return;
            }

            final MenuItem menuItem = (MenuItem) this.menuItems.get(position);

            if (!menuItem.hasToggles()) {
                Log.d("BDTC", "onWorkaroundClick: ignoring, menu item has no toggles");
                return;
            }

            if (menuItem.isDisabled()) {
                Log.d("BDTC", "onWorkaroundClick: ignoring, menu item is disabled");
                return;
            }

            final MenuAdapter menuAdapter = (MenuAdapter) this.containerView.getAdapter();
            final ViewGroup item = (ViewGroup) menuAdapter.getItem(position);
            // Relies on MenuAdapter's composite layouts, where child 1 is the toggle or slider and
            // child 2 is the value text.
            final View child = item.getChildAt(1);

            if (!child.isEnabled()) {
                Log.d("BDTC", "onWorkaroundClick: ignoring, view is disabled");
                return;
            }

            if (child instanceof SegmentedTextToggleButton) {
                final SegmentedTextToggleButton button = (SegmentedTextToggleButton) child;
                // The selection wraps around, so with three toggles index 2 advances to 0.
                button.setSelectedIndex((button.getSelectedIndex() + 1) % menuItem.getToggleCount());

                this.listener.onToggleChanged(menuItem, button);
            }

            else if (child instanceof SliderControl) {
                final SliderControl slider = (SliderControl) child;
                final TextView textView = (TextView) item.getChildAt(2);
                slider.setCurrent(((int) (1000.0f * slider.getCurrent() / (slider.getMaxValue() - slider.getMinValue())) + 1) % menuItem.getToggleCount());

                this.listener.onSliderChanged(menuItem, slider, textView);
            }
        }

        catch (final Exception ex) {
            Log.e("BDTC", "error", ex);
        }
    }

    /**
     * The work runs on BDTC.handler, so callers return before the views change; each run builds a
     * new adapter, and with it new views, from the current items, text and Options.
     */
    public void layout() {
        BDTC.handler.post(
                new Runnable() {
                    public void run() {
                        Log.d("BDTC", "menu layout runnable started");
                        final long start = SystemClock.elapsedRealtime();

                        // background
                        final View rootView = MenuScreen.this.containerView.getRootView();
                        // Orientation is judged from the root view's size, so a square root view
                        // counts as portrait.
                        final boolean isLandscape = (rootView.getWidth() > rootView.getHeight());
                        MenuScreen.this.applyBackgrounds(isLandscape);

                        // caption
                        MenuScreen.this.captionView.setText(MenuScreen.this.caption);

                        // text page
                        final TextView textView = (TextView) rootView.findViewById(R.id.menuText);

                        // A null text hides the text view; any other value, even an empty one,
                        // shows it.
                        if (null == MenuScreen.this.text) {
                            textView.setText("");
                            textView.setVisibility(View.GONE);
                        } else {
                            textView.setText(MenuScreen.this.text);
                            textView.setVisibility(View.VISIBLE);
                        }

                        // adapter
                        final Resources resources = MenuScreen.this.containerView.getResources();

                        final MenuAdapter menuAdapter = new MenuAdapter(
                                MenuScreen.this,
                                MenuScreen.this.listener,
                                BitmapCache.decodeWidth(resources, R.drawable.cavepack_bdme2_default),
                                BitmapCache.decodeWidth(resources, R.drawable.cave_locked),
                                MenuScreen.this.containerView
                        );
                        MenuScreen.this.containerView.setAdapter(menuAdapter);

                        // show the menu
                        MenuScreen.this.frameView.setVisibility(View.VISIBLE);

                        final ViewGroup root = (ViewGroup) MenuScreen.this.frameView.getRootView();
                        root.findViewById(R.id.background).setVisibility(View.VISIBLE);
                        updateButtons(root);
                        // The separate text page is hidden whenever the menu is shown.
                        root.findViewById(R.id.textPage).setVisibility(View.GONE);
                        MenuScreen.this.containerView.requestFocus();

                        Log.d("BDTC", "menu layout completed in " + (SystemClock.elapsedRealtime() - start) + " ms");
                        Log.d("BDTC", "menu items: " + menuAdapter.getCount());
                    }
                }
        );

        Log.d("BDTC", "menu layout runnable posted");
    }

    public int getItemCount() {
        return this.menuItems.size();
    }

    public String getCaption() {
        return this.caption;
    }

    public String toString() {
        return "Menu(" +
                "caption=" + this.caption +
                ", listener=" + this.listener +
                ", frameView=" + this.frameView +
                ", captionView=" + this.captionView +
                ", containerView=" + this.containerView +
                ", menuItems=" + ((null == this.menuItems) ? null : this.menuItems.toString()) +
                ", text=" + this.text +
                ")";
    }
}
