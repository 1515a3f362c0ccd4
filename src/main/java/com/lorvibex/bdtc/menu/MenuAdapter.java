/*
 * Builds every row view of a menu screen up front and serves them to a GridView. The constructor
 * walks the screen's menu items in order and picks a layout by each item's visibility, its toggles
 * flag and its numeric id range. It fills that layout from the item, Options, the cave pack table
 * and StatsManager, and wires clicks to the MenuListener. It then sets the grid's column mode,
 * chains focus ids between the views and installs an item click listener. The adapter methods only
 * read the prebuilt list, so a new adapter must be built whenever the menu is laid out again.
 */
package com.lorvibex.bdtc.menu;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.widgets.lib.button.ImageToggleButton;
import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.model.Cave;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.GameMode;
import com.lorvibex.bdtc.model.MenuItem;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.stats.StatsManager;
import com.lorvibex.bdtc.view.CaveButton;
import com.lorvibex.bdtc.view.CavePackButton;

import java.util.ArrayList;
import java.util.List;

public final class MenuAdapter extends BaseAdapter {
    /**
     * Stays 1, a single column, unless a cave pack or cave item is built; those set -1, the
     * GridView auto-fit value, so the grid fits as many columns of columnWidth as space allows.
     */
    private int numColumns = 1;
    /**
     * Column width in pixels for auto-fit, taken from the drawable width passed to the constructor
     * for the last pack or cave item built; stays 0 for menus that hold only text items.
     */
    private int columnWidth = 0;

    /**
     * One view per built item, in menu order; positions here are the GridView positions and, as
     * long as each item adds exactly one view, also the menu item indices used by MenuScreen.
     */
    private final List views = new ArrayList();    // List<View>


    /**
     * bdme2PackDefaultWidth and caveLockedWidth are pixel widths used as the column width for pack
     * and cave grids; views are inflated against containerView without being attached, and the
     * GridView adds them itself when getView returns them.
     */
    public MenuAdapter(final MenuScreen screen, final MenuListener listener, final int bdme2PackDefaultWidth, final int caveLockedWidth, final GridView containerView) {
        super();

        final OnItemClickListener onItemClickListener =
                new OnItemClickListener() {
                    // Grid-level clicks look the item up again by position, and only enabled items
                    // reach onItemSelected.
                    public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
                        final MenuItem menuItem = screen.getMenuItem(position);
                        Log.d("BDTC", "menu item clicked: pos=" + position + "  menuItem=" + menuItem);

                        if (null != menuItem) {
                            if (!menuItem.isDisabled()) {
                                listener.onItemSelected(screen, menuItem);
                            }
                        }
                    }
                };

        // Each pass appends at most one view, chosen in this order: invisible placeholder, then
        // plain items by id range (achievement, cave pack, cave, otherwise text), then composite
        // toggle items by exact id.
        for (int position = 0; position < screen.getItemCount(); position++) {
            final MenuItem menuItem = screen.getMenuItem(position);
            final Options options = Options.getInstance();

            // Invisible items still take a grid cell with a hidden placeholder, so later positions
            // keep lining up with menu item indices.
            if (!menuItem.isVisible()) {
                // invisible, add empty view
                final View view = new TextView(containerView.getContext());
                view.setVisibility(View.INVISIBLE);
                this.views.add(view);
            }

            else if (!menuItem.hasToggles()) {
                // inflate button layout
                final OnClickListener onClickListener =
                        new OnClickListener() {
                            // Shared by the pack, cave and text branches, and attached only to
                            // views of enabled items.
                            public void onClick(final View view) {
                                listener.onItemSelected(screen, menuItem);
                            }
                        };

                // special treatment for achievements
                if ((menuItem.getId() >= 512) && (menuItem.getId() < 767)) {
                    final Cave cave = menuItem.getCave();

                    final LinearLayout buttonLayout = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_achievement, containerView, false);

                    final ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.image);
                    imageView.setImageResource(cave.getIcon());

                    final TextView nameView = (TextView) buttonLayout.findViewById(R.id.name);
                    nameView.setText(cave.getTitle());

                    final TextView descriptionView = (TextView) buttonLayout.findViewById(R.id.description);
                    descriptionView.setText(cave.getDescription());

                    if (cave.isCompleted()) {
                        // completed
                        nameView.setTextColor(0xffff9000);
                        descriptionView.setTextColor(0xffffffff);
                    } else {
                        // not completed, grey out
                        final ColorMatrix colorMatrix = new ColorMatrix();
                        // Saturation 0 turns the icon grey scale for achievements not yet
                        // completed.
                        colorMatrix.setSaturation(0.0f);
                        imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

                        nameView.setTextColor(0xff808080);
                        descriptionView.setTextColor(0xff808080);
                    }
                    this.views.add(buttonLayout);
                }

                else if ((menuItem.getId() >= 64) && (menuItem.getId() < 64 + BDTC.cavePacks.length)) {
                    // use layout that contains a button
                    this.numColumns = -1;
                    // Pack items switch the grid to auto-fit columns as wide as the default pack
                    // image.
                    this.columnWidth = bdme2PackDefaultWidth;

                    // With three packs, ids 64, 65 and 66 give packId 0, 1 and 2; that index
                    // selects both BDTC.cavePacks and BDTC.menuLayouts, so the two arrays must
                    // line up.
                    final int packId = menuItem.getId() - 64;
                    final ItemSource cavePack = BDTC.cavePacks[packId];
                    final LinearLayout buttonLayout = (LinearLayout) BDTC.layoutInflater.inflate(BDTC.menuLayouts[packId], containerView, false);
                    // The pack layout's first child must be the CavePackButton; other children,
                    // such as the completion counter, come after it.
                    final CavePackButton button = (CavePackButton) buttonLayout.getChildAt(0);

                    button.setCavePack(cavePack);
                    button.setScaleType(ImageView.ScaleType.CENTER);
                    button.setEnabled(!menuItem.isDisabled());

                    // Disabled packs get no click listener and are drawn grey scale instead.
                    if (button.isEnabled()) {
                        button.setOnClickListener(onClickListener);
                    } else {
                        final ColorMatrix colorMatrix = new ColorMatrix();
                        colorMatrix.setSaturation(0);
                        button.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    }

                    // fetch the text-view that displays the number of caves completed
                    final TextView cavesCompletedView = (TextView) buttonLayout.findViewById(R.id.cavesCompleted);

                    // Pack layouts without a cavesCompleted view show no counter, and the count
                    // loop is skipped.
                    if (null != cavesCompletedView) {
                        // calculate caves total/completed
                        final StatsManager statsManager = BDTC.statsManager;
                        int cavesTotal = 0;
                        int cavesCompleted = 0;

                        // The total is caves times difficulties, e.g. 20 caves at 5 difficulties
                        // shows "n/100". Caves are passed to isCaveCompleted 1-based,
                        // difficulties 0-based.
                        for (int cave = 0; cave < cavePack.getCount(); cave++) {
                            for (int difficulty = 0; difficulty < cavePack.getDifficultyCount(); difficulty++) {
                                cavesTotal++;

                                if (statsManager.isCaveCompleted(cavePack, cave + 1, difficulty)) {
                                    cavesCompleted++;
                                }
                            }
                        }

                        // display caves completed/total
                        cavesCompletedView.setText(cavesCompleted + "/" + cavesTotal);
                    }
                    this.views.add(buttonLayout);
                }

                // caves
                else if ((menuItem.getId() >= 256) && (menuItem.getId() <= 511)) {
                    // use a layout containing a cave button
                    this.numColumns = -1;
                    // Ids 256 to 511 are caves, laid out in auto-fit columns as wide as the locked
                    // cave image.
                    this.columnWidth = caveLockedWidth;

                    final boolean isDisabled = menuItem.isDisabled();
                    // Locked and unlocked caves use different layouts, and in both the first child
                    // must be a CaveButton.
                    final LinearLayout buttonLayout = (LinearLayout) BDTC.layoutInflater.inflate(isDisabled ? R.layout.inflated_menu_item_cave_locked : R.layout.inflated_menu_item_cave_unlocked, containerView, false);
                    final CaveButton button = (CaveButton) buttonLayout.getChildAt(0);

                    button.setEnabled(!isDisabled);
                    button.setCaveCompleted(menuItem.getCaveCompleted());
                    button.setScaleType(ImageView.ScaleType.CENTER);
                    // The button inside the cell never takes key focus; focus and selection are
                    // handled at the grid level.
                    button.setFocusable(false);
                    button.setFocusableInTouchMode(false);

                    // Locked caves are greyed and get neither a name nor a click listener.
                    if (isDisabled) {
                        final ColorMatrix colorMatrix = new ColorMatrix();
                        colorMatrix.setSaturation(0);
                        button.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    } else {
                        // set cave name and listener
                        button.setCaveName(menuItem.getText());
                        button.setOnClickListener(onClickListener);
                    }
                    this.views.add(buttonLayout);
                }

                // regular menu item
                else {
                    // inflate regular layout and set item text
                    final TextView textView = (TextView) BDTC.layoutInflater.inflate(menuItem.isDisabled() ? R.layout.inflated_menu_item_disabled : R.layout.inflated_menu_item, containerView, false);
                    textView.setText(menuItem.getText());

                    if (!menuItem.isDisabled()) {
                        // set button listener
                        textView.setOnClickListener(onClickListener);
                    }
                    this.views.add(textView);
                }
            }

            else {
                // special treatment for menu item that is custom composite
                // will hold references to toggle/slider views if available
                SegmentedTextToggleButton toggleButton = null;
                // Only the difficulty branch sets slider and value; the other composite branches
                // set toggleButton. After the branches, whichever control is non-null gets its
                // labels and listener.
                SliderControl slider = null;
                TextView value = null;

                // special treatment for game mode
                if (10 == menuItem.getId()) {
                    // Id 10 is the game mode toggle; in every composite layout child 1 is the
                    // control, and MenuScreen.onSelectedItemClicked relies on that too.
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_gamemodedifficulty_mode, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    final GameMode gameMode = options.getGameMode();

                    // CLASSIC maps to segment 0 and ZEN to 1; any other mode is logged and shown
                    // as segment 0.
                    if (GameMode.CLASSIC.equals(gameMode)) {
                        toggleButton.setSelectedIndex(0);
                    }

                    else if (GameMode.ZEN.equals(gameMode)) {
                        toggleButton.setSelectedIndex(1);
                    }

                    else {
                        Log.e("BDTC", "unsupported game mode: " + gameMode);
                        toggleButton.setSelectedIndex(0);
                    }
                    this.views.add(itemView);
                }

                // special treatment for difficulty
                else if (11 == menuItem.getId()) {
                    // The slider runs from 0 to toggle count minus one, one step per difficulty
                    // label, and child 2 is the text view that shows the current label.
                    final int numDifficulties = menuItem.getToggleCount();
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_gamemodedifficulty_difficulty_slider, containerView, false);

                    slider = (SliderControl) itemView.getChildAt(1);
                    value = (TextView) itemView.getChildAt(2);

                    slider.setDivideBy(numDifficulties - 2);
                    slider.setMinValue(0);
                    slider.setMaxValue(numDifficulties - 1);

                    // clamp the stored difficulty to the slider's maximum
                    int selectedDifficulty = options.getDifficulty();

                    // A stored difficulty above the range is clamped and written back to Options;
                    // with 5 labels the maximum is 4, so a stored 6 becomes 4 and label 4 is
                    // shown.
                    if (selectedDifficulty > slider.getMaxValue()) {
                        selectedDifficulty = (int) slider.getMaxValue();
                        options.setDifficulty(selectedDifficulty);
                    }
                    slider.setCurrent(selectedDifficulty);
                    value.setText(menuItem.getToggle(selectedDifficulty));

                    Log.d("BDTC", "slider.minValue=" + slider.getMinValue() + "  slider.maxValue=" + slider.getMaxValue() + "  slider.current=" + slider.getCurrent());
                    this.views.add(itemView);
                }

                // control type
                else if (30 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_controltype, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    // Both virtual-key handednesses share segment 1 and both d-pad handednesses
                    // share segment 2, because handedness is shown by the separate orientation
                    // item with id 31.
                    final ControlType controlType = options.getControlType();

                    if (ControlType.TOUCH_DRAG.equals(controlType)) {
                        toggleButton.setSelectedIndex(0);
                    }

                    else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType) || ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
                        toggleButton.setSelectedIndex(1);
                    }

                    else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType) || ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
                        toggleButton.setSelectedIndex(2);
                    }

                    else if (ControlType.IXRILIA.equals(controlType)) {
                        toggleButton.setSelectedIndex(3);
                    }

                    else {
                        Log.e("BDTC", "unsupported control type: " + controlType);
                        toggleButton.setSelectedIndex(0);
                    }
                    this.views.add(itemView);
                }

                // control orientation
                else if (31 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_controlorientation, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    final ControlType controlType = options.getControlType();

                    // Segment 0 is left handed and segment 1 right handed. Touch drag and IXRILIA
                    // disable the toggle without changing its selection, and an unknown type is
                    // logged and shown as right handed without touching the enabled state.
                    if (ControlType.TOUCH_DRAG.equals(controlType)) {
                        // no orientation
                        toggleButton.setEnabled(false);
                    }

                    else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType) || ControlType.DPAD_RIGHT_HANDED.equals(controlType)) {
                        // right handed orientation
                        toggleButton.setEnabled(true);
                        toggleButton.setSelectedIndex(1);
                    }

                    else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType) || ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
                        // left handed orientation
                        toggleButton.setEnabled(true);
                        toggleButton.setSelectedIndex(0);
                    }

                    else if (ControlType.IXRILIA.equals(controlType)) {
                        // no orientation
                        toggleButton.setEnabled(false);
                    }

                    else {
                        Log.e("BDTC", "unsupported control orientation: " + controlType);
                        toggleButton.setSelectedIndex(1);
                    }
                    this.views.add(itemView);
                }

                // hints type
                else if (33 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_hints, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    final int hintsType = options.getHintsType();

                    // Never, once and always map to segments 0, 1 and 2; unknown values are logged
                    // and shown as segment 0.
                    if (Options.HINTS_NEVER == hintsType) {
                        toggleButton.setSelectedIndex(0);
                    }

                    else if (Options.HINTS_ONCE == hintsType) {
                        toggleButton.setSelectedIndex(1);
                    }

                    else if (Options.HINTS_ALWAYS == hintsType) {
                        toggleButton.setSelectedIndex(2);
                    }

                    else {
                        Log.e("BDTC", "unsupported hints type: " + hintsType);
                        toggleButton.setSelectedIndex(0);
                    }
                    this.views.add(itemView);
                }

                // music on/off
                else if (34 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_music, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    // This on/off item and the ones below use segment 0 for on and 1 for off.
                    toggleButton.setSelectedIndex(options.isMusicEnabled() ? 0 : 1);
                    this.views.add(itemView);
                }

                // sfx on/off
                else if (35 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_sfx, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    toggleButton.setSelectedIndex(options.isSfxEnabled() ? 0 : 1);
                    this.views.add(itemView);
                }

                // vibra on/off
                else if (36 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_vibra, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    toggleButton.setSelectedIndex(options.isVibraEnabled() ? 0 : 1);
                    this.views.add(itemView);
                }

                // zoom on/off
                else if (37 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_zoom, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    toggleButton.setSelectedIndex(options.isZoomEnabled() ? 0 : 1);
                    this.views.add(itemView);
                }

                // anonymous usage statistics on/off
                else if (38 == menuItem.getId()) {
                    final LinearLayout itemView = (LinearLayout) BDTC.layoutInflater.inflate(R.layout.inflated_menu_item_settings_sendanonymoususagestatistics, containerView, false);
                    toggleButton = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    toggleButton.setSelectedIndex(options.isSendAnonymousUsageStatistics() ? 0 : 1);
                    this.views.add(itemView);
                }

                // Reached by every composite branch except difficulty; a toggle item whose id
                // matches none of the branches leaves both controls null and adds no view.
                if (null != toggleButton) {
                    // set text on all buttons
                    for (int buttonId = 0; buttonId < menuItem.getToggleCount(); buttonId++) {
                        // Segment labels come from the menu item, so the layout must hold at least
                        // getToggleCount children, each an ImageToggleButton.
                        final ImageToggleButton textToggleButton = (ImageToggleButton) toggleButton.getChildAt(buttonId);
                        textToggleButton.setText(menuItem.getToggle(buttonId));
                    }

                    // set listener
                    final SegmentedTextToggleButton button = toggleButton;
                    toggleButton.setOnClickListener(
                            new OnClickListener() {
                                public void onClick(final View view) {
                                    // Clicks on the segmented control are forwarded together with
                                    // the control and its menu item.
                                    listener.onToggleChanged(menuItem, button);
                                }
                            }
                    );
                }

                // The slider and its label are copied to final locals for the same reason and
                // handed to onSliderChanged together.
                if (null != slider) {
                    final SliderControl sliderControl = slider;
                    final TextView sliderText = value;
                    slider.setOnClickListener(
                            new OnClickListener() {
                                public void onClick(final View view) {
                                    listener.onSliderChanged(menuItem, sliderControl, sliderText);
                                }
                            }
                    );
                }
            }
        }
        // Applied after all items are built, so any pack or cave items decide the grid shape.
        containerView.setNumColumns(this.numColumns);
        containerView.setColumnWidth(this.columnWidth);
        // getInitialSelection supplies the position selected after this layout.
        containerView.setSelection(listener.getInitialSelection(screen));

        // assign sequential IDs for direction key navigation
        // this will override any previous IDs
        final int numViews = this.views.size();
        // Ids start at 1000 and rise by one per view. For three views the ids are 1000, 1001 and
        // 1002; the first has no up link and the last no down link. Every view links left to the
        // back button and right to the forward button.
        int viewId = 1000;

        for (int index = 0; index < numViews; index++) {
            final View view = (View) this.views.get(index);

            // prevent focus
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);

            view.setId(viewId);
            view.setNextFocusLeftId(R.id.menuButtonBack);
            view.setNextFocusRightId(R.id.menuButtonForward);

            if (index > 0) {
                view.setNextFocusUpId(viewId - 1);
            }

            if (index < numViews - 1) {
                view.setNextFocusDownId(viewId + 1);
            }
            viewId++;
        }

        containerView.setOnItemClickListener(onItemClickListener);
    }

    public int getCount() {
        return this.views.size();
    }

    public Object getItem(final int position) {
        return this.views.get(position);
    }

    /**
     * The position doubles as the id, which stays stable because the view list is never changed
     * after construction.
     */
    public long getItemId(final int position) {
        return position;
    }

    /**
     * convertView is ignored and the prebuilt view is returned, which is why each layout builds a
     * new adapter.
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return (View) this.views.get(position);
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returning false makes the GridView ask isEnabled per position, and that defers to each
     * view's own enabled flag.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(final int position) {
        return ((View) this.views.get(position)).isEnabled();
    }
}
