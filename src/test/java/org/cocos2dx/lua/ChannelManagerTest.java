/*
 * Tests ChannelManager's static entry points as the Lua scripts call them, reading back what each
 * analytics, sharing and bridge call logged through ShadowLog. AppActivity has already started
 * attribution tracking, so its start-up lines are logged before any call. Each JSON argument is
 * parsed for an event name and its fields; text that is not JSON, or lacks the name or a required
 * field, logs nothing. Other tests check the member centre and role creation against the server,
 * and sharing of a link or an image file.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.fenranix.lib.SdkTestCase;
import com.fenranix.lib.provision.MemberCenterAct;
import com.fenranix.lib.provision.ProductCatalog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Job 21, ChannelManager: the Lua scripts' calls after AppActivity has started it. */
public class ChannelManagerTest extends SdkTestCase {

    /** The messages the stand-in logged under its tag, oldest first. */
    public static List<String> log(String tag) {
        // Collects each entry's message under the tag, in ShadowLog's order; empty when there are
        // none.
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Test
    public void startTracksAttributionAndTheUserIdFollowsOnTheMainThread() {
        // These three lines come from start-up, before any call in this test.
        assertEquals(Arrays.asList("init devKey=YOUR_APPSFLYER_DEV_KEY", "setCurrencyCode currency=TWD", "startTracking"),
                log("AppsFlyerLib"));
        // Only the uid key is read; the second call, keyed id, adds nothing.
        ChannelManager.appsFlysUserId("{\"uid\":\"42\"}");
        ChannelManager.appsFlysUserId("{\"id\":\"43\"}");
        // Still three lines: the user id is set on the main thread, so it shows only after settle
        // runs queued work.
        assertEquals(3, log("AppsFlyerLib").size());
        settle();
        assertEquals("setCustomerUserId id=42", log("AppsFlyerLib").get(3));
        assertEquals(4, log("AppsFlyerLib").size());
    }

    @Test
    public void firebaseEventsCarryTheParametersTheirNamesTake() {
        // Nine inputs give five lines. The first four map a field into the Bundle: level under
        // effectivelevel, uid under login or createrole, and nothing for login. One later ad_login
        // logs with no Bundle, and the rest log nothing.
        for (String json : new String[]{"{\"event\":\"login\",\"uid\":\"42\"}", "{\"event\":\"ad_effectivelevel\",\"level\":7}",
                "{\"event\":\"ad_login\",\"uid\":\"42\"}", "{\"event\":\"ad_createrole\",\"uid\":\"9\"}",
                "{\"event\":\"ad_login\",\"uid\":\"42\",\"value\":1}", "{\"event\":\"ad_effectivelevel\",\"level\":\"x\"}",
                "{\"event\":\"ad_login\"}", "{\"uid\":\"42\"}", "not json"}) {
            ChannelManager.firebaseEvent(json);
        }
        assertEquals(Arrays.asList("logEvent name=login params=Bundle[{}]",
                "logEvent name=ad_effectivelevel params=Bundle[{effectivelevel=7}]",
                "logEvent name=ad_login params=Bundle[{login=42}]", "logEvent name=ad_createrole params=Bundle[{createrole=9}]",
                "logEvent name=ad_login params=null"), log("FirebaseAnalytics"));
    }

    @Test
    public void facebookEventsNameTheLevelAchieved() {
        // Only event level becomes fb_mobile_level_achieved with fb_level, and other names pass
        // through without parameters; a missing level or event name logs nothing.
        ChannelManager.facebookEvent("{\"event\":\"level\",\"level\":\"12\"}");
        ChannelManager.facebookEvent("{\"event\":\"tutorial_done\",\"level\":\"12\"}");
        ChannelManager.facebookEvent("{\"event\":\"level\"}");
        ChannelManager.facebookEvent("{\"level\":\"12\"}");
        assertEquals(Arrays.asList("logEvent name=fb_mobile_level_achieved params=Bundle[{fb_level=12}]",
                "logEvent name=tutorial_done"), log("AppEventsLogger"));
    }

    @Test
    public void appsFlyerEventsCarryTheValuesTheirNamesTake() {
        // Each pair is an input and the trackEvent line it should add, or null when it must add
        // nothing, as for ican_level without level.
        String[][] cases = {
                {"{\"event\":\"ican_register\"}", "ican_register values={value=true}"},
                {"{\"event\":\"ican_valid_user\",\"serverId\":\"s1\"}", "ican_valid_user values={value=s1}"},
                {"{\"event\":\"ican_level\",\"serverId\":\"s1\",\"level\":30}", "ican_level values={level=30, server=s1}"},
                {"{\"event\":\"ican_payment\",\"serverId\":\"s1\",\"rmb\":\"150\"}", "ican_payment values={af_revenue=150, server=s1}"},
                {"{\"event\":\"ad_firstpay\"}", "ad_firstpay values={ad_firstpay=1}"},
                {"{\"event\":\"ad_onlevel30\"}", "ad_onlevel30 values={onlevel=1}"},
                {"{\"event\":\"ad_onlevel35\"}", "ad_onlevel35 values={}"},
                {"{\"event\":\"ican_login\"}", null},
                {"{\"event\":\"ican_level\",\"serverId\":\"s1\"}", null}};
        // Starting from what is already logged limits the comparison to lines these calls add.
        List<String> expected = new ArrayList<String>(log("AppsFlyerLib"));
        for (String[] c : cases) {
            ChannelManager.appsFlysEvent(c[0]);
            if (c[1] != null) expected.add("trackEvent name=" + c[1]);
        }
        assertEquals(expected, log("AppsFlyerLib"));
    }

    @Test
    public void scriptHandlerKeepsOneLuaFunctionRetained() {
        // Registering a second id releases the first before retaining the new one, so at most one
        // is retained; unregister releases it.
        ChannelManager.registerScriptHandler(7);
        ChannelManager.registerScriptHandler(8);
        ChannelManager.unregisterScriptHandler();
        assertEquals(Arrays.asList("retainLuaFunction id=7 count=1", "releaseLuaFunction id=7 count=0",
                "retainLuaFunction id=8 count=1", "releaseLuaFunction id=8 count=0"), log("Cocos2dxLuaJavaBridge"));
    }

    @Test
    public void memberCenterCallStartsTheMemberCentreWhichAsksALoggedOutPlayerToLogIn() {
        ChannelManager.icanMemberCenter("{\"serverId\":\"s7\"}");
        settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberCenterAct.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch the started Intent, so it is built into MemberCenterAct
        // here; with nobody logged in it asks for login.
        Robolectric.buildActivity(MemberCenterAct.class, started).setup();
        settle();
        assertEquals("請先登入", dialogMessage());
        assertEquals("s7", ProductCatalog.getServerId());
    }

    @Test
    public void userLoginCallCreatesTheGameRoleOfTheLoggedInPlayer() throws Exception {
        // loginAsGuest returns the login answer as JSON text; its uid is passed on as the Lua call
        // would pass it.
        String uid = new JSONObject(loginAsGuest()).getJSONObject("info").getString("uid");
        ChannelManager.icanUserLogin("{\"uid\":\"" + uid + "\"}");
        JSONObject role = new JSONObject(awaitNotification("afterRoleCreateSuccess")).getJSONObject("info");
        assertEquals(uid, role.getString("uid"));
        // The role id matches what the server stored for this uid under key "0".
        assertEquals(role.getString("role_id"), server.roles(uid).get("0"));
    }

    @Test
    public void facebookShareSharesALinkOrAPhotoFile() throws Exception {
        // A 4x3 PNG written to app storage for the photo share.
        File png = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A link with a tag, an empty link with an image path, and a link without a tag; only the
        // first two reach ShareDialog.
        ChannelManager.facebookShare("{\"link\":\"https://game.example/r?id=1\",\"tag\":\"#game\"}");
        ChannelManager.facebookShare("{\"link\":\"\",\"image\":\"" + png.getPath() + "\",\"tag\":\"#shot\"}");
        ChannelManager.facebookShare("{\"link\":\"https://game.example/\"}");
        settle();
        String shown = "show activity=" + AppActivity.class.getName() + " content=";
        assertEquals(Arrays.asList(shown + "ShareLinkContent{url=https://game.example/r?id=1, hashtag=#game}",
                shown + "SharePhotoContent{photos=[SharePhoto{bitmap=4x3}], hashtag=#shot}"), log("ShareDialog"));
    }
}
