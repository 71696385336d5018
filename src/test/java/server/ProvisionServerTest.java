/*
 * Sends ProvisionApi requests to the server the tests inherit and checks the rules it enforces:
 * requests signed with a wrong key or for an unknown game id are refused, names with symbols and
 * Chinese characters sign correctly, taken names and wrong passwords are refused, and each device
 * binds its guest account only once. Answers arrive in two ways: answer() wraps a request that
 * takes a callback, while notified() waits for a local broadcast named after the request and
 * parses its info extra as JSON.
 */
package server;

import static com.fenranix.lib.provision.login.AccountJobsTest.answer;
import static com.fenranix.lib.provision.login.LoginPanelsTest.info;
import static com.fenranix.lib.provision.login.LoginPanelsTest.newName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.SdkTestCase;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.login.LoginPanelsTest;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the server holds ProvisionApi's requests to, asked through ProvisionApi. */
public class ProvisionServerTest extends SdkTestCase {

    /** Sends a request whose answer comes as a notification, and answers it. */
    private static JSONObject notified(String notification, Runnable request) throws Exception {
        // A one-element array lets the anonymous callback store the info string; null means no
        // answer yet, which is the condition waitFor polls.
        final String[] got = new String[1];
        // The receiver is registered before request.run(), so an answer broadcast while the
        // request is still running is not missed.
        BroadcastReceiver receiver = BaseMethod.listenAlways(notification, new ApiCallBack() {
            @Override
            public void run() {
                got[0] = getInfo().get("info");
            }
        });
        request.run();
        waitFor(notification, () -> got[0] != null);
        // Unregistered once the answer is in, so a later request with the same notification is not
        // caught by this receiver.
        BaseMethod.getLocalBroadcastManager().unregisterReceiver(receiver);
        return new JSONObject(got[0]);
    }

    @Test
    public void requestsSignedWithAnotherKeyOrForAnUnknownGameAreRefused() throws Exception {
        // Before onCreate is called again the query passes with status 0, so the refusals below
        // come only from the new key or game id.
        assertEquals("0", answer(cb -> ProvisionApi.queryAllProducts("nobody", cb)).getString("status"));
        GameProxy.onCreate(activity, "1001", "not-the-game-key", null, null, null);
        JSONObject refused = answer(cb -> ProvisionApi.queryAllProducts("nobody", cb));
        assertEquals(ProvisionServer.BAD_VERIFY, refused.getString("status"));
        assertEquals("簽章錯誤 (verify)", refused.getString("message"));

        // Game 9999 is refused with UNKNOWN_GAME rather than BAD_VERIFY.
        GameProxy.onCreate(activity, "9999", "local-game-key", null, null, null);
        refused = answer(cb -> ProvisionApi.queryAllProducts("nobody", cb));
        assertEquals(ProvisionServer.UNKNOWN_GAME, refused.getString("status"));
    }

    @Test
    public void namesAndPasswordsWithSymbolsAndChineseAreSignedAsTheServerReadsThem() throws Exception {
        // The base name holds +, & and = and Chinese characters, which form encoding changes, so
        // registration only succeeds if the text is signed exactly as the server reads it.
        String name = newName("玩家+b&c=");
        JSONObject registered = notified("api_sdkuser_regbind_register", () -> ProvisionApi.regbindRegister(name, "密碼 1&2"));
        // The account name comes back inside the info, read through LoginPanelsTest.info; the full
        // JSON is passed as the failure message.
        assertEquals(registered.toString(), name, info(registered.toString()).getString("account"));
        assertTrue(server.accountExists(name));
        JSONObject login = answer(cb -> ProvisionApi.loginAccountWithCallback(name, "密碼 1&2", cb));
        assertEquals("0", login.getString("status"));
    }

    @Test
    public void takenNamesWrongPasswordsAndBoundDevicesAreRefused() throws Exception {
        String name = newName("kim");
        server.createAccount(name, "pw1234");
        JSONObject taken = notified("api_sdkuser_regbind_register", () -> ProvisionApi.regbindRegister(name, "other1"));
        assertEquals("此帳號已被註冊", taken.getString("message"));
        // PW1234 differs from the stored pw1234 only in case, so the password comparison is
        // case-sensitive.
        JSONObject wrong = answer(cb -> ProvisionApi.loginAccountWithCallback(name, "PW1234", cb));
        assertEquals("帳號或密碼錯誤", wrong.getString("message"));

        // Binding is tied to this device, so the test waits for the device id before sending any
        // bind request.
        LoginPanelsTest.awaitDeviceId(activity);
        String bind = newName("ken");
        // Before any guest login on this device, binding is refused.
        JSONObject noGuest = notified("api_sdkuser_regbind_bind", () -> ProvisionApi.regbindBind(bind, "pw1234"));
        assertEquals("此裝置尚無遊客帳號，請先以遊客登入", noGuest.getString("message"));
        // After the guest login, binding to the already taken name is still refused, and binding
        // to the fresh name succeeds.
        notified("api_sdkuser_login_guest", ProvisionApi::loginGuest);
        assertEquals("此帳號已被註冊", notified("api_sdkuser_regbind_bind", () -> ProvisionApi.regbindBind(name, "pw1234")).getString("message"));
        assertEquals("0", notified("api_sdkuser_regbind_bind", () -> ProvisionApi.regbindBind(bind, "pw1234")).getString("status"));
        // A second bind on the same device is refused, and the message names the account bound
        // first.
        JSONObject again = notified("api_sdkuser_regbind_bind", () -> ProvisionApi.regbindBind(newName("kit"), "pw1234"));
        assertEquals("此裝置的遊客帳號已綁定 " + bind, again.getString("message"));
    }
}
