package com.lorvibex.bdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.lorvibex.bdtc.controller.Logic;
import com.lorvibex.bdtc.controller.SubState;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.storage.SaveFiles;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayTest {

    /**
     * New Game leads through the intro, pack, cave and mode menus into the cave, where the miner
     * moves; Back pauses with the cave's name and the pause items, whose Help, Settings and
     * Achievements return to the pause menu and whose Continue resumes play.
     */
    @Test
    public void newGameStartsTheCaveAndBackPausesIt() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            screen.startFirstCave();
            assertTrue("the miner moved", screen.keepScreenOn());
            screen.dismissHints(KeyEvent.KEYCODE_DPAD_UP);

            host.key(KeyEvent.KEYCODE_BACK);
            screen.menu(R.string.MenuName_Paused);
            assertEquals(screen.string(R.string.bdme2_cave_01), screen.text(R.id.menuText));
            assertEquals(Arrays.asList(screen.string(R.string.Continue), screen.string(R.string.Help),
                    screen.string(R.string.Settings), screen.string(R.string.Achievements),
                    screen.string(R.string.MainMenu)), screen.items());
            assertFalse(screen.keepScreenOn());

            screen.select(R.string.Help);
            screen.page(R.string.Help);
            host.key(KeyEvent.KEYCODE_BACK);
            screen.menu(R.string.MenuName_Paused);

            screen.select(R.string.Settings);
            screen.menu(R.string.MenuName_Settings);
            screen.tap(R.id.menuButtonBack);
            screen.menu(R.string.MenuName_Paused);

            screen.select(R.string.Achievements);
            screen.menu(R.string.Achievements);
            host.key(KeyEvent.KEYCODE_BACK);
            screen.menu(R.string.MenuName_Paused);

            screen.select(R.string.Continue);
            screen.until("play", () -> !screen.shown(R.id.menuFrame));
            assertTrue("the miner moves again", screen.hold(KeyEvent.KEYCODE_DPAD_DOWN, screen::keepScreenOn, 10000));
        } finally {
            host.stop();
        }
    }

    /**
     * Main Menu in the pause menu saves the game (a diamond taken); Continue, now the main menu's
     * first item, brings back the same cave with the same score; after an unreadable save a new
     * game still starts.
     */
    @Test
    public void mainMenuSavesTheGameAndContinueRestoresIt() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            screen.startFirstCave();
            screen.dismissHints(KeyEvent.KEYCODE_DPAD_UP);
            // right to the wall, then up onto the diamond there (its hint shows)
            screen.hold(KeyEvent.KEYCODE_DPAD_RIGHT, screen::hint, 3000);
            assertTrue("diamond reached", screen.hold(KeyEvent.KEYCODE_DPAD_UP, screen::hint, 5000));
            screen.dismissHints(KeyEvent.KEYCODE_DPAD_RIGHT);

            host.key(KeyEvent.KEYCODE_BACK);
            screen.menu(R.string.MenuName_Paused);
            screen.select(R.string.MainMenu);
            screen.menu(R.string.MenuName_MainMenu);
            assertEquals(screen.string(R.string.ContinueGame), screen.items().get(0));
            final Logic saved = Logic.loadGame(host.activity);
            assertNotNull(saved);
            assertEquals(1, saved.getCaveNum());
            assertEquals(SubState.PAUSED_MENU, saved.getSubState());
            assertTrue("score " + saved.getScore(), saved.getScore() > 0);

            screen.select(R.string.ContinueGame);
            screen.until("play", () -> !screen.shown(R.id.menuFrame));
            assertTrue("the miner moves", screen.hold(KeyEvent.KEYCODE_DPAD_RIGHT, screen::keepScreenOn, 10000));
            host.key(KeyEvent.KEYCODE_BACK);
            screen.menu(R.string.MenuName_Paused);
            assertEquals(screen.string(R.string.bdme2_cave_01), screen.text(R.id.menuText));
            screen.select(R.string.MainMenu);
            screen.menu(R.string.MenuName_MainMenu);
            final Logic resaved = Logic.loadGame(host.activity);
            assertEquals(1, resaved.getCaveNum());
            assertEquals(saved.getScore(), resaved.getScore());

            // an unreadable save: Continue logs the error and the main menu comes back, from
            // which a new game starts (through the intro again, as the helpers walk it)
            Files.write(SaveFiles.getFile("bdme2save", false).toPath(), new byte[] { 1, 2, 3 });
            final long errors = screen.logged("error loading game");
            screen.select(R.string.ContinueGame);
            screen.until("the load error", () -> screen.logged("error loading game") > errors);
            Options.getInstance().setShowIntroStory(true);
            screen.newGame();
            screen.pack(0);
            screen.startCave(false);
        } finally {
            host.stop();
        }
    }
}
