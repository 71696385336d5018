/*
 * Drives UmengAdapter's static entry points with the JSON strings the Lua side sends, then
 * compares the calls recorded for UMGameAgent and Cocos2dxLuaJavaBridge through
 * ChannelManagerTest.log. The expected lists show which inputs are dropped: a call missing a key
 * it needs, or whose level is not a number, adds no entry at all. Values are logged in the type
 * the adapter passes on, so a price of 1 comes back as 1.0.
 */
package org.cocos2dx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fenranix.lib.SdkTestCase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.cocos2dx.lua.ChannelManagerTest;
import org.cocos2dx.lua.UmengShare;
import org.junit.Test;

/** Job 21, UmengAdapter: the Lua scripts' analytics calls and the answer back to Lua. */
public class UmengAdapterTest extends SdkTestCase {

    @Test
    public void callLuaHandlerSendsTheMapToTheRegisteredFunctionOnTheGlThread() throws Exception {
        Field shared = UmengShare.class.getDeclaredField("sAdapter");
        shared.setAccessible(true);
        // UmengShare's sAdapter field is read by reflection and must be the very UmengAdapter
        // singleton, not another instance.
        assertSame(UmengAdapter.getInstance(), shared.get(null));

        UmengAdapter.registerScriptHandler(11);
        HashMap<String, String> answer = new HashMap<String, String>();
        answer.put("code", "1");
        // callLuaHandler returns 0 and retains function 11 at once, but the Lua call itself only
        // runs on the GL thread during settle(), so only the retain is logged at this point.
        assertEquals(0, UmengAdapter.callLuaHandler(answer));
        assertEquals(Arrays.asList("retainLuaFunction id=11 count=1"), ChannelManagerTest.log("Cocos2dxLuaJavaBridge"));
        settle();
        UmengAdapter.registerScriptHandler(12);
        UmengAdapter.unregisterScriptHandler();
        // The map reaches Lua as the JSON text {"code":"1"}; every retained function ends at count
        // 0, with 11 released before 12 is retained and 12 released by unregisterScriptHandler.
        assertEquals(Arrays.asList("retainLuaFunction id=11 count=1", "callLuaFunctionWithString id=11 value={\"code\":\"1\"}",
                "releaseLuaFunction id=11 count=0", "retainLuaFunction id=12 count=1", "releaseLuaFunction id=12 count=0"),
                ChannelManagerTest.log("Cocos2dxLuaJavaBridge"));
    }

    @Test
    public void levelAndItemCallsCarryTheirValues() {
        UmengAdapter.setPlayerLevel("{\"level\":15}");
        // A level that is not a number is dropped, so only level 15 appears in the expected log.
        UmengAdapter.setPlayerLevel("{\"level\":\"high\"}");
        UmengAdapter.startLevel("{\"gate\":\"1-3\"}");
        UmengAdapter.finishLevel("{\"gate\":\"1-3\"}");
        UmengAdapter.failLevel("{\"gate\":\"1-4\"}");
        // failLevel reads the gate key, so this call keyed level leaves no entry.
        UmengAdapter.failLevel("{\"level\":\"1-4\"}");
        UmengAdapter.buy("{\"item\":\"sword\",\"count\":2,\"price\":9.5}");
        UmengAdapter.use("{\"item\":\"potion\",\"count\":3,\"price\":1}");
        // Without a price the use call is dropped; the integer price 1 above is logged as the
        // double 1.0.
        UmengAdapter.use("{\"item\":\"potion\",\"count\":3}");
        assertEquals(Arrays.asList("setPlayerLevel level=15", "startLevel gate=1-3", "finishLevel gate=1-3",
                "failLevel gate=1-4", "buy item=sword count=2 price=9.5", "use item=potion count=3 price=1.0"),
                ChannelManagerTest.log("UMGameAgent"));
    }

    @Test
    public void payAndBonusTakeTheItemFormWhenAnItemIsGiven() {
        UmengAdapter.pay("{\"amount\":30,\"count\":60,\"source\":1}");
        UmengAdapter.pay("{\"amount\":30,\"item\":\"gem\",\"count\":60,\"price\":0.5,\"source\":1}");
        // pay without an item logs amount, count and source; once an item is named a price is
        // needed too, so this priceless item call is dropped.
        UmengAdapter.pay("{\"amount\":30,\"item\":\"gem\",\"count\":60,\"source\":1}");
        UmengAdapter.bonus("{\"count\":5,\"source\":2}");
        UmengAdapter.bonus("{\"item\":\"gem\",\"count\":5,\"price\":0.5,\"source\":2}");
        // bonus without a source is dropped.
        UmengAdapter.bonus("{\"count\":5}");
        assertEquals(Arrays.asList("pay amount=30.0 count=60 source=1",
                "pay amount=30.0 item=gem count=60 price=0.5 source=1", "bonus count=5 source=2",
                "bonus item=gem count=5 price=0.5 source=2"), ChannelManagerTest.log("UMGameAgent"));
    }

    @Test
    public void profileSignInNamesTheProviderWhenGivenAndSignOffFollows() {
        UmengAdapter.profileSignIn("{\"userId\":\"u1\"}");
        UmengAdapter.profileSignIn("{\"provider\":\"FB\",\"userId\":\"u2\"}");
        // A sign-in without userId is dropped; the provider is logged only when it is given.
        UmengAdapter.profileSignIn("{\"provider\":\"FB\"}");
        UmengAdapter.profileSignOff();
        assertEquals(Arrays.asList("onProfileSignIn userId=u1", "onProfileSignIn provider=FB userId=u2", "onProfileSignOff"),
                ChannelManagerTest.log("UMGameAgent"));
    }
}
