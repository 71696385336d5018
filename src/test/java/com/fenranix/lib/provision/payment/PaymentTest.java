/*
 * Tests the payment panel and the payment API. A logged-in account sees the server's payment list
 * and opens a payment link in a WebPageView. A logged-out player is refused, and a guest is asked
 * to bind. Payment steps reach the server only while its payment function is on, and
 * ProvisionApi's status and product queries follow the server's state. Tests that switch the
 * function off restore it in a finally block, so later tests find it on.
 */
package com.fenranix.lib.provision.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.BindingAct;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.PaymentAct;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.login.PaymentView;
import com.fenranix.lib.provision.login.WebPageView;

import org.json.JSONObject;
import org.junit.Test;

import server.ProvisionServer;

public class PaymentTest extends PaymentHands {

    /** Job 18: a logged-in account opens the payment panel and a link of the server's list. */
    @Test
    public void loggedInAccountSeesTheServersPaymentListAndOpensALink() throws Exception {
        // Logs in through the login panel's taps and typed fields instead of the login helper,
        // then closes the panel before opening payment.
        server.createAccount("pay_list", "secret1");
        GameProxy.openLogin();
        settle();
        tap("ican_loginbtn");
        type(0, "pay_list");
        type(1, "secret1");
        tap("login_btn");
        awaitNotification("afterLoginAccount");
        GameProxy.close();
        settle();

        GameProxy.openPayment("pay_list", null, "gem_60", "s1", "ex1");
        waitFor("the payment list", () -> find("ican_whitebg_btn") != null);
        assertTrue(topPanel() instanceof PaymentView);
        assertNotNull(find("googleplay_btn"));
        assertNull("loading ended", dialogMessage());

        tap("ican_whitebg_btn");
        assertTrue(topPanel() instanceof WebPageView);
        // The WebView sits somewhere below the WebPageView, so findWebView searches its tree.
        String link = shadowOf(findWebView(topPanel())).getLastLoadedUrl();
        // The link points at the server's mobile pay page and carries account, product and
        // channel=mycard in its query.
        assertTrue(link, link.startsWith(server.baseUrl() + "payment/mobile/Pay/?"));
        assertTrue(link, link.contains("account=pay_list") && link.contains("product_id=gem_60") && link.contains("channel=mycard"));
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree holds none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Logged out: refused and PaymentAct closes. A guest: the bind prompt, then binding or closing. */
    @Test
    public void paymentIsRefusedLoggedOutAndAGuestIsAskedToBind() throws Exception {
        // No login has happened, so the panel is refused.
        PaymentAct act = openPaymentAct("nobody", "s1");
        assertEquals("請先登入", dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(firedInfo("closeActivity"));
        assertTrue(act.isFinishing());

        // The SDK context is pointed back at the host activity after PaymentAct finished, before
        // the guest logs in.
        BaseMethod.setContext(activity);
        loginAsGuest();
        GameProxy.close();
        settle();
        // getAccount gives the guest account that loginAsGuest set.
        GameProxy.openPayment(ProductCatalog.getAccount(), null, "gem_60", "s1", null);
        assertEquals("請先進行帳號綁定", dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(BindingAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Opened again; cancelling the prompt this time fires afterCancelMemberCenterBindAccount
        // and leaves no panel.
        GameProxy.openPayment(ProductCatalog.getAccount(), null, "gem_60", "s1", null);
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(firedInfo("afterCancelMemberCenterBindAccount"));
        assertNull(topPanel());
    }

    /** Job 20: payment steps go to the server only while its payment function is on. */
    @Test
    public void paymentStepsAreReportedOnlyWhileThePaymentFunctionIsOn() throws Exception {
        installGooglePlay();
        login("pay_steps_off");
        // try/finally turns the function back on even when an assertion fails.
        server.setFunctionEnabled(ProvisionServer.FUNCTION_PAYMENT, false);
        try {
            openGooglePlay("pay_steps_off");
            billing.BillingHelper.setPayForTesting(true);
            tap("googleplay_btn");
            awaitNotification("afterPurchase");
            // The purchase is still credited; only the step reports stop.
            assertEquals(1, call(cb -> ProvisionApi.queryChargeRecords("pay_steps_off", cb)).getJSONArray("data").length());
            assertTrue(steps("pay_steps_off").toString(), steps("pay_steps_off").isEmpty());
        } finally {
            server.setFunctionEnabled(ProvisionServer.FUNCTION_PAYMENT, true);
        }
    }

    /** Job 20: payment function status and the product lists through their ProvisionApi calls. */
    @Test
    public void functionStatusAndProductListsComeFromTheServer() throws Exception {
        login("pay_api");
        // Status "0" while the function is on, "1" once it is off.
        assertEquals("0", call(cb -> ProvisionApi.queryPaymentFuncStatus(cb)).getString("status"));
        server.setFunctionEnabled(ProvisionServer.FUNCTION_PAYMENT, false);
        try {
            assertEquals("1", call(cb -> ProvisionApi.queryPaymentFuncStatus(cb)).getString("status"));
        } finally {
            server.setFunctionEnabled(ProvisionServer.FUNCTION_PAYMENT, true);
        }

        JSONObject one = call(cb -> ProvisionApi.queryProductList("pay_api", "gem_300", cb));
        assertEquals(1, one.getJSONArray("data").length());
        assertEquals("gem_300", one.getJSONArray("data").getJSONObject(0).getString("product_id"));
        // queryAllProducts returns one entry per product id the server knows.
        assertEquals(server.productIds().size(), call(cb -> ProvisionApi.queryAllProducts("pay_api", cb)).getJSONArray("data").length());
        // An unknown product id is answered with status "1".
        assertEquals("1", call(cb -> ProvisionApi.queryProductList("pay_api", "no_such", cb)).getString("status"));
    }
}
