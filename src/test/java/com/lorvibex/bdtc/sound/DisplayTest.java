package com.lorvibex.bdtc.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class, RecordingSoundPool.class}, qualifiers = "w800dp-h480dp-land-mdpi")
public class DisplayTest {

    /**
     * The bar runs over BitmapCache's images and then the 32 sound steps: without the sound
     * player's steps it would stop short of its right end (x 200-600, y 450-453 at 800 x 480).
     */
    @Test
    public void theLoadingBarCompletesWithTheSoundPlayersSteps() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            assertTrue(host.runUntil(() -> Color.WHITE == host.surface.frame.getPixel(598, 451), 60000));
        } finally {
            host.stop();
        }
    }

    /**
     * Menu music, then Settings: music off stops it and on starts it again, and with sound effects
     * off a cave starts in silence (Rockford's birth plays nothing); turned on from the pause menu,
     * a step into the earth is heard.
     */
    @Test
    public void musicAndSoundEffectsFollowTheSettings() throws Exception {
        RecordingSoundPool.pools.clear();
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Robolectric's player prepares only sources it knows: let it know every one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            assertTrue(host.runUntil(() -> playing(players, R.raw.bg_music), 10000));

            screen.select(R.string.Settings);
            screen.menu(R.string.MenuName_Settings);
            screen.choose(R.string.Music, 1);
            assertTrue(host.runUntil(() -> !playing(players, 0), 10000));
            screen.choose(R.string.Music, 0);
            assertTrue(host.runUntil(() -> playing(players, R.raw.bg_music), 10000));
            screen.choose(R.string.Sfx, 1);
            screen.tap(R.id.menuButtonBack);

            screen.newGame();
            screen.pack(0);
            screen.startCave(false);
            assertTrue(playing(players, BDTC.cavePacks[0].getMusic()));
            assertEquals(0, RecordingSoundPool.played());

            host.key(KeyEvent.KEYCODE_BACK);
            screen.menu(R.string.MenuName_Paused);
            screen.select(R.string.Settings);
            screen.menu(R.string.MenuName_Settings);
            screen.choose(R.string.Sfx, 0);
            screen.tap(R.id.menuButtonBack);
            screen.menu(R.string.MenuName_Paused);
            final long paused = screen.logged("subState=GAMEPLAY");
            screen.select(R.string.Continue);
            screen.until("play", () -> screen.logged("subState=GAMEPLAY") > paused);
            host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertTrue(host.runUntil(() -> RecordingSoundPool.pools.get(0).wasResourcePlayed(R.raw.sfx_dig), 60000));
        } finally {
            host.stop();
        }
    }

    /** Whether a player of this raw resource (any, for 0) is playing. */
    private static boolean playing(List<ShadowMediaPlayer> players, int resId) {
        for (ShadowMediaPlayer shadow : players) {
            if ((0 == resId || shadow.getSourceResId() == resId) && shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }
}
