package com.lorvibex.bdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.ShadowGameSurface;
import com.lorvibex.bdtc.lorvibex.AppRatingUserAnnoyer;
import com.lorvibex.bdtc.model.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Achievements, the rating prompt and the links, reached from the main menu and from play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class MenusTest {

    private static final int LOCKED = 0xff808080, UNLOCKED = 0xffff9000;

    @Test
    public void moreGamesOpensTheStoreAndAchievementsListLockedRows() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            host.toMainMenu();
            choose(host, R.string.MenuName_MainMenu, host.activity.getString(R.string.MoreGames));
            final Intent link = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("play.google.com", link.getData().getHost());

            choose(host, R.string.MenuName_MainMenu, host.activity.getString(R.string.Achievements));
            final GridView list = awaitMenu(host, R.string.Achievements);
            assertEquals(45, list.getAdapter().getCount());
            assertRow(list, 0, "First step", "First tutorial cave completed", LOCKED);
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                assertRow(list, i, null, null, LOCKED);
            }
            host.activity.findViewById(R.id.menuButtonBack).performClick();
            awaitMenu(host, R.string.MenuName_MainMenu);
        } finally {
            host.stop();
        }
    }

    /**
     * Cave 1 of the first pack played to its outbox: with ten caves completed before, its cover
     * asks once for a rating; the checker shows the "First step" toast and the list shows it
     * unlocked.
     */
    @Test
    public void firstCavePlayedUnlocksItsAchievementAndItsCoverAsksOnceForARating() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            host.toMainMenu();
            // caves done before, none that an achievement checks alone: nine ask for nothing
            for (int cave : new int[] { 2, 3, 5, 6, 7, 8, 11, 12, 13 }) {
                BDTC.statsManager.markCaveCompletedAnyDifficulty(BDTC.bdme2Pack, cave);
            }
            BDTC.instance.checkRatingPrompt();
            host.run(200);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            BDTC.statsManager.markCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 15);

            startFirstCave(host);
            // the first step up fires the cave's first hint; then no more hints
            untilHint(host, () -> hold(host, KeyEvent.KEYCODE_DPAD_UP, 300));
            Options.getInstance().setHintsType(Options.HINTS_NEVER);
            dismissHint(host);
            // up to the top row, right along it (two diamonds), down to the closed outbox, left
            // along row 5 to the wall (the third diamond), back right and down into the outbox
            for (int key : new int[] { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN }) {
                hold(host, key, 4000);
            }
            assertTrue("cave 1 completed",
                    host.runUntil(() -> BDTC.statsManager.isCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 1), 20000));

            assertTrue("rating prompt", host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
            final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(host.activity.getString(R.string.RateAppMessage), shadowOf(prompt).getMessage().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(200);
            final Intent rate = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, rate.getAction());
            assertEquals("market://details?id=" + host.activity.getPackageName(), rate.getDataString());
            // asked once: never again, also after a restart
            BDTC.instance.checkRatingPrompt();
            host.run(200);
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(new AppRatingUserAnnoyer(host.activity).isUserAlreadyAnnoyed());

            assertTrue("achievement toast", host.runUntil(() -> ShadowToast.getLatestToast() != null, 25000));
            final Toast toast = ShadowToast.getLatestToast();
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
            assertEquals("First step", ((TextView) toast.getView().findViewById(R.id.name)).getText().toString());
            assertEquals("First tutorial cave completed",
                    ((TextView) toast.getView().findViewById(R.id.description)).getText().toString());
            assertNotNull(((ImageView) toast.getView().findViewById(R.id.image)).getDrawable());

            // the pause menu's list puts the unlocked one first
            host.key(KeyEvent.KEYCODE_BACK);
            choose(host, R.string.MenuName_Paused, host.activity.getString(R.string.Achievements));
            final GridView list = awaitMenu(host, R.string.Achievements);
            assertRow(list, 0, "First step", "First tutorial cave completed", UNLOCKED);
            assertRow(list, 1, "Graduate", "All tutorial caves completed", LOCKED);
        } finally {
            host.stop();
        }
    }

    /**
     * An achievement row: image, title (not a number), description; locked rows are greyed out.
     * Null title and description only ask for text.
     */
    private static void assertRow(GridView list, int position, String title, String description, int color) {
        final View row = list.getAdapter().getView(position, null, list);
        final TextView name = (TextView) row.findViewById(R.id.name);
        final TextView text = (TextView) row.findViewById(R.id.description);
        final ImageView image = (ImageView) row.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        assertFalse(name.getText().toString(), name.getText().toString().matches("\\d*"));
        assertFalse(text.getText().toString().isEmpty());
        if (title != null) {
            assertEquals(title, name.getText().toString());
            assertEquals(description, text.getText().toString());
        }
        assertEquals(color, name.getCurrentTextColor());
        assertEquals(color == LOCKED, image.getColorFilter() != null);
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Repeats a step that moves Rockford (a press) until a hint shows: he stepped on a cell with
     * a trigger. Play has begun then.
     */
    static void untilHint(GameHost host, Step step) throws Exception {
        final View hint = host.activity.findViewById(R.id.hintPage);
        final long end = SystemClock.uptimeMillis() + 30000;
        while (hint.getVisibility() != View.VISIBLE) {
            assertTrue("no hint", SystemClock.uptimeMillis() < end);
            step.run();
        }
    }

    /** Presses up until the hint goes: a hint page takes a key after 1 s, and keeps him still. */
    static void dismissHint(GameHost host) {
        final View hint = host.activity.findViewById(R.id.hintPage);
        final long end = SystemClock.uptimeMillis() + 10000;
        while (hint.getVisibility() == View.VISIBLE) {
            assertTrue("hint stays", SystemClock.uptimeMillis() < end);
            host.key(KeyEvent.KEYCODE_DPAD_UP);
            host.run(400);
        }
    }

    /** Holds a key down for ms of game time. */
    static void hold(GameHost host, int keyCode, long ms) {
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.run(ms);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.run(100);
    }

    /** Waits for the menu with this caption, then clicks its item at position. */
    static void choose(GameHost host, int caption, int position) {
        final GridView grid = awaitMenu(host, caption);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        host.run(200);
    }

    /** Waits for the menu with this caption, then clicks its item showing text. */
    static void choose(GameHost host, int caption, String text) {
        final GridView grid = awaitMenu(host, caption);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            final View item = grid.getAdapter().getView(i, null, grid);
            if (item instanceof TextView && text.contentEquals(((TextView) item).getText())) {
                choose(host, caption, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Waits until the menu with this caption shows its items. */
    static GridView awaitMenu(GameHost host, int caption) {
        final String name = host.activity.getString(caption);
        final TextView captionView = (TextView) host.activity.findViewById(R.id.menuCaption);
        final View frame = host.activity.findViewById(R.id.menuFrame);
        final GridView grid = (GridView) host.activity.findViewById(R.id.menuContainer);
        assertTrue("menu " + name, host.runUntil(() -> frame.getVisibility() == View.VISIBLE
                && name.contentEquals(captionView.getText()) && grid.getAdapter() != null
                && grid.getAdapter().getCount() > 0, 20000));
        return grid;
    }

    /** Main menu > New Game > intro story > first pack > cave 1 > forward, until the menu is gone. */
    static void startFirstCave(GameHost host) {
        choose(host, R.string.MenuName_MainMenu, host.activity.getString(R.string.NewGame));
        final View textPage = host.activity.findViewById(R.id.textPage);
        assertTrue("intro story", host.runUntil(() -> textPage.getVisibility() == View.VISIBLE, 20000));
        host.activity.findViewById(R.id.textButtonForward).performClick();
        choose(host, R.string.MenuName_CavePack, 0);
        choose(host, R.string.MenuName_CaveSelection, 0);
        awaitMenu(host, R.string.MenuName_GameModeDifficulty);
        host.activity.findViewById(R.id.menuButtonForward).performClick();
        final View frame = host.activity.findViewById(R.id.menuFrame);
        assertTrue("cave started", host.runUntil(() -> frame.getVisibility() != View.VISIBLE, 20000));
    }
}
