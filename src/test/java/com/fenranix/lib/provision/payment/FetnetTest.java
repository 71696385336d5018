/*
 * Tests the FETnet payment channel. Before every test the SDK is started on that channel. Each
 * test then logs an account in, opens PaymentAct and waits for the ican_whitebg_btn button. It
 * then drives the purchase answer and checks which notification fires, that the activity finishes
 * and what HfPlatform logged.
 */
package com.fenranix.lib.provision.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.fenranix.lib.provision.PaymentAct;
import com.hiiir.friday.platform.HfPlatform;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FetnetTest extends PaymentHands {

    /** The game starts the SDK on the FETnet channel. */
    @Before
    public void startOnFetnet() {
        // Runs before each test, so the channel is set by GameProxy.onCreate before any PaymentAct
        // opens; null is passed where Start passes the product id list.
        OnCreateExtra extra = new OnCreateExtra();
        extra.setPaymentChannel(OnCreateExtra.PaymentProvider.PROVIDER_FETNET);
        GameProxy.onCreate(activity, "1001", "local-game-key", "local-billing-key", null, extra);
    }

    private PaymentAct openFetnet(String account) {
        PaymentAct act = openPaymentAct(account, "s1");
        // waitFor polls until the button shows; returning earlier would leave tap with nothing to
        // find.
        waitFor("the FETnet button", () -> find("ican_whitebg_btn") != null);
        return act;
    }

    /** Job 18: the server's product info, the FETnet button, its unpaid answer closing PaymentAct. */
    @Test
    public void fetnetPaymentTakesTheServersProductAndClosesOnItsAnswer() throws Exception {
        login("fet_cancel");
        PaymentAct act = openFetnet("fet_cancel");
        // No Google Play button is offered on this channel.
        assertNull(find("googleplay_btn"));
        assertNull("loading ended", dialogMessage());
        tap("ican_whitebg_btn");
        assertNotNull(firedInfo("afterCancelPurchase"));
        assertNull(firedInfo("afterPurchase"));
        assertTrue(act.isFinishing());
        // The first HfPlatform line holds the purchase request; custId joins account and server id
        // with '|', here fet_cancel|s1.
        String buy = ShadowLog.getLogsForTag("HfPlatform").get(0).msg;
        assertTrue(buy, buy.contains("productId=gem_60, productName=60 鑽石, productPrice=30.0, custId=fet_cancel|s1"));
    }

    /** Paid answers afterPurchase, -10001 afterFailedPurchase; a product unknown to the server is refused. */
    @Test
    public void fetnetResultsAndUnknownProduct() throws Exception {
        login("fet_results");
        // With this switch on, the next tap is answered as paid, so afterPurchase fires.
        HfPlatform.setPayForTesting(true);
        PaymentAct act = openFetnet("fet_results");
        tap("ican_whitebg_btn");
        assertNotNull(firedInfo("afterPurchase"));
        assertTrue(act.isFinishing());

        act = openFetnet("fet_results");
        // Result code -10001 is delivered straight to the activity without a tap, and it must lead
        // to afterFailedPurchase.
        act.onActivityResult(HfPlatform.REQUEST_CODE, -10001, null);
        settle();
        assertNotNull(firedInfo("afterFailedPurchase"));
        assertTrue(act.isFinishing());

        // The SDK context is pointed back at the host activity before openPayment is called
        // directly, with a product the server does not know.
        BaseMethod.setContext(activity);
        GameProxy.openPayment("fet_results", null, "gem_none", "s1", null);
        waitFor("the refusal", () -> "無法取得商品資訊".equals(dialogMessage()));
    }
}
