/*
 * Runs each login panel job from GameProxy.openLogin through taps and typing on the panels to the
 * test server. The jobs are account login, auto-login on a second start, Facebook, guest login,
 * registration, binding a guest, the binding activity and the terms pages. The static helpers here
 * are also used by AccountJobsTest. Tick boxes are found by their drawables and indexed in the
 * order they appear in the view tree, while type addresses fields by index, so both depend on each
 * panel's layout order. Guest tests first wait for the advertising id, which the server uses
 * together with the Android id to name the device account.
 */
package com.fenranix.lib.provision.login;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.fenranix.lib.AccountStore;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.SdkTestCase;
import com.fenranix.lib.provision.BindingAct;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProductCatalog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The login panel's jobs, each from the game's openLogin through the panels' buttons to the server. */
public class LoginPanelsTest extends SdkTestCase {

    /**
     * A counter appended to names so that two calls in the same millisecond still differ.
     */
    private static int names;

    public static String newName(String prefix) {
        // Keeps the last five digits of the clock without leading zeros: at 1234567890 ms, prefix
        // amy and counter 3 give amy678903.
        return prefix + System.currentTimeMillis() % 100000 + names++;
    }

    /** The "info" object of a server answer. */
    public static JSONObject info(String answer) throws Exception {
        // Server answers arrive as JSON text with the payload under info; this throws when info is
        // missing.
        return new JSONObject(answer).getJSONObject("info");
    }

    /** Logs in as a player does: account button, name, password, login (the ticks as they are). */
    public static void logIn(String name, String password) {
        GameProxy.openLogin();
        settle();
        tap("ican_loginbtn");
        type(0, name);
        type(1, password);
        tap("login_btn");
    }

    /**
     * Uses the SDK's current context as the activity, so the key reaches the landing or binding
     * activity when one of them hosts the panels.
     */
    public static void back() {
        ((android.app.Activity) BaseMethod.getContext()).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The tick boxes of the top panel, in order, whether ticked or not. */
    static List<View> ticks(View view, List<View> out) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Both the ticked and the unticked drawable match, and the image's parent is collected
            // because that is the view tick clicks.
            if (id == BaseMethod.getDrawable("tick_in") || id == BaseMethod.getDrawable("tick_box")) out.add((View) view.getParent());
        }
        // A parent is checked before its children, which are visited in order, so tick indexes
        // follow the panel's layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) ticks(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static void tick(int n) {
        // Index 0 and 1 are the first two tick boxes found on the top panel, and an index past the
        // end throws.
        ticks(topPanel(), new ArrayList<View>()).get(n).performClick();
    }

    static String pageShown() {
        List<View> all = new ArrayList<View>();
        collect(topPanel(), all);
        // Only the first WebView in the tree counts, and the result is null when the top panel has
        // none.
        for (View v : all) if (v instanceof WebView) return shadowOf((WebView) v).getLastLoadedUrl();
        return null;
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Guest logins name the device by its advertising id, read off the main thread at the start. */
    public static void awaitDeviceId(Context context) throws Exception {
        String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        // Polls until BaseMethod.advertisingId holds the same id read here.
        waitFor("advertising id", () -> id.equals(BaseMethod.advertisingId));
    }

    private static void fillBindForm(String name, String password, String confirm) {
        // Fields 0 to 2 take the name, the password and the password again.
        type(0, name);
        type(1, password);
        type(2, confirm);
    }

    @Test
    public void accountLoginStoresTheTicksAndAnswersEmptyFieldsAndWrongPasswords() throws Exception {
        String name = newName("amy");
        server.createAccount(name, "pw1234");
        GameProxy.openLogin();
        settle();
        tap("ican_loginbtn");
        assertTrue(topPanel() instanceof LoginView2);
        // Login with both fields empty is refused with a dialog straight away, with no wait.
        tap("login_btn");
        assertEquals("請輸入帳號及密碼", dialogMessage());
        pressDialog(BUTTON_POSITIVE);

        type(0, name);
        type(1, "wrong1");
        tap("login_btn");
        // The wrong-password refusal is waited for, unlike the empty-field check.
        waitFor("the refusal", () -> dialogMessage() != null);
        assertEquals("帳號或密碼錯誤", dialogMessage());
        pressDialog(BUTTON_POSITIVE);
        assertNull(ProductCatalog.getAccount());

        tick(0); // remember password stays ticked while auto-login is on
        tick(1); // auto-login off
        tick(0); // remember password off
        // Only the password is retyped, and the name field keeps its text.
        type(1, "pw1234");
        tap("login_btn");
        JSONObject info = info(awaitNotification("afterLoginAccount"));
        assertEquals(name, info.getString("account"));
        assertEquals(name, ProductCatalog.getAccount());
        AccountStore store = AccountStore.getInstance(activity);
        assertEquals(name, store.getAccount());
        // With remember off, the store keeps the account name but an empty password.
        assertEquals("", store.getPassword());
        assertEquals(false, store.getRememberPassword());
        assertEquals(false, store.getAutoLogin());
    }

    @Test
    public void secondStartLogsInWithTheSavedAccountAtOnceWhenAutoLoginIsOn() throws Exception {
        String name = newName("quinn");
        server.createAccount(name, "pw1234");
        logIn(name, "pw1234"); // remember and auto-login ticked, as the form starts
        awaitNotification("afterLoginAccount");

        fired.clear();
        // The game is started again, so this login comes from what AccountStore saved.
        startGame();
        assertTrue(GameProxy.openLogin());
        settle();
        tap("ican_loginbtn");
        JSONObject info = info(awaitNotification("afterLoginAccount"));
        assertEquals(name, info.getString("account"));
        assertEquals(name, ProductCatalog.getAccount());
        // Auto-login logs in without moving to the form panel, so the first panel stays on top.
        assertTrue(topPanel() instanceof LoginView);

        // A saved password that the server no longer takes is refused, and the buttons work again.
        AccountStore.getInstance(activity).saveAccount(name, "stale1");
        fired.clear();
        startGame();
        GameProxy.openLogin();
        settle();
        tap("ican_loginbtn");
        waitFor("the refusal", () -> dialogMessage() != null);
        assertEquals("帳號或密碼錯誤", dialogMessage());
        assertNull(firedInfo("afterLoginAccount"));
        assertNull(ProductCatalog.getAccount());
        pressDialog(BUTTON_POSITIVE);
        // After the refusal the panel's buttons respond again, which the register button shows by
        // opening its panel.
        tap("register_btn");
        assertTrue(topPanel() instanceof RegisterView);
    }

    @Test
    public void facebookLoginSignsInThenLogsInToTheServerAndOpenLoginThenRefuses() throws Exception {
        GameProxy.openLogin();
        settle();
        tap("fb_loginbtn");
        String answer = awaitNotification("afterLoginFacebook");
        // The fb_id in the answer is the user id of the Facebook token the login obtained.
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), info(answer).getString("fb_id"));
        assertTrue(server.accountExists(info(answer).getString("account")));
        assertTrue(ProductCatalog.isFacebookLogin());

        GameProxy.close();
        settle();
        fired.clear();
        // As with account logins, openLogin answers false and repeats the Facebook answer without
        // showing a panel.
        assertFalse(GameProxy.openLogin());
        assertEquals(answer, firedInfo("afterLoginFacebook"));
        assertNull(topPanel());
    }

    @Test
    public void guestLoginMakesADeviceAccount() throws Exception {
        awaitDeviceId(activity);
        JSONObject info = info(loginAsGuest());
        assertEquals("1", info.getString("guest"));
        // The server names the device account by the advertising id and the Android id together.
        assertEquals(info.getString("account"), server.deviceAccount(BaseMethod.advertisingId, BaseMethod.getAndroidId()));
        assertTrue(ProductCatalog.isGuestLogin());
    }

    @Test
    public void registrationWantsBothTicksAndTheSamePasswordTwice() throws Exception {
        String name = newName("rita");
        GameProxy.openLogin();
        settle();
        tap("register_btn");
        assertTrue(topPanel() instanceof RegisterView);
        fillBindForm(name, "pw1234", "pw1234");
        // With only the first agreement box ticked, registration is refused with the same dialog
        // the bind form shows.
        tick(0);
        tap("surelogin_btn");
        assertEquals("請勾選會員服務條款及個人資料同意書", dialogMessage());
        pressDialog(BUTTON_POSITIVE);

        tick(1);
        type(2, "pw9999");
        tap("surelogin_btn");
        // Mismatched passwords are refused, and the server has no such account afterwards.
        assertEquals("請再次確認密碼", dialogMessage());
        pressDialog(BUTTON_POSITIVE);
        assertFalse(server.accountExists(name));

        type(2, "pw1234");
        tap("surelogin_btn");
        assertEquals(name, info(awaitNotification("afterRegister")).getString("account"));
        assertTrue(server.accountExists(name));
        // A successful registration also logs the new account in.
        assertEquals(name, ProductCatalog.getAccount());
    }

    @Test
    public void aGuestBoundFromTheLoginPanelLogsInAsTheAccountAfterwards() throws Exception {
        awaitDeviceId(activity);
        String name = newName("bob");
        String uid = info(loginAsGuest()).getString("uid");
        tap("visitorsbind_btn");
        assertTrue(topPanel() instanceof AccountBindView);
        fillBindForm(name, "pw1234", "pw1234");
        tap("bindid_btn");
        assertEquals("請勾選會員服務條款及個人資料同意書", dialogMessage());
        pressDialog(BUTTON_POSITIVE);
        tick(0);
        tick(1);
        tap("bindid_btn");
        JSONObject bound = info(awaitNotification("afterAccountBind"));
        assertEquals(name, bound.getString("account"));
        // Binding keeps the guest's uid and puts the chosen name on it.
        assertEquals(uid, bound.getString("uid"));

        GameProxy.logout();
        settle();
        fired.clear();
        // After logout, a guest login on the same device comes back as the bound account, with
        // guest "0".
        JSONObject again = info(loginAsGuest());
        assertEquals(name, again.getString("account"));
        assertEquals("0", again.getString("guest"));
        assertEquals(name, ProductCatalog.getAccount());
        assertFalse(ProductCatalog.isGuestLogin());
    }

    @Test
    public void bindingActShowsTheBindFormWithoutBackAndAnswersATakenName() throws Exception {
        awaitDeviceId(activity);
        String taken = newName("tom");
        String name = newName("tess");
        server.createAccount(taken, "pw1234");
        loginAsGuest();
        GameProxy.close();
        settle();

        GameProxy.openBindingAct(activity);
        BindingAct act = Robolectric.buildActivity(BindingAct.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(topPanel() instanceof AccountBindView);
        // The bind panel is built on BindingAct and shows no back button.
        assertTrue(topPanel().getContext() == act);
        assertNull(find("back_btn"));
        // openBind opens nothing here and answers false.
        assertFalse(GameProxy.openBind());

        fillBindForm(taken, "pw1234", "pw1234");
        tick(0);
        tick(1);
        tap("bindid_btn");
        waitFor("the refusal", () -> dialogMessage() != null);
        // The server refuses a taken name with a dialog, and nothing is bound.
        assertEquals("此帳號已被註冊", dialogMessage());
        pressDialog(BUTTON_POSITIVE);

        // Only the name changes, and the passwords and ticks from the refused attempt are kept.
        type(0, name);
        tap("bindid_btn");
        assertEquals(name, info(awaitNotification("afterAccountBind")).getString("account"));
        // The device's account on the server is now the bound name.
        assertEquals(name, server.deviceAccount(BaseMethod.advertisingId, BaseMethod.getAndroidId()));
    }

    @Test
    public void termsPagesOpenFromRegistrationAndBindingAndTheBackKeyReturns() {
        GameProxy.openLogin();
        settle();
        tap("register_btn");
        tap("member_service");
        assertTrue(topPanel() instanceof WebPageView);
        // The register panel's terms links open that site's services and privacy pages in a web
        // panel.
        assertEquals("http://www.member-portal.example/m_services", pageShown());
        back();
        // Back from a web page returns to the panel that opened it.
        assertTrue(topPanel() instanceof RegisterView);
        tap("person_agree");
        assertEquals("http://www.member-portal.example/m_privacy", pageShown());
        back();
        tap("back_btn");
        assertTrue(topPanel() instanceof LoginView);

        tap("visitorsbind_btn");
        tap("person_agree");
        // The bind panel's privacy and services links point to a different site from the register
        // panel's.
        assertEquals("http://www.publisher.example/m_privacy", pageShown());
        back();
        tap("member_service");
        assertEquals("http://www.publisher.example/m_services", pageShown());
    }
}
