package com.lorvibex.bdtc.host;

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
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * The game's screen as a player sees and drives it, for the app-level tests: the menu shown, its
 * items, taps on views, the way from the main menu into a cave, keys held in play, the hint page.
 */
public final class Screen {

    private static final long WAIT_MS = 30000;

    private final GameHost host;
    private final BDTC activity;

    public Screen(GameHost host) {
        this.host = host;
        this.activity = host.activity;
    }

    public String string(int id) {
        return activity.getString(id);
    }

    public boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The caption of the menu shown, null while no menu shows. */
    private String caption() {
        return shown(R.id.menuFrame) ? text(R.id.menuCaption) : null;
    }

    public void until(String what, BooleanSupplier condition) {
        if (!host.runUntil(condition, WAIT_MS)) {
            throw new AssertionError(what + " did not come; menu shown: " + caption());
        }
    }

    /** Waits for the menu of this caption (caption resource id) with its items; returns its grid. */
    public GridView menu(int caption) {
        final String name = string(caption);
        until("menu " + name, () -> name.equals(caption()) && grid().getAdapter() != null && grid().getAdapter().getCount() > 0);
        return grid();
    }

    /** Waits for the text page of this caption. */
    public void page(int caption) {
        final String name = string(caption);
        until("page " + name, () -> shown(R.id.textPage) && !shown(R.id.menuFrame) && name.equals(text(R.id.textCaption)));
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.menuContainer);
    }

    private View item(int position) {
        return (View) grid().getAdapter().getItem(position);
    }

    /** The labels of the shown menu's items: a plain item's text, or the first label of a composite item. */
    public List<String> items() {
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

    private int position(int label) {
        final int position = items().indexOf(string(label));
        if (position < 0) {
            throw new AssertionError(string(label) + " not among " + items());
        }
        return position;
    }

    /** Taps the menu item with this label (string resource id), scrolled into view first. */
    public void select(int label) {
        final int position = position(label);
        scrollTo(position);
        tap(item(position));
    }

    public SegmentedTextToggleButton toggle(int position) {
        return (SegmentedTextToggleButton) ((ViewGroup) item(position)).getChildAt(1);
    }

    /** Taps a segment of the toggle of the menu item with this label, scrolled into view first. */
    public void choose(int label, int segment) {
        final int position = position(label);
        scrollTo(position);
        tap(toggle(position).getChildAt(segment));
    }

    /** Scrolls the menu, as a player does, when the item at position is not wholly on the screen. */
    private void scrollTo(int position) {
        if (!onScreen(item(position))) {
            grid().setSelection(position);
        }
    }

    private static boolean onScreen(View view) {
        final Rect seen = new Rect();
        return view.isShown() && view.getWidth() > 0 && view.getGlobalVisibleRect(seen)
                && seen.width() == view.getWidth() && seen.height() == view.getHeight();
    }

    /** Taps the middle of the view once it is laid out whole on the screen. */
    public void tap(View view) {
        until("view on screen", () -> onScreen(view));
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        host.tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    public void tap(int viewId) {
        tap(activity.findViewById(viewId));
    }

    public boolean hint() {
        return shown(R.id.hintPage);
    }

    /** Set while the miner moves, cleared when the game pauses. */
    public boolean keepScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** How often the game has logged a line holding text. */
    public long logged(String text) {
        return ShadowLog.getLogsForTag("BDTC").stream().filter(line -> line.msg.contains(text)).count();
    }

    /**
     * Holds the key down (repeating, as a device does) until the condition holds or maxMs pass;
     * returns whether it held.
     */
    public boolean hold(int keyCode, BooleanSupplier condition, long maxMs) {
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

    /** A move of the miner: a key, a touch, a controller button. */
    public interface Move {
        void run() throws Exception;
    }

    /** Repeats a move of the miner until a hint shows: he has stepped onto a cell with a trigger. */
    public void untilHint(Move move) throws Exception {
        final long end = SystemClock.uptimeMillis() + WAIT_MS;
        while (!hint()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("no hint");
            }
            move.run();
            host.run(500);
        }
    }

    /**
     * Goes through the hint pages shown, a key press each once it takes keys (a second after it
     * shows), for at most 10 s.
     */
    public void dismissHints(int keyCode) {
        final long end = SystemClock.uptimeMillis() + 10000;
        while (hint()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("the hint stays");
            }
            host.run(1200);
            host.key(keyCode);
        }
    }

    /** From the main menu: New Game, and the intro story a first game shows. */
    public void newGame() {
        menu(R.string.MenuName_MainMenu);
        select(R.string.NewGame);
        page(R.string.IntroStoryCaption);
    }

    /** From the intro story: forward, and the pack at position; returns the cave menu's grid. */
    public GridView pack(int position) {
        tap(R.id.textButtonForward);
        menu(R.string.MenuName_CavePack);
        scrollTo(position);
        tap(((ViewGroup) item(position)).getChildAt(0));
        return menu(R.string.MenuName_CaveSelection);
    }

    /**
     * From the cave menu: the first cave, Classic or Zen, forward, and waits until play begins
     * (the controller logs each new state) after the cave's uncover and birth.
     */
    public void startCave(boolean zen) {
        tap(((ViewGroup) item(0)).getChildAt(0));
        menu(R.string.MenuName_GameModeDifficulty);
        tap(toggle(0).getChildAt(zen ? 1 : 0));
        final long before = logged("subState=GAMEPLAY");
        tap(R.id.menuButtonForward);
        until("play", () -> logged("subState=GAMEPLAY") > before);
    }

    /**
     * From the main menu through New Game, the intro story, the first pack, its first cave and the
     * mode menu to the cave in play: the miner's first step (up) shows the cave's first hint.
     */
    public void startFirstCave() {
        newGame();
        pack(0);
        startCave(false);
        if (!hold(KeyEvent.KEYCODE_DPAD_UP, this::hint, WAIT_MS)) {
            throw new AssertionError("no hint at the miner's first step");
        }
    }
}
