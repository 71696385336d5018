/*
 * Helpers the payment tests share. login creates an account on the server, logs it in and records
 * it in ProductCatalog. openPaymentAct launches PaymentAct through GameProxy and builds the
 * started activity. call turns a callback-based ProvisionApi request into a blocking JSON result,
 * and steps reads back the payment steps the server got for one account.
 */
package com.fenranix.lib.provision.payment;

import static org.robolectric.Shadows.shadowOf;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.SdkTestCase;
import com.fenranix.lib.billing.InAppBilling;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.PaymentAct;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the payment tests share: a logged-in account, PaymentAct. */
abstract class PaymentHands extends SdkTestCase {

    /** Logs the account in as LoginView2 does with the server's answer. */
    void login(String name) throws Exception {
        // Every account uses the password secret1.
        server.createAccount(name, "secret1");
        JSONObject answer = call(cb -> ProvisionApi.loginAccountWithCallback(name, "secret1", cb));
        // ProductCatalog takes the account name from the server's answer rather than the name
        // passed in, and the whole answer as login data.
        ProductCatalog.setLoginState(answer.getJSONObject("info").getString("account"),
                ProductCatalog.AccountType.ICAN_USER, answer.toString());
    }

    /** The game's GameProxy.openPaymentAct, then the activity it starts. */
    PaymentAct openPaymentAct(String account, String serverId) {
        // Product gem_60 and extra ex1 are fixed; PaymentAct is then built from the Intent this
        // call started, so the two lines must stay in this order.
        GameProxy.openPaymentAct(activity, account, null, "gem_60", serverId, "ex1");
        return Robolectric.buildActivity(PaymentAct.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** PaymentAct with the Google Play button ready to take a purchase. */
    PaymentAct openGooglePlay(String account) {
        PaymentAct act = openPaymentAct(account, "s1");
        // Both checks are needed: the button alone could show before billing finished setting up.
        waitFor("the Google Play button", () -> find("googleplay_btn") != null && InAppBilling.initialized);
        return act;
    }

    /** Calls the ProvisionApi call with a callback and answers the server's JSON. */
    static JSONObject call(Consumer<ApiCallBack> request) throws Exception {
        // A one-element array lets the anonymous callback store the answer; waitFor polls until it
        // is non-null, so a callback that never runs fails inside waitFor.
        final String[] answer = {null};
        request.accept(new ApiCallBack() {
            public void run() {
                answer[0] = getInfo().get("info");
            }
        });
        waitFor("the server's answer", () -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    /** The payment steps the server received from that account, as "step info". */
    static List<String> steps(String account) {
        // Other accounts' entries are dropped; each entry becomes step number, space, info, e.g.
        // "2 payFor:gem_60 ; status:success".
        return server.paymentSteps().stream().filter(s -> account.equals(s.account))
                .map(s -> s.step + " " + s.info).collect(Collectors.toList());
    }
}
