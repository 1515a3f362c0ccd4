package com.lorvibex.bdtc.lorvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class RssNewsUpdatesCheckerTest {

    /**
     * The main menu checks the feed and shows the indicator for news not yet read; a tap on it
     * marks them read, so the next check (an hour later) leaves it hidden.
     */
    @Test
    public void mainMenuShowsNewsUntilTapped() throws Exception {
        // the feed is read on the main thread, so a check is over once its request is in
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final GameHost host = new GameHost();
        try {
            final Screen screen = new Screen(host.start().toMainMenu());
            final View indicator = host.activity.findViewById(R.id.newsIndicator);
            assertTrue(host.runUntil(() -> indicator.getVisibility() == View.VISIBLE, 10000));
            screen.tap(indicator);
            assertEquals(View.GONE, indicator.getVisibility());

            // a check runs at most once an hour: back to the main menu through the settings
            ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
            screen.select(R.string.Settings);
            screen.menu(R.string.MenuName_Settings);
            screen.tap(R.id.menuButtonBack);
            assertTrue(host.runUntil(() -> host.server.requests.stream().filter("/feed/"::equals).count() == 2, 10000));
            assertEquals(View.GONE, indicator.getVisibility());
        } finally {
            host.stop();
        }
    }
}
