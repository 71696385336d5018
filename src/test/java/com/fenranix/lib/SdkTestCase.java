/*
 * Base for Robolectric tests that start the real game activity against a local server. Before each
 * test it starts the server if needed, resets the SDK's static state by reflection, builds the
 * activity and records every listed local broadcast into fired. Helpers then drive the UI as a
 * player would. They find views by the drawable they show, tap them, type into fields, answer
 * dialogs, and move the main looper's clock until a condition holds. Server answers arrive on real
 * threads, so waiting mixes real sleeps with looper time.
 */
package com.fenranix.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.fenranix.lib.billing.InAppBilling;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.login.SlidingPanelView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ProvisionServer;

/**
 * Starts the game's activity against the replacement server, as the game starts, and gives
 * tests a person's hands: tap what shows, type into fields, answer dialogs, wait for answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * Only these actions are registered, so a broadcast under any other name never reaches fired
     * or awaitNotification.
     */
    public static final String[] NOTIFICATIONS = {"afterLoginAccount", "afterLoginFacebook", "afterLoginGuest",
            "afterRegister", "afterAccountBind", "afterLogout", "afterCloseSDK", "afterCloseMemberCenter",
            "afterCancelMemberCenterBindAccount", "afterRoleCreateSuccess", "afterRoleCreateFailed", "closeActivity",
            "afterPurchase", "afterFailedPurchase", "afterCancelPurchase", "afterQueryPurchase",
            "afterFailedQueryPurchase", "api_sdkpayment_verify", "inAppBilling_purchaseFailed",
            "sdkuser_landing_permission", "sdkuser_login_account_permission", "sdkuser_landing_reject",
            "sdkuser_login_account_reject", "sdkuser_login_account_callback_permission", "sdkuser_login_facebook_permission",
            "sdkuser_login_guest_permission", "sdkuser_regbind_register_permission", "sdkuser_regbind_bind_permission",
            "sdkuser_login_account_callback_reject", "sdkuser_login_facebook_reject", "sdkuser_login_guest_reject",
            "sdkuser_regbind_register_reject", "sdkuser_regbind_bind_reject"};

    /**
     * Static, so one server on one port is shared by every test in the JVM; the client is pointed
     * at it once.
     */
    protected static ProvisionServer server;
    protected AppActivity activity;
    /** Each notification fired since the start, as "name info". */
    protected final List<String> fired = new ArrayList<String>();

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = new ProvisionServer("1001", "local-game-key");
            server.setQuiet(true);
            // Port 0 lets the system choose a free port.
            server.start(0);
            server.pointClientAt();
        }
        // Runs before the activity is built, so GameProxy.onCreate in AppActivity runs on a clean
        // SDK, as in a new process.
        resetSdk();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        IntentFilter filter = new IntentFilter();
        for (String name : NOTIFICATIONS) filter.addAction(name);
        // Registered after setup, so broadcasts sent during onCreate are missed. The receiver goes
        // on the manager built for this test, because resetSdk cleared the old one.
        BaseMethod.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an info extra is recorded as "name null".
                fired.add(intent.getAction() + " " + intent.getStringExtra("info"));
            }
        }, filter);
        settle();
    }

    /** The SDK keeps its state in statics; a new test starts as a new process would. */
    private static void resetSdk() throws Exception {
        // These collections are emptied in place, not replaced.
        for (String name : new String[]{"viewStack", "receivers", "allReceivers"}) {
            ((Collection<?>) field(BaseMethod.class, name).get(null)).clear();
        }
        // An answer left on the main looper when a test ends is dropped with it, and Volley then
        // holds later requests to that address back for ever: each test gets a new queue.
        RequestQueue queue = (RequestQueue) field(BaseMethod.class, "queue").get(null);
        if (queue != null) queue.stop();
        for (String name : new String[]{"queue", "localBroadcastManager", "inAppBilling", "game", "floatView", "context"}) {
            field(BaseMethod.class, name).set(null, null);
        }
        // Without this reset, receivers registered by earlier tests would still hear this test's
        // broadcasts.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        field(AccountStore.class, "instance").set(null, null);
        field(AdvertisingIdHelper.class, "instance").set(null, null);
        field(GameProxy.class, "keyBusy").set(null, false);
        GameProxy.isSDKOpened = false;
        GameProxy.extra = null;
        InAppBilling.setupDone = false;
        InAppBilling.initialized = false;
        ProductCatalog.getProductIds().clear();
        ProductCatalog.setLoginState(null, ProductCatalog.AccountType.NOT_LOGIN, null);
        ProductCatalog.setServerId(null);
        ProductCatalog.setServiceAvailable(false);
        ProductCatalog.setPaymentChannel(OnCreateExtra.PaymentProvider.PROVIDER_DEFAULT);
        // Billing and payment helpers keep their own static flags, which are reset here too.
        billing.BillingHelper.resetForTesting();
        com.hiiir.friday.platform.HfPlatform.setPayForTesting(false);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Lets time pass on the main thread: animations end, delayed tasks run. */
    protected static void settle() {
        // Advances Robolectric's clock by one second, running every task due within it; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Runs the main thread until the condition holds (answers from the server come back there). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is in real time, because the server answers on real threads whatever the
        // looper's clock shows.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each round runs 20 ms of looper time, then sleeps 10 ms of real time so server
            // threads can post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final second of looper time lets animations and delayed tasks set off by the answer
        // finish.
        settle();
    }

    /** Waits for the notification and answers its info. */
    protected String awaitNotification(final String name) {
        waitFor(name, () -> firedInfo(name) != null);
        return firedInfo(name);
    }

    protected String firedInfo(String name) {
        // Answers the info of the first match, so a repeated notification still yields the
        // earliest one. The trailing space stops a name matching a longer one: "afterLoginGuest
        // {x}" gives "{x}" for afterLoginGuest, but nothing for afterLogin.
        for (String entry : fired) if (entry.startsWith(name + " ")) return entry.substring(name.length() + 1);
        return null;
    }

    /** The Play Store answering the billing bind intent, as on a device with Google Play. */
    protected void installGooglePlay() {
        // Registers the billing service and its bind action with the shadow package manager, so
        // the SDK's bind intent resolves.
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(play,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    /** Logs in as this device's guest from the login panel, as a player does; answers the info. */
    protected String loginAsGuest() {
        // The login panel has to be open and settled before its guest button can be found.
        GameProxy.openLogin();
        settle();
        tap("visitors_loginbtn");
        return awaitNotification("afterLoginGuest");
    }

    /** The panel on top of the SDK's stack. */
    protected static View topPanel() {
        return BaseMethod.peek();
    }

    /** The view showing the drawable of that name in the top panel, else elsewhere on screen. */
    protected static View find(String drawable) {
        // Turns the name into the resource id that each ImageView's drawable is compared against.
        int id = BaseMethod.getDrawable(drawable);
        View found = find(topPanel(), id);
        // The fallback searches the whole content view, which covers the floating button and other
        // views outside the top panel.
        if (found == null) found = find(((ViewGroup) ((android.app.Activity) BaseMethod.getContext()).findViewById(android.R.id.content)), id);
        return found;
    }

    private static View find(View view, int drawableId) {
        // Closed panels stay in the content view, parked off screen, once they leave the stack.
        if (view instanceof SlidingPanelView && !BaseMethod.getStack().contains(view)) return null;
        // Compares the resource the drawable was created from, so a view showing the same drawable
        // in another size still matches.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawableId) return view;
        // The search is depth-first in child order, so the first match in layout order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), drawableId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing that drawable, or the row it sits in when the row takes the tap. */
    protected static void tap(String drawable) {
        View view = find(drawable);
        assertNotNull("nothing shows " + drawable, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** The text fields of the top panel, in order. */
    protected static List<EditText> fields() {
        List<EditText> out = new ArrayList<EditText>();
        collect(topPanel(), out);
        return out;
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    protected static void type(int field, String text) {
        // The index counts every EditText in the top panel in layout order; an index that is out
        // of range throws.
        fields().get(field).setText(text);
    }

    /** The message of the dialog showing now, or null. */
    protected static String dialogMessage() {
        // The latest dialog may already be dismissed, hence the isShowing check before reading it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button of the dialog showing now. */
    protected static void pressDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Always acts on the latest dialog, so callers must check it is the one they expect, e.g.
        // with waitForDialog.
        dialog.getButton(which).performClick();
        settle();
    }
}
