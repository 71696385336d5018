/*
 * Builds MyFirebaseInstanceIDService through Robolectric, hands it a new token and checks that
 * exactly one line carrying that token is logged under MyInstanceIDService.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import com.fenranix.lib.SdkTestCase;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 21: Firebase hands the messaging service a new token. */
public class MyFirebaseInstanceIDServiceTest extends SdkTestCase {

    @Test
    public void newTokenIsLogged() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("fcm-token-1");
        assertEquals(Arrays.asList("onNewToken: fcm-token-1"), ChannelManagerTest.log("MyInstanceIDService"));
    }
}
