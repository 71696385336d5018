/*
 * Forwards game-analytics calls from Lua, each a JSON string, to UMGameAgent static methods,
 * picking an overload by which keys are present. JSONException is caught and ignored, so a
 * malformed or incomplete payload records nothing. The singleton also holds the activity and a
 * retained Lua function id. callLuaHandler uses both to send a JSON object back to Lua on the GL
 * thread, so init and registerScriptHandler must come before it.
 */
package org.cocos2dx.utils;

import android.content.Context;

import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class UmengAdapter {

    /**
     * Private, so sInstance stays the only instance.
     */
    private UmengAdapter(){};
    private static UmengAdapter sInstance = new UmengAdapter();
    private Context context;
    public  Cocos2dxActivity activity;
    private int  gameHandler = 0;
    private String channel;

    public static UmengAdapter getInstance(){
        return sInstance;
    }

    /**
     * context must be a Cocos2dxActivity, or the cast throws ClassCastException. callLuaHandler
     * needs the activity set here.
     */
    public static void init(Context context, String channel)
    {
        sInstance.context = context;
        sInstance.channel = channel;
        sInstance.activity = (Cocos2dxActivity)context;
    }

    /**
     * Releases any earlier non-zero handler before retaining the new one; 0 means none is held.
     */
    public static void registerScriptHandler(int handler)
    {
        if (sInstance.gameHandler != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(sInstance.gameHandler);
        }
        Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
        sInstance.gameHandler = handler;
    }

    public static void unregisterScriptHandler()
    {
        Cocos2dxLuaJavaBridge.releaseLuaFunction(sInstance.gameHandler);
        sInstance.gameHandler = 0;
    }

    /**
     * Needs an integer "level"; any JSON error is swallowed and no level is set.
     */
    public static void setPlayerLevel(String content)
    {
        try {
            JSONObject jo = new JSONObject(content);
            UMGameAgent.setPlayerLevel(jo.getInt("level"));
        } catch (JSONException e) {

        }
    }

    public static void startLevel(String content){
        try {
            JSONObject jo = new JSONObject(content);
            UMGameAgent.startLevel(jo.getString("gate"));
        } catch (JSONException e) {
        }
    }

    public static void finishLevel(String content){
        try {
            JSONObject jo = new JSONObject(content);
            UMGameAgent.finishLevel(jo.getString("gate"));
        } catch (JSONException e) {

        }
    }

    public static void failLevel(String content){
        try {
            JSONObject jo = new JSONObject(content);
            UMGameAgent.failLevel(jo.getString("gate"));
        } catch (JSONException e) {

        }
    }

    /**
     * Without "item", only amount, count and source are reported, e.g.
     * {"amount":6,"count":60,"source":1}. With "item", "price" is also required and the item
     * overload is used.
     */
    public static void pay(String content){
        try {
            JSONObject jo = new JSONObject(content);
            if (!jo.has("item"))
            {
               UMGameAgent.pay(jo.getDouble("amount"), jo.getInt("count"),jo.getInt("source"));
            }
            else {
                UMGameAgent.pay(jo.getDouble("amount"), jo.getString("item"), jo.getInt("count"), jo.getDouble("price") ,jo.getInt("source"));
            }
        } catch (JSONException e) {

        }
    }

    public static void buy(String content){
        try {
            JSONObject jo = new JSONObject(content);
            UMGameAgent.buy(jo.getString("item"), jo.getInt("count"), jo.getDouble("price"));
        } catch (JSONException e) {

        }
    }

    public static void use(String content){
        try {
            JSONObject jo = new JSONObject(content);
            UMGameAgent.use(jo.getString("item"), jo.getInt("count"), jo.getDouble("price"));
        } catch (JSONException e) {

        }
    }

    /**
     * Same choice as pay: the "item" key switches to the overload that also needs "price".
     */
    public static void bonus(String content){
        try {
            JSONObject jo = new JSONObject(content);
            if (!jo.has("item"))
            {
                UMGameAgent.bonus(jo.getInt("count"),jo.getInt("source"));
            }
            else {
                UMGameAgent.bonus(jo.getString("item"), jo.getInt("count"), jo.getDouble("price") ,jo.getInt("source"));
            }
        } catch (JSONException e) {

        }
    }

    /**
     * "provider" is optional; "userId" is required in both branches.
     */
    public static void profileSignIn(String content){
        try {
            JSONObject jo = new JSONObject(content);
            if (jo.has("provider"))
            {
                UMGameAgent.onProfileSignIn(jo.getString("provider"), jo.getString("userId"));
            }
            else {
                UMGameAgent.onProfileSignIn(jo.getString("userId"));
            }
        } catch (JSONException e) {

        }
    }
    public static void profileSignOff(){
        UMGameAgent.onProfileSignOff();
    }

    /**
     * Copies the map into a JSON object string and returns -1 if that fails. Otherwise it queues
     * the Lua call on the GL thread and returns 0 at once, before Lua has run. gameHandler is read
     * when the runnable runs, so whichever handler is registered then receives the string.
     */
    public static int callLuaHandler(HashMap<String,String> hashmap)
    {
        String params;
        try {
            JSONObject jsonobj = new JSONObject();
            for (Map.Entry<String, String> entry : hashmap.entrySet()) {
                jsonobj.put(entry.getKey(),entry.getValue());
            }
            params = jsonobj.toString();
        } catch (JSONException e) {
            return -1;
        }

        sInstance.activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.gameHandler,params);
            }
        });

        return 0;
    }

    public static void shareContent(String content){

    }
}
