package com.lorvibex.bdtc.menu;

import android.widget.TextView;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;
import com.lorvibex.bdtc.model.MenuItem;

/**
 * Note that new view instances are created, and their properties
 * are assigned from the menu items, each time the menu is laid out,
 * e.g. when the orientation changes.
 */
public interface MenuListener {
    /**
     * The returned position is passed to GridView.setSelection every time the menu is laid out.
     */
    int getInitialSelection(final MenuScreen menu);

    void onItemSelected(final MenuScreen menu, final MenuItem menuItem);

    void onToggleChanged(final MenuItem item, final SegmentedTextToggleButton segmentedToggle);

    void onSliderChanged(final MenuItem item, final SliderControl slider, final TextView value);
}
