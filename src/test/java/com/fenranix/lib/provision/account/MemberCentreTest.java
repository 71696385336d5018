/*
 * Tests opening the member centre for a member, a logged-out player and a guest, both as a panel
 * through GameProxy and as MemberCenterAct through its intent. startedMemberCenterAct takes the
 * intent the game activity was asked to start, checks it and brings the activity up, so each test
 * first triggers the start and then calls it. The last test loads the customer service address the
 * centre builds. It fetches that address from the test server to show that the server id is bound
 * into it.
 */
package com.fenranix.lib.provision.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenranix.lib.provision.BindingAct;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.MemberCenterAct;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.login.WebPageView;
import com.fenranix.lib.provision.login.account.MemberCenterView;

import org.cocos2dx.lua.ChannelManager;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MemberCentreTest extends AccountTestCase {

    /** The member centre's activity the game was asked to start, started. */
    private MemberCenterAct startedMemberCenterAct(String serverId) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call reads
        // the next start, not this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberCenterAct.class.getName(), intent.getComponent().getClassName());
        assertEquals(serverId, intent.getStringExtra("serverId"));
        // setup runs the activity through create, start and resume so its panel is attached before
        // settle.
        MemberCenterAct act = Robolectric.buildActivity(MemberCenterAct.class, intent).setup().get();
        settle();
        return act;
    }

    @Test
    public void memberCentreOpensForAMemberAndItsCloseButtonFiresAfterCloseMemberCenter() {
        String name = newName();
        loginMember(name, "secret1");
        GameProxy.openMemberCenter("3");
        settle();
        assertTrue(topPanel() instanceof MemberCenterView);
        assertEquals(name, fields().get(0).getText().toString());
        // Opening the centre also records the server id in ProductCatalog.
        assertEquals("3", ProductCatalog.getServerId());
        tap("close_btn");
        awaitNotification("afterCloseMemberCenter");
        // Closing the centre also fires the general SDK close notification and removes the panel.
        assertNotNull(firedInfo("afterCloseSDK"));
        assertNull(topPanel());
    }

    @Test
    public void luaBridgeStartsMemberCenterActWhichFinishesOnClose() {
        loginMember(newName(), "secret1");
        // The bridge takes the server id inside a JSON string and starts the activity rather than
        // opening a panel in the game activity.
        ChannelManager.icanMemberCenter("{\"serverId\":\"8\"}");
        settle();
        MemberCenterAct act = startedMemberCenterAct("8");
        assertTrue(topPanel() instanceof MemberCenterView);
        tap("close_btn");
        awaitNotification("afterCloseMemberCenter");
        // The close button finishes the activity that hosts the panel.
        assertTrue(act.isFinishing());
    }

    @Test
    public void loggedOutIsRefusedAndAGuestIsAskedToBindFirst() {
        // Nobody is logged in here, so the activity shows only a refusal dialog and no panel.
        GameProxy.openMemberCenterAct(activity, "4");
        MemberCenterAct act = startedMemberCenterAct("4");
        assertEquals("請先登入", dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(firedInfo("closeActivity"));
        assertTrue(act.isFinishing());
        assertNull(topPanel());

        // The guest state is set directly on ProductCatalog rather than through a guest login.
        ProductCatalog.setLoginState("guest1", ProductCatalog.AccountType.GUEST, "{}");
        GameProxy.openMemberCenter("4");
        assertEquals("請先進行帳號綁定", dialogMessage());
        // Cancelling the bind prompt only notifies the game; the prompt is then reopened to try
        // the other button.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(firedInfo("afterCancelMemberCenterBindAccount"));
        GameProxy.openMemberCenter("4");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The bind activity is started from the member centre activity, so its intent is read from
        // that activity's shadow.
        Intent bind = shadowOf(act).getNextStartedActivity();
        assertEquals(BindingAct.class.getName(), bind.getComponent().getClassName());
        assertNull(topPanel());
    }

    @Test
    public void customerServiceOpensOnTheSignedAddressTheServerAccepts() throws Exception {
        String name = newName();
        loginMember(name, "secret1");
        GameProxy.openMemberCenter("12");
        settle();
        tap("member_service_btn");
        assertTrue(topPanel() instanceof WebPageView);
        String url = shadowOf(webView((ViewGroup) topPanel())).getLastLoadedUrl();
        // The address carries game_id, account and sid in this order, followed by further
        // parameters after the final &.
        assertTrue(url, url.startsWith(server.customerServiceUrl() + "?game_id=1001&account=" + name + "&sid=12&"));
        String page = get(url);
        assertTrue(page, page.startsWith("200") && page.contains(name));
        // Changing only sid makes the server answer 403, so the remaining parameters are tied to
        // the server id.
        assertTrue(get(url.replace("sid=12", "sid=13")).startsWith("403"));
    }

    private static WebView webView(ViewGroup group) {
        // A depth-first search that returns the first WebView, or null when the tree has none.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) return (WebView) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup) {
                WebView found = webView((ViewGroup) group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
