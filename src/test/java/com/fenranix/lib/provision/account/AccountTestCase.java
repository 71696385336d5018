/*
 * Helpers for member-centre tests that drive the SDK's panels the way a player would, on top of
 * SdkTestCase's server, tap, type, dialog and settle tools. loginMember is the usual first step.
 * It makes sure the server has the account, logs in through the account form and closes the panel,
 * so later helpers such as confirmPhone and pick act on pages opened afterwards. The static
 * counter and the clock-based names keep accounts and phone numbers apart across tests run against
 * the same server.
 */
package com.fenranix.lib.provision.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.SdkTestCase;
import com.fenranix.lib.provision.GameProxy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowDialog;

/** Hands for the member centre's tests: a member logged in as a person does it. */
public abstract class AccountTestCase extends SdkTestCase {

    private static int next;

    protected static String newName() {
        // The clock keeps eight digits and the counter is appended as text, not added. A remainder
        // of 12345678 with the counter at 0 gives h4m123456780, and the counter separates two
        // calls that land on the same remainder.
        return "h4m" + System.nanoTime() % 100000000 + (next++);
    }

    protected static String newMobile() {
        // The remainder runs from 0 to 89999999, so adding 10000000 gives eight digits: a
        // remainder of 1234567 becomes 11234567 and the number 911234567.
        return "9" + (10000000 + System.nanoTime() % 90000000);
    }

    /** A member the server knows, logged in with the login panel's account form (auto-login off). */
    protected String loginMember(String name, String password) {
        // An existing account is not recreated, so the password passed here then only has to match
        // the one it was first made with.
        if (!server.accountExists(name)) server.createAccount(name, password);
        // With auto-login on, tapping the account button would log in with the saved details at
        // once instead of showing the form the next lines fill in.
        AccountStore.getInstance(activity).setAutoLogin(false);
        // Cleared so the notifications recorded from here on belong to this login.
        fired.clear();
        // openLogin answers false when a member is already logged in, so this fails if an earlier
        // login was not logged out.
        assertTrue(GameProxy.openLogin());
        settle();
        tap("ican_loginbtn");
        type(0, name);
        type(1, password);
        tap("login_btn");
        String info = awaitNotification("afterLoginAccount");
        GameProxy.close();
        settle();
        return info;
    }

    /** The phone page's send-code and verify buttons, with the code the server sent. */
    protected static void confirmPhone(String country, String mobile) {
        tap("account_att__21");
        // The code must have been sent before the server is asked for it below, so the
        // confirmation dialog is awaited first.
        waitFor("code sent", () -> "請將簡訊收到的驗證碼輸入下方的欄位中".equals(dialogMessage()));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Field 2 of the phone page takes the code.
        type(2, server.lastSmsCode(country, mobile));
        tap("account_att__34");
    }

    protected static void waitForDialog(String message) {
        waitFor(message, () -> message.equals(dialogMessage()));
    }

    protected void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    protected static void pick(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The adapter builds the row view for the click, and both position and id are the item
        // index.
        list.performItemClick(list.getAdapter().getView(item, null, null), item, item);
        settle();
    }

    /** A finger on the view: down, move or up at that point. */
    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event was taken from the MotionEvent pool by obtain, so it is handed back once
        // dispatched.
        event.recycle();
    }

    /** How many images of that drawable the view holds. */
    protected static int count(View view, String drawable) {
        int n = 0;
        // An ImageView counts when its drawable was loaded from the named resource, and groups add
        // their children's counts recursively, so the whole tree below view is searched.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == BaseMethod.getDrawable(drawable)) n++;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), drawable);
        }
        return n;
    }

    /** Opens a page as a browser does: the status code and the page. */
    protected static String get(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // HttpURLConnection throws from getInputStream on error codes, so codes of 400 and above
        // read the error stream instead; either way the result looks like "403 " followed by the
        // body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The confirm link of the last verification mail sent to that address. */
    protected static String mailLink(String email) {
        String link = null;
        for (String m : server.sentMessages()) {
            // Later matching messages overwrite earlier ones, so the last mail wins. The link runs
            // from after the 10-character marker to just before the final character, and the
            // result is null when no mail went to that address.
            if (m.startsWith("MAIL to " + email + ":")) link = m.substring(m.indexOf("(confirm: ") + 10, m.length() - 1);
        }
        return link;
    }
}
