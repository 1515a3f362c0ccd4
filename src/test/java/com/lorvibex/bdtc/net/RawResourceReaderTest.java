/*
 * Checks, under Robolectric, that each cave pack's raw resource yields as many cave records as
 * listed for it, and that each record's length matches the size its own header gives.
 */
package com.lorvibex.bdtc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.lorvibex.bdtc.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RawResourceReaderTest {

    /** Each pack's raw file holds as many cave records as the pack declares (levels+bonus+secret). */
    @Test
    public void everyPackFileYieldsItsCaves() throws IOException {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each row pairs a raw resource id with its cave count; the inner loop asks for records 0
        // to count-1 by index.
        final int[][] packs = { { R.raw.bdme2caves, 31 }, { R.raw.bdme1caves, 17 },
                { R.raw.bdckitcaves, 15 }, { R.raw.bdvol2caves, 20 }, { R.raw.bdvol1caves, 20 } };
        for (int[] pack : packs) {
            for (int i = 0; i < pack[1]; i++) {
                final byte[] cave = RawResourceReader.readRawResource(res, pack[0], i);
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(cave));
                // The header bytes are read signed, so a value above 127 comes out negative and
                // fails the check below.
                final int version = in.readByte(), width = in.readByte(), height = in.readByte();
                // For a 40 x 22 cave, the length check that follows expects 3 + 4 * 880 + 58 =
                // 3581 bytes.
                assertTrue(version >= 5 && width >= 3 && width <= 40 && height >= 3 && height <= 40);
                // v5 record: header, a 32-bit word per tile, then 58 bytes of cave parameters.
                assertEquals(3 + 4 * width * height + 58, cave.length);
            }
        }
    }
}
