/*
 * Feeds LayoutXmlParser a short XML page and checks the views it adds to a RelativeLayout: the
 * text built from mixed-case tags, an @string/ name and inner markup, and the RIGHT_OF and BELOW
 * rules that place each later text.
 */
package com.lorvibex.bdtc.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.layout.LayoutXmlParser;
import com.lorvibex.bdtc.view.TileView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutXmlParserTest {

    /**
     * Tags in any case, @string/ names and inner markup in a text; a text after a tile goes beside
     * it, under the last text, and a text after a text goes under that one.
     */
    @Test
    public void tagsStringsAndPlacement() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        BDTC.layoutInflater = LayoutInflater.from(context);
        // The callback does nothing; the loop below drives loading by calling loadNext until
        // isLoaded, so the tile frame read at the end is ready.
        final BitmapCache bitmaps = new BitmapCache(context.getResources(), () -> { });
        bitmaps.setScreenSize(800, 480);
        while (!bitmaps.isLoaded()) {
            bitmaps.loadNext();
        }
        final RelativeLayout layout = new RelativeLayout(context);
        // A fixed width of 800 and a wrapping height, as on the 800 x 480 screen set above.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(800, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Tags come as Text, TILE and text; @string/Help must come out as the word Help, with the
        // B tags dropped.
        new LayoutXmlParser(layout, bitmaps, 0).parse(new ByteArrayInputStream((
                "<xml><Text>See <B>@string/Help for</B> more</Text>"
                + "<TILE id=\"diamond\"/><text>Beside the tile</text><text>Below</text></xml>").getBytes(StandardCharsets.UTF_8)));

        // Four children in document order: the first text, the tile, then the two later texts.
        assertEquals(4, layout.getChildCount());
        final TextView first = (TextView) layout.getChildAt(0);
        assertEquals("See Help for more", first.getText().toString());
        final TileView tile = (TileView) layout.getChildAt(1);
        final TextView beside = (TextView) layout.getChildAt(2);
        assertEquals("Beside the tile", beside.getText().toString());
        // getRules is indexed by verb and holds the anchor view's id, or 0 where no rule is set.
        final int[] rules = ((RelativeLayout.LayoutParams) beside.getLayoutParams()).getRules();
        assertEquals(tile.getId(), rules[RelativeLayout.RIGHT_OF]);
        assertEquals(first.getId(), rules[RelativeLayout.BELOW]);
        // A text beside a tile is at least the tile frame's height plus 15 tall.
        assertTrue(beside.getMinimumHeight() >= bitmaps.getTileFrame().getHeight() + 15);
        final RelativeLayout.LayoutParams below = (RelativeLayout.LayoutParams) layout.getChildAt(3).getLayoutParams();
        assertEquals(beside.getId(), below.getRules()[RelativeLayout.BELOW]);
        // 0 here means no RIGHT_OF rule, so the text after a text is not placed beside the tile.
        assertEquals(0, below.getRules()[RelativeLayout.RIGHT_OF]);
    }
}
