package com.lorvibex.bdtc.host;

import android.view.KeyEvent;

import com.ixrilia.zc.BluetoothControllerStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game in its host here (see README): not part of the test command, run with
 * -Dtest=StartApp. The steps come from -Dsteps, comma separated:
 *   wait:MS       let MS milliseconds of game time pass
 *   key:NAME      press and release KEYCODE_NAME, e.g. key:DPAD_RIGHT
 *   tap:X:Y       tap the screen at X,Y
 *   shot:NAME     write the whole screen to target/screenshots/NAME.png
 *   pair          pair the Bluetooth controller stand-in, so a controller search lists it
 *   button:N      the stand-in presses and releases its button N: 0 up, 1 down, 2 left, 3 right,
 *                 4 fire
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        final GameHost host = new GameHost().start();
        BluetoothControllerStandIn standIn = null;
        try {
            for (String step : System.getProperty("steps", "wait:15000,shot:start").split(",")) {
                final String[] part = step.trim().split(":");
                switch (part[0]) {
                    case "wait":
                        host.run(Long.parseLong(part[1]));
                        break;
                    case "key":
                        host.key(KeyEvent.keyCodeFromString("KEYCODE_" + part[1]));
                        break;
                    case "tap":
                        host.tap(Integer.parseInt(part[1]), Integer.parseInt(part[2]));
                        break;
                    case "shot":
                        host.screenshot(new File("target/screenshots/" + part[1] + ".png"));
                        break;
                    case "pair":
                        standIn = GameHost.pairStandIn("00:11:22:33:44:00");
                        break;
                    case "button":
                        standIn.press(Integer.parseInt(part[1]));
                        host.run(100);
                        standIn.release(Integer.parseInt(part[1]));
                        host.run(100);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown step: " + step);
                }
            }
        } finally {
            host.stop();
        }
    }
}
