package com.lorvibex.bdtc;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.lorvibex.bdtc.host.GameHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game's screen as a player sees and drives it: the menu shown, its items, taps on views, keys
 * held in play, the hint page.
 */
final class Screen {

    private static final long WAIT_MS = 30000;

    final GameHost host;
    final BDTC activity;

    Screen(GameHost host) {
        this.host = host;
        this.activity = host.activity;
    }

    String string(int id) {
        return activity.getString(id);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The caption of the menu shown, null while no menu shows. */
    String caption() {
        return shown(R.id.menuFrame) ? text(R.id.menuCaption) : null;
    }

    void until(String what, BooleanSupplier condition) {
        if (!host.runUntil(condition, WAIT_MS)) {
            throw new AssertionError(what + " did not come; menu shown: " + caption());
        }
    }

    /** Waits for the menu of this caption (caption resource id). */
    void menu(int caption) {
        final String name = string(caption);
        until("menu " + name, () -> name.equals(caption()) && grid().getAdapter() != null);
    }

    /** Waits for the text page of this caption. */
    void page(int caption) {
        final String name = string(caption);
        until("page " + name, () -> shown(R.id.textPage) && !shown(R.id.menuFrame) && name.equals(text(R.id.textCaption)));
    }

    GridView grid() {
        return (GridView) activity.findViewById(R.id.menuContainer);
    }

    View item(int position) {
        return (View) grid().getAdapter().getItem(position);
    }

    /** The labels of the shown menu's items: a plain item's text, or the first label of a composite item. */
    List<String> items() {
        final ListAdapter adapter = grid().getAdapter();
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = (View) adapter.getItem(i);
            while (view instanceof ViewGroup) {
                view = ((ViewGroup) view).getChildAt(0);
            }
            labels.add(view instanceof TextView ? ((TextView) view).getText().toString() : null);
        }
        return labels;
    }

    /** Taps the menu item with this label (string resource id), scrolled into view first. */
    void select(int label) {
        final int position = items().indexOf(string(label));
        if (position < 0) {
            throw new AssertionError(string(label) + " not among " + items());
        }
        scrollTo(position);
        tap(item(position));
    }

    SegmentedTextToggleButton toggle(int position) {
        return (SegmentedTextToggleButton) ((ViewGroup) item(position)).getChildAt(1);
    }

    /** Taps a segment of the toggle of the menu item at position, scrolled into view first. */
    void choose(int position, int segment) {
        scrollTo(position);
        tap(toggle(position).getChildAt(segment));
    }

    /** Scrolls the menu, as a player does, when the item at position is not wholly on the screen. */
    void scrollTo(int position) {
        if (!onScreen(item(position))) {
            grid().setSelection(position);
        }
    }

    static boolean onScreen(View view) {
        final Rect seen = new Rect();
        return view.isShown() && view.getWidth() > 0 && view.getGlobalVisibleRect(seen)
                && seen.width() == view.getWidth() && seen.height() == view.getHeight();
    }

    /** Taps the middle of the view once it is laid out whole on the screen. */
    void tap(View view) {
        until("view on screen", () -> onScreen(view));
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        host.tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    void tap(int viewId) {
        tap(activity.findViewById(viewId));
    }

    boolean hint() {
        return shown(R.id.hintPage);
    }

    /** Set while the miner moves, cleared when the game pauses. */
    boolean keepScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Holds the key down (repeating, as a device does) until the condition holds or maxMs pass;
     * returns whether it held.
     */
    boolean hold(int keyCode, BooleanSupplier condition, long maxMs) {
        final long end = SystemClock.uptimeMillis() + maxMs;
        boolean held;
        for (int repeat = 0; !(held = condition.getAsBoolean()) && SystemClock.uptimeMillis() < end; repeat++) {
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
            host.run(100);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.run(100);
        return held;
    }

    /** Goes through the hint pages shown, a key press each once it takes keys. */
    void dismissHints(int keyCode) {
        for (int i = 0; i < 10 && hint(); i++) {
            host.run(1200);
            host.key(keyCode);
        }
        until("end of the hints", () -> !hint());
    }

    /**
     * From the main menu through New Game, the intro story, the first pack, its first cave and the
     * mode menu to the cave in play: the miner is born and his first step (up) shows the cave's
     * first hint.
     */
    void startFirstCave() {
        menu(R.string.MenuName_MainMenu);
        select(R.string.NewGame);
        page(R.string.IntroStoryCaption);
        tap(R.id.textButtonForward);
        menu(R.string.MenuName_CavePack);
        tap(((ViewGroup) item(0)).getChildAt(0));
        menu(R.string.MenuName_CaveSelection);
        tap(((ViewGroup) item(0)).getChildAt(0));
        menu(R.string.MenuName_GameModeDifficulty);
        tap(R.id.menuButtonForward);
        until("the cave", () -> !shown(R.id.menuFrame));
        if (!hold(KeyEvent.KEYCODE_DPAD_UP, this::hint, WAIT_MS)) {
            throw new AssertionError("no hint at the miner's first step");
        }
    }
}
