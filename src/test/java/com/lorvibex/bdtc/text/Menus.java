package com.lorvibex.bdtc.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.host.GameHost;

import org.robolectric.shadows.ShadowLog;

/**
 * Takes the menu paths a player takes, for the app-level tests of text pages and sound: taps at
 * the views' places on the screen, and waits for what the game shows or logs.
 */
public final class Menus {

    private Menus() {
    }

    /** Taps the middle of a view on the screen. */
    public static void tap(GameHost host, View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        host.tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /**
     * Waits for the menu with this caption and returns the view of its item at position, scrolled
     * onto the screen.
     */
    public static View item(GameHost host, int captionId, int position) {
        final TextView caption = (TextView) host.activity.findViewById(R.id.menuCaption);
        final View frame = host.activity.findViewById(R.id.menuFrame);
        final GridView grid = (GridView) host.activity.findViewById(R.id.menuContainer);
        final String name = host.activity.getString(captionId);
        if (!host.runUntil(() -> frame.getVisibility() == View.VISIBLE && name.contentEquals(caption.getText())
                && null != grid.getAdapter() && grid.getAdapter().getCount() > position, 60000)) {
            throw new AssertionError("the menu " + name + " did not show");
        }
        grid.setSelection(position);
        host.run(300);
        return (View) grid.getAdapter().getItem(position);
    }

    /** Taps the back or forward button of menus and text pages. */
    public static void back(GameHost host) {
        tap(host, host.activity.findViewById(R.id.menuButtonBack));
    }

    public static void forward(GameHost host) {
        tap(host, host.activity.findViewById(R.id.menuButtonForward));
    }

    /** New Game from the main menu; waits for the intro story, which a first game shows. */
    public static void newGame(GameHost host) {
        tap(host, item(host, R.string.MenuName_MainMenu, 0));
        if (!host.runUntil(() -> host.activity.findViewById(R.id.textPage).getVisibility() == View.VISIBLE, 60000)) {
            throw new AssertionError("the intro story did not show");
        }
    }

    /**
     * From the intro story: forward, the pack at packIndex, its first cave, Classic or Zen, and
     * waits until play begins (the controller logs each new state).
     */
    public static void play(GameHost host, int packIndex, boolean zen) {
        forward(host);
        tap(host, item(host, R.string.MenuName_CavePack, packIndex));
        tap(host, item(host, R.string.MenuName_CaveSelection, 0));
        final ViewGroup mode = (ViewGroup) ((ViewGroup) item(host, R.string.MenuName_GameModeDifficulty, 0)).getChildAt(1);
        tap(host, mode.getChildAt(zen ? 1 : 0));
        forward(host);
        waitForLog(host, "subState=GAMEPLAY", 1);
    }

    /** Waits until the game has logged text at least count times in all. */
    public static void waitForLog(GameHost host, String text, int count) {
        if (!host.runUntil(() -> ShadowLog.getLogsForTag("BDTC").stream().filter(l -> l.msg.contains(text)).count() >= count, 180000)) {
            throw new AssertionError("the game did not log " + text);
        }
    }
}
