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
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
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
            final Screen screen = new Screen(host.toMainMenu());
            screen.select(R.string.MoreGames);
            final Intent link = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("play.google.com", link.getData().getHost());

            screen.menu(R.string.MenuName_MainMenu);
            screen.select(R.string.Achievements);
            final GridView list = screen.menu(R.string.Achievements);
            assertEquals(45, list.getAdapter().getCount());
            assertRow(list, 0, "First step", "First tutorial cave completed", LOCKED);
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                assertRow(list, i, null, null, LOCKED);
            }
            screen.tap(R.id.menuButtonBack);
            screen.menu(R.string.MenuName_MainMenu);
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
            final Screen screen = new Screen(host.toMainMenu());
            // caves done before, none that an achievement checks alone: nine ask for nothing
            for (int cave : new int[] { 2, 3, 5, 6, 7, 8, 11, 12, 13 }) {
                BDTC.statsManager.markCaveCompletedAnyDifficulty(BDTC.bdme2Pack, cave);
            }
            BDTC.instance.checkRatingPrompt();
            host.run(200);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            BDTC.statsManager.markCaveCompletedAnyDifficulty(BDTC.bdme2Pack, 15);

            // the first step up fires the cave's first hint; then no more hints
            screen.startFirstCave();
            Options.getInstance().setHintsType(Options.HINTS_NEVER);
            screen.dismissHints(KeyEvent.KEYCODE_DPAD_UP);
            // up to the top row, right along it (two diamonds), down to the closed outbox, left
            // along row 5 to the wall (the third diamond), back right and down into the outbox
            for (int key : new int[] { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN }) {
                screen.hold(key, () -> false, 4000);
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
            screen.menu(R.string.MenuName_Paused);
            screen.select(R.string.Achievements);
            final GridView list = screen.menu(R.string.Achievements);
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
}
