/*
 * Starts the app in a fresh GameHost on an 800 by 480 landscape screen with ShadowGameSurface,
 * then checks the main menu's items and the Quit confirmation with its No and Yes paths.
 */
package com.lorvibex.bdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

    @Test
    public void logosAndLoadingLeadToTheMainMenu() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            final List<String> items = new ArrayList<>();
            // Expected main menu order for a fresh start; no ContinueGame entry is expected here.
            for (int item : new int[] { R.string.NewGame, R.string.Help, R.string.Settings, R.string.Achievements,
                    R.string.About, R.string.MoreGames, R.string.Quit }) {
                items.add(screen.string(item));
            }
            // The whole list is compared, so an added, missing or reordered item fails.
            assertEquals(items, screen.items());
        } finally {
            host.stop();
        }
    }

    /** Quit, and Back on the main menu, ask first: No returns to the main menu, Yes ends the app. */
    @Test
    public void quitAsksAndYesFinishes() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            screen.select(R.string.Quit);
            screen.menu(R.string.Confirmation);
            assertEquals(screen.string(R.string.Confirmation_QuitQuestion), screen.text(R.id.menuText));
            assertEquals(Arrays.asList(screen.string(R.string.Yes), screen.string(R.string.No)), screen.items());
            // No must return to the main menu with the activity still running.
            screen.select(R.string.No);
            screen.menu(R.string.MenuName_MainMenu);
            assertFalse(host.activity.isFinishing());

            // Back on the main menu opens the same confirmation menu as Quit.
            host.key(KeyEvent.KEYCODE_BACK);
            screen.menu(R.string.Confirmation);
            screen.select(R.string.Yes);
            // Yes ends the app; the check waits until isFinishing turns true.
            screen.until("the end", host.activity::isFinishing);
        } finally {
            host.stop();
        }
    }
}
