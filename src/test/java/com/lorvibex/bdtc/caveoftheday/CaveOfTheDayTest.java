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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.CaveOfTheDayProvider;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.host.GameHost;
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
        final GameHost host = new GameHost();
        try {
            host.start().toMainMenu();
            final BDTC activity = host.activity;
            choose(host, 0, View.NO_ID); // New Game
            assertTrue(host.runUntil(() -> activity.findViewById(R.id.textPage).getVisibility() == View.VISIBLE, 10000));
            activity.findViewById(R.id.textButtonForward).performClick();
            choose(host, 5, R.string.MenuName_CavePack);
            final GridView caves = awaitMenu(host, R.string.MenuName_CaveSelection);
            assertEquals(3, caves.getAdapter().getCount());
            choose(host, 0, R.string.MenuName_CaveSelection);
            awaitMenu(host, R.string.MenuName_GameModeDifficulty);
            activity.findViewById(R.id.menuButtonForward).performClick();

            // the miner steps out of the start: play has begun
            assertTrue(host.runUntil(() -> {
                host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
                return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            }, 30000));

            final long caveId = BDTC.caveOfTheDayPack.getCaveId(0);
            BDTC.caveRater.showRateCaveDialog(caveId);
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            final RatingBar stars = (RatingBar) dialog.findViewById(R.id.ratingBar);
            assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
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

    /** Waits for the menu with this caption and returns its grid. */
    private static GridView awaitMenu(GameHost host, int caption) {
        final String text = host.activity.getString(caption);
        final TextView captionView = (TextView) host.activity.findViewById(R.id.menuCaption);
        assertTrue(text, host.runUntil(() -> text.contentEquals(captionView.getText()), 10000));
        return (GridView) host.activity.findViewById(R.id.menuContainer);
    }

    /** Taps the item at this position of the menu with this caption (the main menu for NO_ID). */
    private static void choose(GameHost host, int position, int caption) {
        final GridView grid = awaitMenu(host, caption == View.NO_ID ? R.string.MenuName_MainMenu : caption);
        final View item = grid.getAdapter().getView(position, null, grid);
        (item instanceof ViewGroup ? ((ViewGroup) item).getChildAt(0) : item).performClick();
    }

    /** A list answer whose status is not "ok" leaves the list as it was, and it is still saved. */
    @Test
    public void errorAnswerKeepsTheOldList() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final GameServerStandIn server = new GameServerStandIn(context.getResources().openRawResource(R.raw.bdme2caves));
        final HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            final byte[] body = "{\"status\":\"error\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final CaveOfTheDayProvider provider = new CaveOfTheDayProvider(context);
        try {
            AppConfig.caveServerUrl = server.url();
            new FetchCavesTask(context, provider).execute();
            shadowOf(Looper.getMainLooper()).idle();
            AppConfig.caveServerUrl = "http://127.0.0.1:" + failing.getAddress().getPort();
            new FetchCavesTask(context, provider).execute();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            failing.stop(0);
            server.stop();
        }
        assertEquals(3, provider.getSize());
        assertEquals(3, new CaveOfTheDayProvider(context).getSize());
    }
}
