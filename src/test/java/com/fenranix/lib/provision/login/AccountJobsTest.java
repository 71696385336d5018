/*
 * Tests the account jobs the game calls directly against the test server: the landing activity,
 * logout, role creation, closing, permission results and the server queries. Notifications land in
 * the shared fired list as strings starting with their name, which count tallies. answer turns
 * ProvisionApi's callback style into a blocking call that returns the server's info as JSON.
 * Several helpers come from LoginPanelsTest, and loggedIn leaves the remember and auto-login ticks
 * as the form starts them.
 */
package com.fenranix.lib.provision.login;

import static com.fenranix.lib.provision.login.LoginPanelsTest.back;
import static com.fenranix.lib.provision.login.LoginPanelsTest.info;
import static com.fenranix.lib.provision.login.LoginPanelsTest.logIn;
import static com.fenranix.lib.provision.login.LoginPanelsTest.newName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.SdkTestCase;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.LandingAct;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.ProvisionServer;

/** The account jobs the game calls on GameProxy and ProvisionApi, against the server. */
public class AccountJobsTest extends SdkTestCase {

    /** Calls the API with a callback and answers what the server said. */
    public static JSONObject answer(Consumer<ApiCallBack> call) throws Exception {
        // A one-element array holds the result because the anonymous callback can only capture
        // effectively final locals.
        final String[] got = new String[1];
        call.accept(new ApiCallBack() {
            @Override
            public void run() {
                // The callback's info map carries the server's answer as a JSON string under the
                // key info.
                got[0] = getInfo().get("info");
            }
        });
        // Polls until the callback has run, since the answer arrives after the call returns.
        waitFor("the server's answer", () -> got[0] != null);
        return new JSONObject(got[0]);
    }

    private String loggedIn() throws Exception {
        String name = newName("acc");
        server.createAccount(name, "pw1234");
        logIn(name, "pw1234");
        awaitNotification("afterLoginAccount");
        return name;
    }

    private int count(String name) {
        // Each fired entry starts with the notification name followed by a space, so "afterLogout
        // {...}" counts as afterLogout; an entry without a space counts by its whole text.
        return Collections.frequency(fired.stream().map(f -> f.split(" ")[0]).toList(), name);
    }

    @Test
    public void landingActShowsTheLoginPanelAndOnceLoggedInAnswersTheLoginAndFinishes() throws Exception {
        GameProxy.openLandingAct(activity);
        LandingAct landing = Robolectric.buildActivity(LandingAct.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(topPanel() instanceof LoginView);
        // The panel is built on the landing activity, not on the game activity.
        assertTrue(topPanel().getContext() == landing);

        String name = newName("lan");
        server.createAccount(name, "pw1234");
        tap("ican_loginbtn");
        type(0, name);
        type(1, "pw1234");
        tap("login_btn");
        String answer = awaitNotification("afterLoginAccount");
        assertEquals(name, info(answer).getString("account"));
        GameProxy.close();
        settle();
        // Closing the panel after the login finishes the landing activity.
        assertTrue(landing.isFinishing());

        fired.clear();
        // Once a member is logged in, openLogin opens nothing, answers false and fires the same
        // login answer again.
        assertFalse(GameProxy.openLogin());
        assertEquals(answer, firedInfo("afterLoginAccount"));
        GameProxy.openLandingAct(activity);
        LandingAct again = Robolectric.buildActivity(LandingAct.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // A second landing activity finishes at once and also repeats the login answer, so
        // together with the openLogin replay the count is 2.
        assertTrue(again.isFinishing());
        assertEquals(2, count("afterLoginAccount"));
        assertNull(topPanel());
    }

    @Test
    public void logoutForgetsTheLoginAndKeepsOnlyAutoLogin() throws Exception {
        String name = loggedIn(); // remember and auto-login ticked
        GameProxy.logout();
        settle();
        assertEquals(1, count("afterLogout"));
        assertNull(ProductCatalog.getAccount());
        assertNull(topPanel());
        AccountStore store = AccountStore.getInstance(activity);
        // Logout clears the remember-password tick while the auto-login tick stays on.
        assertEquals(false, store.getRememberPassword());
        assertEquals(true, store.getAutoLogin());

        GameProxy.openLogin();
        settle();
        tap("ican_loginbtn"); // auto-login: logs in at once
        // Polls ProductCatalog because the fired list was not cleared after the first login.
        waitFor("the login", () -> name.equals(ProductCatalog.getAccount()));
        // The variant that takes an activity fires the same logout notification.
        GameProxy.logout(activity);
        settle();
        assertEquals(2, count("afterLogout"));
        assertNull(ProductCatalog.getAccount());
    }

    @Test
    public void createGameRoleGivesTheAccountARoleOnTheServer() throws Exception {
        String name = newName("role");
        server.createAccount(name, "pw1234");
        logIn(name, "pw1234");
        // createGameRole takes the uid from the login answer.
        String uid = info(awaitNotification("afterLoginAccount")).getString("uid");

        GameProxy.createGameRole(uid);
        JSONObject role = info(awaitNotification("afterRoleCreateSuccess"));
        assertEquals(name, role.getString("account"));
        // The server keeps the account's roles keyed by index, the first under "0".
        assertEquals(role.getString("role_id"), server.roles(name).get("0"));

        // A uid the server does not know gives the failure notification instead.
        GameProxy.createGameRole("no-such-user");
        awaitNotification("afterRoleCreateFailed");
    }

    @Test
    public void closeAndTheBackKeyCloseTheSdkFromTopPanelsAndPermissionResultsAreAnnounced() {
        GameProxy.openLogin();
        settle();
        tap("ican_loginbtn");
        // Back on the account form closes the whole SDK, not just the form, and fires
        // afterCloseSDK.
        back();
        assertNull(topPanel());
        assertEquals(1, count("afterCloseSDK"));

        // openBind answers true when it opens the bind panel.
        assertTrue(GameProxy.openBind());
        assertTrue(topPanel() instanceof AccountBindView);
        back();
        assertNull(topPanel());
        assertEquals(2, count("afterCloseSDK"));

        GameProxy.openLogin();
        // close also works on a panel opened without a settle in between.
        GameProxy.close();
        settle();
        assertNull(topPanel());
        assertEquals(3, count("afterCloseSDK"));

        // Each request code's grant and refusal go to the same feature.
        String[] permissions = {"android.permission.READ_PHONE_STATE"};
        String[] features = {"landing", "login_account", "login_account_callback", "login_facebook", "login_guest",
                "regbind_register", "regbind_bind"};
        for (int i = 0; i < features.length; i++) {
            // Request codes run upward from codeFuncStatus in the order of features, so offset 2
            // belongs to login_account_callback.
            activity.onRequestPermissionsResult(ProvisionApi.codeFuncStatus + i, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            activity.onRequestPermissionsResult(ProvisionApi.codeFuncStatus + i, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            // Each code gets a grant and a refusal, and each must fire its own notification
            // exactly once.
            assertEquals(features[i], 1, count("sdkuser_" + features[i] + "_permission"));
            assertEquals(features[i], 1, count("sdkuser_" + features[i] + "_reject"));
        }
    }

    @Test
    public void functionStatusChargeRecordsAndProductsComeFromTheServer() throws Exception {
        String name = loggedIn();
        JSONObject status = answer(cb -> ProvisionApi.queryFuncStatus(cb));
        assertEquals("0", status.getString("status"));
        // The server is shared, so the switch is restored in finally to keep a failure here from
        // breaking later tests.
        server.setFunctionEnabled(ProvisionServer.FUNCTION_GENERAL, false);
        try {
            status = answer(cb -> ProvisionApi.queryFuncStatus(cb));
            // With the general function off, the status answer carries the server's maintenance
            // message.
            assertEquals("服務維護中，請稍後再試", status.getString("message"));
        } finally {
            server.setFunctionEnabled(ProvisionServer.FUNCTION_GENERAL, true);
        }

        JSONObject records = answer(cb -> ProvisionApi.queryChargeRecords(name, cb));
        assertEquals("0", records.getString("status"));
        // A new account has no charge records.
        assertEquals(0, records.getJSONArray("data").length());

        // Asking for one product id returns only that product.
        JSONObject one = answer(cb -> ProvisionApi.queryProductList(name, "gem_300", cb));
        assertEquals(1, one.getJSONArray("data").length());
        assertEquals("gem_300", one.getJSONArray("data").getJSONObject(0).getString("product_id"));
        JSONObject all = answer(cb -> ProvisionApi.queryAllProducts(name, cb));
        // The full list has one entry for each product the server holds.
        assertEquals(server.productIds().size(), all.getJSONArray("data").length());
    }
}
