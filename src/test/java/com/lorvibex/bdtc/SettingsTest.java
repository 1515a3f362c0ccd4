/*
 * Checks that settings chosen in the settings menu survive an app restart, on an 800 by 480
 * landscape screen with ShadowGameSurface. openSettings opens the menu, Screen.choose picks a
 * segment on each row, and the test waits until the Options singleton reports each change. It then
 * stops the host, starts a new GameHost, and reads both the toggles, through segments, and Options
 * again. ITEMS gives the row order that both the label check and segments rely on.
 */
package com.lorvibex.bdtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.Options;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {

    /**
     * Rows in screen order; segments uses each position here as the toggle index, so the label
     * check against these must pass before the segment indices mean anything.
     */
    private static final int[] ITEMS = { R.string.ControlType, R.string.ControlOrientation, R.string.IxriliaPanel,
            R.string.Hints, R.string.Music, R.string.Sfx, R.string.Vibration, R.string.Zoom,
            R.string.SendAnonymousUsageStatistics };

    /**
     * Every setting changed through its toggle in the settings menu (the hand toggle follows the
     * control type) is kept when the app starts again, in the options and on the toggles.
     */
    @Test
    public void changedSettingsSurviveARestart() throws Exception {
        // Fetched once; the second half after the restart reads this same reference.
        final Options options = Options.getInstance();
        GameHost host = new GameHost().start();
        try {
            final Screen screen = openSettings(host);
            final List<String> labels = new ArrayList<>();
            for (int item : ITEMS) {
                labels.add(screen.string(item));
            }
            assertEquals(labels, screen.items());
            // the default: the virtual d-pad for the right hand
            assertArrayEquals(new int[] { 2, 1, 0, 1, 0, 0, 0, 0, 1 }, segments(screen));
            // Toggle 1 is the ControlOrientation row, kept to see it disabled under touch drag and
            // enabled again under virtual keys.
            final SegmentedTextToggleButton hand = screen.toggle(1);

            // Segment 0 of the control type is touch drag, which has no hand, so the orientation
            // toggle must turn disabled.
            screen.choose(R.string.ControlType, 0);
            screen.until("touch drag, no hand", () -> options.getControlType() == ControlType.TOUCH_DRAG && !hand.isEnabled());
            screen.choose(R.string.ControlType, 1);
            screen.until("virtual keys", () -> options.getControlType() == ControlType.VIRTUAL_KEYS_RIGHT_HANDED && hand.isEnabled());
            screen.choose(R.string.ControlOrientation, 0);
            screen.until("left hand", () -> options.getControlType() == ControlType.VIRTUAL_KEYS_LEFT_HANDED && !options.isRighty());
            screen.choose(R.string.Hints, 0);
            screen.until("no hints", () -> options.getHintsType() == Options.HINTS_NEVER);
            screen.choose(R.string.Music, 1);
            screen.until("no music", () -> !options.isMusicEnabled());
            screen.choose(R.string.Sfx, 1);
            screen.until("no sound effects", () -> !options.isSfxEnabled());
            screen.choose(R.string.Vibration, 1);
            screen.until("no vibration", () -> !options.isVibraEnabled());
            screen.choose(R.string.Zoom, 1);
            screen.until("no zoom", () -> !options.isZoomEnabled());
            // Here segment 0 is the enabled side, unlike Music, Sfx, Vibration and Zoom, where
            // segment 1 turns the setting off.
            screen.choose(R.string.SendAnonymousUsageStatistics, 0);
            screen.until("usage statistics", options::isSendAnonymousUsageStatistics);
            screen.tap(R.id.menuButtonBack);
            screen.menu(R.string.MenuName_MainMenu);
        } finally {
            host.stop();
        }

        // A second GameHost is a fresh start of the app; host is reassigned so the finally below
        // stops this one.
        host = new GameHost().start();
        try {
            final Screen screen = openSettings(host);
            // Traced from the choices above: control type 1, orientation 0, panel 0, hints 0, then
            // 1 for music, sfx, vibration and zoom, and 0 for statistics.
            assertArrayEquals(new int[] { 1, 0, 0, 0, 1, 1, 1, 1, 0 }, segments(screen));
            assertTrue(screen.toggle(1).isEnabled());
            assertEquals(ControlType.VIRTUAL_KEYS_LEFT_HANDED, options.getControlType());
            assertFalse(options.isRighty());
            assertEquals(Options.HINTS_NEVER, options.getHintsType());
            assertFalse(options.isMusicEnabled() || options.isSfxEnabled() || options.isVibraEnabled() || options.isZoomEnabled());
            assertTrue(options.isSendAnonymousUsageStatistics());
        } finally {
            host.stop();
        }
    }

    private static Screen openSettings(GameHost host) {
        final Screen screen = new Screen(host.toMainMenu());
        screen.select(R.string.Settings);
        screen.menu(R.string.MenuName_Settings);
        return screen;
    }

    /** The checked segment of each toggle; the controller panel item has none (0). */
    private static int[] segments(Screen screen) {
        final int[] checked = new int[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++) {
            // The IxriliaPanel row has no toggle, so its slot is fixed at 0 without calling
            // toggle, matching index 2 of both expected arrays.
            checked[i] = ITEMS[i] == R.string.IxriliaPanel ? 0 : screen.toggle(i).getSelectedIndex();
        }
        return checked;
    }
}
