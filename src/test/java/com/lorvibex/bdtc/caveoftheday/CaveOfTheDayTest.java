/*
 * Tests the cave-of-the-day pack in two ways. The first test drives the whole app through
 * GameHost: it starts a listed cave, rates it through BDTC.caveRater, and checks the request
 * recorded by host.server. The second test skips the UI and runs FetchCavesTask twice on one
 * CaveOfTheDayProvider. The first run goes against a GameServerStandIn and the second against a
 * local HttpServer that answers with an error status. It then checks the provider's size both in
 * memory and when built again.
 */
package com.lorvibex.bdtc.caveoftheday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RatingBar;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.CaveOfTheDayProvider;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;
import com.lorvibex.bdtc.stubs.GameServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The cave-of-the-day list, its caves and their ratings against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CaveOfTheDayTest {

    /**
     * New Game, the intro, the sixth pack: the stand-in's caves are listed; the newest one plays from
     * the Base64 record the server sent; rating it in the game's dialog sends it and thanks.
     */
    @Test
    @Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
    public void caveOfTheDayPlaysAndIsRated() throws Exception {
        // Built before start, so host.stop in the finally also runs when start or the walk to the
        // main menu fails.
        final GameHost host = new GameHost();
        try {
            final Screen screen = new Screen(host.start().toMainMenu());
            final BDTC activity = host.activity;
            screen.newGame();
            // Pack index 5 is the sixth pack; its list must hold three caves.
            assertEquals(3, screen.pack(5).getAdapter().getCount());
            screen.startCave(false);

            // the miner steps out of the start
            assertTrue(host.runUntil(() -> {
                host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
                return screen.keepScreenOn();
            }, 30000));

            // Id of the list's first cave, which the rating request and isCaveRated are checked
            // against.
            final long caveId = BDTC.caveOfTheDayPack.getCaveId(0);
            BDTC.caveRater.showRateCaveDialog(caveId);
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            final RatingBar stars = (RatingBar) dialog.findViewById(R.id.ratingBar);
            // Rating cannot be sent before a star count is picked.
            assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            // Four right presses on the RatingBar set four stars, which the request below carries
            // as rating=4.
            for (int i = 0; i < 4; i++) {
                stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final String thanks = activity.getString(R.string.ThankYouForRating);
            assertTrue(host.runUntil(() -> thanks.equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertTrue(host.server.requests.contains("/gamestats/api/rateBdtcCave?id=" + caveId + "&rating=4"));
            assertTrue(BDTC.caveRater.isCaveRated(caveId));
        } finally {
            host.stop();
        }
    }

    /** A list answer whose status is not "ok" leaves the list as it was, and it is still saved. */
    @Test
    public void errorAnswerKeepsTheOldList() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final GameServerStandIn server = new GameServerStandIn(context.getResources().openRawResource(R.raw.bdme2caves));
        // Port 0 lets the system pick a free port, read back below to build the second URL.
        final HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with a JSON body whose status is not ok.
        failing.createContext("/", exchange -> {
            final byte[] body = "{\"status\":\"error\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Runs each AsyncTask's background work at once on this thread; its result is still posted
        // to the main looper, which idle() then drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final CaveOfTheDayProvider provider = new CaveOfTheDayProvider(context);
        try {
            AppConfig.caveServerUrl = server.url();
            new FetchCavesTask(context, provider).execute();
            shadowOf(Looper.getMainLooper()).idle();
            // AppConfig.caveServerUrl is a static field, so the second fetch goes to the failing
            // server.
            AppConfig.caveServerUrl = "http://127.0.0.1:" + failing.getAddress().getPort();
            new FetchCavesTask(context, provider).execute();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            failing.stop(0);
            server.stop();
        }
        // The three caves from the first fetch remain after the error answer.
        assertEquals(3, provider.getSize());
        // A new provider on the same context also reports three, so the kept list was stored and
        // not only held in memory.
        assertEquals(3, new CaveOfTheDayProvider(context).getSize());
    }
}
