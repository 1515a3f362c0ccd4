package com.lorvibex.bdtc.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.net.HttpFetcher;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AnonymousUsageStatisticsTest {

    /**
     * With the setting off, menu selections send nothing; switched on in the settings, the next
     * selection sends the statistics. (The statistics read the wall clock from Robolectric's clock,
     * so the first submit, due ten minutes after they are created, is reached without waiting.)
     */
    @Test
    @Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "com.lorvibex.bdtc.stats")
    public void sentOnlyWhenTheSettingIsOn() throws Exception {
        final GameHost host = new GameHost();
        try {
            final Screen screen = new Screen(host.start().toMainMenu());
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
            screen.select(R.string.Settings);
            screen.menu(R.string.MenuName_Settings);

            screen.choose(R.string.SendAnonymousUsageStatistics, 0);
            assertTrue(host.runUntil(() -> Options.getInstance().isSendAnonymousUsageStatistics(), 10000));
            host.run(500);
            assertFalse(host.server.requests.stream().anyMatch(r -> r.startsWith("/gamestats/submit")));

            screen.tap(R.id.menuButtonBack);
            assertTrue(host.runUntil(() -> host.server.requests.stream().anyMatch(r -> r.startsWith("/gamestats/submit?gameId=BDME2&")), 10000));
        } finally {
            host.stop();
        }
    }

    /** The first submit gets a client id, which is saved with the statistics and sent with the next. */
    @Test
    public void submitStoresIssuedClientIdAndSendsItNextTime() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // the statistics file lives on the external storage only, which the host mounts
        final GameHost host = new GameHost();
        BDTC.httpFetcher = new HttpFetcher();
        BDTC.packageName = context.getPackageName();
        try {
            final AnonymousUsageStatistics first = AnonymousUsageStatistics.load(context);
            first.run();
            assertTrue(AnonymousUsageStatistics.save(context, first));
            AnonymousUsageStatistics.load(context).run();
        } finally {
            host.stop();
        }
        assertEquals(2, host.server.requests.size());
        assertFalse(host.server.requests.get(0).contains("clientId="));
        assertTrue(host.server.requests.get(1).matches("/gamestats/submit\\?gameId=BDME2&clientId=[0-9a-f-]{36}&.*numLaunched=2&.*"));
    }
}
