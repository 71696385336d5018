/*
 * Checks that start has handed the SDK game id 1001, the two product ids and the test's own
 * activity, that opening the login shows a LoginView holding its five buttons, and that
 * ChannelManager reports the googleplay store code.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.SdkTestCase;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.login.LoginView;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends SdkTestCase {

    @Test
    public void startGivesTheSdkTheGameAndOpensTheLoginPanel() {
        assertEquals("1001", ProductCatalog.getGameId());
        assertEquals(Arrays.asList("gem_60", "gem_300"), ProductCatalog.getProductIds());
        // Compared with == on purpose, so the SDK must hold this very activity object, not merely
        // an equal one.
        assertTrue(BaseMethod.getContext() == activity);

        assertTrue(GameProxy.openLogin());
        settle();
        assertTrue(topPanel() instanceof LoginView);
        for (String button : new String[]{"ican_loginbtn", "fb_loginbtn", "register_btn", "visitors_loginbtn", "visitorsbind_btn"}) {
            // The button id doubles as the assertion message, so a failure names the button that
            // was not found.
            assertNotNull(button, find(button));
        }
    }

    @Test
    public void storeCodeIsGooglePlays() {
        assertEquals("googleplay", ChannelManager.storeCode());
    }
}
