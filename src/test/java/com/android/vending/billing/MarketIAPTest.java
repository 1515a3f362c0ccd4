package com.android.vending.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.ShadowGameSurface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class MarketIAPTest {

    /**
     * The pack menu asks BDTC to buy a pack it finds unpurchased; the store stand-in has answered
     * at start that billing is not supported. (As written, CavePack.isPurchased always says yes,
     * so the menu never asks; the request is made here as the menu makes it.)
     */
    @Test
    public void buyingAPackEndsInTheBillingUnavailableDialogAndUnlocksNothing() throws Exception {
        final GameHost host = new GameHost().start();
        try {
            final ItemSource pack = BDTC.cavePacks[2];
            final boolean[] unlocked = pack.getSelectionMask().clone();
            final List<ItemSource> purchased = new ArrayList<>();
            BDTC.instance.requestPurchase(pack, purchased::add);
            host.run(500);

            final AlertDialog dialog = (AlertDialog) shadowOf(host.activity).getDialogById(2);
            assertTrue(dialog.isShowing());
            final ShadowAlertDialog shown = shadowOf(dialog);
            assertEquals(host.activity.getString(R.string.iap_billing_unavailable_title), shown.getTitle().toString());
            assertEquals(host.activity.getString(R.string.iap_billing_unavailable_message), shown.getMessage().toString());

            // its second button opens the help page
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.run(200);
            final Intent page = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(host.activity.getString(R.string.iap_help_url), page.getDataString());

            host.run(2000);
            assertTrue(purchased.isEmpty());
            assertArrayEquals(unlocked, pack.getSelectionMask());
        } finally {
            host.stop();
        }
    }
}
