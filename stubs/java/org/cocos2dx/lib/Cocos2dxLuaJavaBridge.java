/*
 * Stand-in for the Cocos2d-x engine's Lua bridge: there is no Lua VM, so each call is written as
 * one Log.i line (tag "Cocos2dxLuaJavaBridge") and reference counts of retained functions are kept.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";
    private static final Map<Integer, Integer> retainCounts = new HashMap<>();

    private Cocos2dxLuaJavaBridge() {}

    /** Returns the function's new retain count. */
    public static synchronized int retainLuaFunction(int luaFunctionId) {
        int count = retainCounts.getOrDefault(luaFunctionId, 0) + 1;
        retainCounts.put(luaFunctionId, count);
        Log.i(TAG, "retainLuaFunction id=" + luaFunctionId + " count=" + count);
        return count;
    }

    /** Returns the function's remaining retain count (0 when it was not retained). */
    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        int count = Math.max(0, retainCounts.getOrDefault(luaFunctionId, 0) - 1);
        if (count == 0) retainCounts.remove(luaFunctionId); else retainCounts.put(luaFunctionId, count);
        Log.i(TAG, "releaseLuaFunction id=" + luaFunctionId + " count=" + count);
        return count;
    }

    /** Returns 0, as a Lua function returning nothing would. */
    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "callLuaFunctionWithString id=" + luaFunctionId + " value=" + value);
        return 0;
    }
}
