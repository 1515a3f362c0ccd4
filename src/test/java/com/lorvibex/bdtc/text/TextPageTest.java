package com.lorvibex.bdtc.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.controller.GameController;
import com.lorvibex.bdtc.controller.SubState;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;
import com.lorvibex.bdtc.sound.RecordingSoundPool;
import com.lorvibex.bdtc.view.GameView;
import com.lorvibex.bdtc.view.ImageView;
import com.lorvibex.bdtc.view.TileView;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class, RecordingSoundPool.class}, qualifiers = "w800dp-h480dp-land-mdpi")
public class TextPageTest {

    @Test
    public void helpShowsItsTextTilesAndImagesAndBackReturnsToTheMenu() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            screen.select(R.string.Help);
            assertPage(host, R.string.Help, R.raw.help_lorvibex, true, false);

            screen.tap(R.id.textButtonBack);
            screen.menu(R.string.MenuName_MainMenu);
            assertEquals(View.GONE, host.activity.findViewById(R.id.textPage).getVisibility());
        } finally {
            host.stop();
        }
    }

    /**
     * The first cave of the kit pack in Zen mode, played to its exit: the next cave is not
     * unlocked yet, so the notice follows.
     */
    @Test
    public void newGameShowsTheIntroStoryAndZenOnALockedCaveShowsTheNotice() throws Exception {
        RecordingSoundPool.pools.clear();
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            screen.newGame();
            assertPage(host, R.string.IntroStoryCaption, R.raw.intro_story, true, true);

            screen.pack(2);
            screen.startCave(true);
            // two diamonds up the left, two more down the middle, then right to the exit
            final int r = KeyEvent.KEYCODE_DPAD_RIGHT, u = KeyEvent.KEYCODE_DPAD_UP, d = KeyEvent.KEYCODE_DPAD_DOWN;
            for (int key : new int[] { r, r, u, u, u, r, r, r, d, d, d, r, r, r, r }) {
                step(host, key);
            }
            assertPage(host, R.string.ZenNeedsUnlocksCaption, R.raw.zen_needs_unlocks, false, true);

            screen.tap(R.id.textButtonForward);
            screen.menu(R.string.MenuName_MainMenu);
            assertEquals(View.GONE, host.activity.findViewById(R.id.textPage).getVisibility());
        } finally {
            host.stop();
        }
    }

    /**
     * Playing a whole pack to its end takes too long here, so the test starts a cave of the kit
     * pack and then takes the controller's own path to the outro, as Logic does once the pack's
     * last cave is done.
     */
    @Test
    public void thePacksOutroShowsWithFireworks() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            screen.newGame();
            screen.pack(2);
            screen.startCave(false);
            final View fireworks = host.activity.findViewById(R.id.fireworks);
            assertEquals(View.GONE, fireworks.getVisibility());

            ((GameController) ((GameView) host.activity.findViewById(R.id.game)).getController()).setSubState(SubState.OUTRO_STORY);
            assertPage(host, R.string.BDCKitOutroStoryCaption, R.raw.bdckit_outro_story, false, true);
            assertTrue(host.runUntil(() -> fireworks.getVisibility() == View.VISIBLE, 10000));

            screen.tap(R.id.textButtonForward);
            assertTrue(host.runUntil(() -> fireworks.getVisibility() == View.GONE
                    && host.activity.findViewById(R.id.textPage).getVisibility() == View.GONE, 10000));
        } finally {
            host.stop();
        }
    }

    /**
     * One short key press in play; waits until the move is heard, then three more scans of the
     * cave (one every four frames), after which Rockford no longer counts as moving, so the next
     * press is kept until the next scan, as the first one was.
     */
    private static void step(GameHost host, int keyCode) {
        final int before = RecordingSoundPool.played();
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        assertTrue("no move on key " + keyCode, host.runUntil(() -> RecordingSoundPool.played() > before, 60000));
        final int frames = host.surface.frames;
        assertTrue(host.runUntil(() -> host.surface.frames >= frames + 12, 60000));
    }

    /**
     * Waits for the text page with this caption, and checks that it holds, in order, a text view
     * for each text of the raw page, a tile view for each tile and an image view for each image,
     * in place of the menu, with the back and forward buttons as given.
     */
    private static void assertPage(GameHost host, int captionId, int pageId, boolean back, boolean forward) throws Exception {
        final List<String> expected = new ArrayList<>();
        final NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(host.activity.getResources().openRawResource(pageId)).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            if (node instanceof Element) {
                expected.add("text".equals(node.getNodeName()) ? "text: " + words(node.getTextContent()) : node.getNodeName());
            }
        }
        final View page = host.activity.findViewById(R.id.textPage);
        final TextView caption = (TextView) host.activity.findViewById(R.id.textCaption);
        final ViewGroup content = (ViewGroup) host.activity.findViewById(R.id.textContent);
        final String title = host.activity.getString(captionId);
        assertTrue("the page " + title + " did not show", host.runUntil(() -> page.getVisibility() == View.VISIBLE
                && title.contentEquals(caption.getText()) && content.getChildCount() == expected.size(), 60000));

        final List<String> shown = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            final View view = content.getChildAt(i);
            shown.add(view instanceof TileView ? "tile" : view instanceof ImageView ? "image"
                    : "text: " + words(((TextView) view).getText().toString()));
        }
        assertEquals(expected, shown);
        assertEquals(View.GONE, host.activity.findViewById(R.id.menuFrame).getVisibility());
        assertEquals(back ? View.VISIBLE : View.INVISIBLE, host.activity.findViewById(R.id.menuButtonBack).getVisibility());
        assertEquals(forward ? View.VISIBLE : View.INVISIBLE, host.activity.findViewById(R.id.menuButtonForward).getVisibility());
    }

    private static String words(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
