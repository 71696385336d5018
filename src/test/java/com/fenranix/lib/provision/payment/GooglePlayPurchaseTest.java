/*
 * Tests the Google Play purchase path end to end. installGooglePlay and login prepare device and
 * account, and openGooglePlay waits until billing is initialized. BillingHelper's switches decide
 * whether the purchase is paid and how many consumes fail. Each test then checks the notification
 * fired, the charge records the server kept, the receipts left in AccountStore and the payment
 * steps reported. Each test uses its own account name, so server records never mix.
 */
package com.fenranix.lib.provision.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.util.Base64;
import billing.BillingHelper;
import billing.Purchase;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.PaymentAct;
import com.fenranix.lib.provision.ProvisionApi;

import org.json.JSONObject;
import org.junit.Test;

public class GooglePlayPurchaseTest extends PaymentHands {

    /** Job 18: a paid purchase is consumed, verified, credited once, and PaymentAct closes. */
    @Test
    public void paidPurchaseIsVerifiedCreditedOnceAndClosesPaymentAct() throws Exception {
        installGooglePlay();
        login("gp_paid");
        PaymentAct act = openGooglePlay("gp_paid");
        // Switched on after the button is ready and before the tap, so this purchase is answered
        // as paid.
        BillingHelper.setPayForTesting(true);
        tap("googleplay_btn");
        awaitNotification("afterPurchase");
        assertEquals("儲值成功", new JSONObject(firedInfo("api_sdkpayment_verify")).getString("message"));
        // Exactly one record shows the purchase was credited once; its sid is s1, the server id
        // openGooglePlay passed.
        assertEquals(1, server.chargeRecords("gp_paid").size());
        assertEquals("s1", server.chargeRecords("gp_paid").get(0).sid);
        // An empty store means the receipt was dropped once verified.
        assertTrue(AccountStore.getInstance(activity).getPurchases().isEmpty());
        assertTrue(act.isFinishing());
        // Step reports can arrive after the notification, so the test waits for one starting "7 "
        // before checking that step 2 names the product and success.
        waitFor("step 7", () -> steps("gp_paid").stream().anyMatch(s -> s.startsWith("7 ")));
        assertTrue(steps("gp_paid").toString(), steps("gp_paid").contains("2 payFor:gem_60 ; status:success"));

        // The server's own query must agree: one record, for gem_60.
        JSONObject records = call(cb -> ProvisionApi.queryChargeRecords("gp_paid", cb));
        assertEquals(1, records.getJSONArray("data").length());
        assertEquals("gem_60", records.getJSONArray("data").getJSONObject(0).getString("product_id"));
    }

    /** Unpaid (the player cancels): nothing credited, afterCancelPurchase, PaymentAct closes. */
    @Test
    public void unpaidPurchaseCreditsNothing() throws Exception {
        installGooglePlay();
        login("gp_unpaid");
        PaymentAct act = openGooglePlay("gp_unpaid");
        // Without setPayForTesting the tap is answered as unpaid.
        tap("googleplay_btn");
        awaitNotification("afterCancelPurchase");
        // settle runs any late callbacks so a stray afterPurchase or charge would be caught.
        settle();
        assertNull(firedInfo("afterPurchase"));
        assertTrue(server.chargeRecords("gp_unpaid").isEmpty());
        assertTrue(act.isFinishing());
    }

    /** Without Google Play on the device PaymentAct starts no billing and the button refuses. */
    @Test
    public void withoutGooglePlayTheButtonRefuses() throws Exception {
        // installGooglePlay is not called, so getInAppBilling stays null.
        login("gp_absent");
        openPaymentAct("gp_absent", "s1");
        // The other button shows the list has loaded before billing is checked.
        waitFor("the payment list", () -> find("ican_whitebg_btn") != null);
        assertNull(BaseMethod.getInAppBilling());
        tap("googleplay_btn");
        assertEquals("Google Billing 初始異常，請檢查軟硬體環境是否支援或選擇其他付費方式。", dialogMessage());
        assertTrue(server.chargeRecords("gp_absent").isEmpty());
    }

    /** A failed consume is tried again; the third attempt succeeding credits the purchase. */
    @Test
    public void failedConsumeIsRetriedUntilTheThirdAttempt() throws Exception {
        installGooglePlay();
        login("gp_retry");
        openGooglePlay("gp_retry");
        BillingHelper.setPayForTesting(true);
        // The first two consumes fail and the third succeeds, so the credit still comes from this
        // one tap.
        BillingHelper.failNextConsumes(2);
        tap("googleplay_btn");
        awaitNotification("afterPurchase");
        assertEquals(1, server.chargeRecords("gp_retry").size());
    }

    /**
     * Three failed consumes: the message, afterFailedPurchase and PaymentAct closing; the purchase
     * stays owned, and the next setup consumes and verifies it for the payload's account and server.
     */
    @Test
    public void threeFailedConsumesAreRetriedAtTheNextSetup() throws Exception {
        installGooglePlay();
        login("gp_fail3");
        PaymentAct act = openGooglePlay("gp_fail3");
        BillingHelper.setPayForTesting(true);
        // Three failures use up the attempts and leave the purchase owned and uncredited.
        BillingHelper.failNextConsumes(3);
        tap("googleplay_btn");
        waitFor("the third failure", () -> "付款成功，驗證失敗，交易將於下次登入或儲值時自動重試".equals(dialogMessage()));
        // Each failed consume is reported as a step starting "5 ", three in all.
        waitFor("three consume reports", () -> steps("gp_fail3").stream().filter(s -> s.startsWith("5 ")).count() == 3);
        assertTrue(server.chargeRecords("gp_fail3").isEmpty());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(firedInfo("afterFailedPurchase"));
        assertTrue(act.isFinishing());

        // Switched off, so the second opening buys nothing new; any credit must come from the
        // purchase still owned.
        BillingHelper.setPayForTesting(false);
        openPaymentAct("gp_fail3", "s2");
        awaitNotification("afterPurchase");
        assertEquals(1, server.chargeRecords("gp_fail3").size());
        // The credit goes to s1 from the purchase's payload, not to s2, which this PaymentAct was
        // opened with.
        assertEquals("s1", server.chargeRecords("gp_fail3").get(0).sid);
    }

    /** Verify answers: the receipt is kept until verified; one order is credited once; forged data refused. */
    @Test
    public void verifyCreditsAnOrderOnceAndKeepsTheReceiptUntilVerified() throws Exception {
        login("gp_verify");
        // The Base64 payload names the same account, server s3 and product gem_300 that the verify
        // calls below pass.
        Purchase purchase = BillingHelper.addOwnedPurchaseForTesting(activity.getPackageName(), "gem_300",
                Base64.encodeToString("gp_verify|null|s3|gem_300|x".getBytes(), Base64.NO_WRAP));
        JSONObject first = call(cb -> ProvisionApi.verifyPurchaseWithCallback("gp_verify", null, "s3", purchase.getOriginalJson(), purchase.getSignature(), "gem_300", cb));
        // Status "0" is success, and no receipt is left stored afterwards.
        assertEquals("0", first.getString("status"));
        assertTrue(AccountStore.getInstance(activity).getPurchases().isEmpty());

        JSONObject again = call(cb -> ProvisionApi.verifyPurchaseWithCallback("gp_verify", null, "s3", purchase.getOriginalJson(), purchase.getSignature(), "gem_300", cb));
        // Verifying the same order again is answered as already credited, and the receipt with its
        // purchase data is then in AccountStore.
        assertEquals("此訂單已入帳", again.getString("message"));
        assertEquals(purchase.getOriginalJson(), AccountStore.getInstance(activity).getPurchases().get(0).get("purchase_data"));

        // With the order id altered, the data no longer matches its signature; verify must answer
        // "1" and the count stays at one record.
        String forged = purchase.getOriginalJson().replace("GPA.0000", "GPA.9999");
        assertEquals("1", call(cb -> ProvisionApi.verifyPurchaseWithCallback("gp_verify", null, "s3", forged, purchase.getSignature(), "gem_300", cb)).getString("status"));
        assertEquals(1, server.chargeRecords("gp_verify").size());
    }
}
