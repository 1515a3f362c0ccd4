package com.lorvibex.bdtc;

import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.ShadowGameSurface;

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
            host.toMainMenu();
        } finally {
            host.stop();
        }
    }
}
