/*
 * Bridges calls from Lua, each passing a JSON string, to Firebase Analytics, Facebook app events,
 * AppsFlyer, the Facebook share dialog and GameProxy. All static methods share the single
 * sInstance. init fills in its context, activity and SDK handles, so init must run before any
 * event or share method. The tracking methods parse and send on the calling thread.
 * appsFlysUserId, icanMemberCenter, icanUserLogin and facebookShare post their work to the main
 * looper and return before it runs. Parse failures are printed to the log, and that call then
 * sends nothing.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenranix.lib.provision.GameProxy;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager {


    // Implemented in the native library store_codes.
    public static native String storeCode();

    /**
     * Runs when the class is first initialized, binding storeCode to the loaded library. If
     * loading throws UnsatisfiedLinkError, class initialization fails and no member of
     * ChannelManager can be used.
     */
    static
    {
        System.loadLibrary("store_codes");
    }

    /**
     * Every other method dereferences the fields set here, so a call made before init throws
     * NullPointerException.
     */
    public static void init(AppActivity activity,String channel){
        sInstance.context = activity;
        sInstance.activity = activity;
        sInstance.fbLogger = AppEventsLogger.newLogger(activity);
        sInstance.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {}

            @Override
            public void onInstallConversionFailure(String errorMessage) {}

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {}

            @Override
            public void onAttributionFailure(String errorMessage) {}
        };
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, activity);
        // The currency is set before tracking starts, so the af_revenue values that appsFlysEvent
        // sends later are reported in TWD.
        AppsFlyerLib.getInstance().setCurrencyCode("TWD");
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }

    /**
     * Created eagerly and shared by every static method, so there is one set of SDK handles and
     * one retained Lua handler.
     */
    private static ChannelManager sInstance = new ChannelManager();
    private Context context;
    /**
     * Lua function reference id from Cocos2dxLuaJavaBridge; 0 means no handler is held.
     */
    private int  gameHandler = 0;
    private Cocos2dxActivity activity;
    private AppEventsLogger fbLogger;
    private FirebaseAnalytics firebaseAnalytics;

    public static ChannelManager getInstance(){
        return sInstance;
    }

    /**
     * Any earlier non-zero handler is released before the new one is retained, so at most one Lua
     * function stays retained here.
     */
    public static void registerScriptHandler(int handler)
    {
        if (sInstance.gameHandler != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(sInstance.gameHandler);
        }
        Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
        sInstance.gameHandler = handler;
    }

    /**
     * Resetting to 0 keeps a later registerScriptHandler from releasing the same reference again.
     */
    public static void unregisterScriptHandler()
    {
        Cocos2dxLuaJavaBridge.releaseLuaFunction(sInstance.gameHandler);
        sInstance.gameHandler = 0;
    }

    /**
     * Expects an "event" name. When "value" is absent or JSON null, a bundle is filled for three
     * known events. For example, {"event":"ad_effectivelevel","level":7} logs ad_effectivelevel
     * with effectivelevel=7, and an unlisted name gets an empty bundle. When "value" is present,
     * the event is logged with no parameters. A missing required field throws JSONException, and
     * nothing is logged.
     */
    public static void firebaseEvent(String content){
        try {
            JSONObject jo = new JSONObject(content);
            String event =  jo.getString("event");
            if (jo.isNull("value")){
                Bundle bundle = new Bundle();
                if (event.equals("ad_effectivelevel")){
                    bundle.putInt("effectivelevel", jo.getInt("level"));
                }
                else if (event.equals("ad_login"))
                {
                    bundle.putString("login", jo.getString("uid"));
                }
                else if (event.equals("ad_createrole"))
                {
                    bundle.putString("createrole", jo.getString("uid"));
                }

                sInstance.firebaseAnalytics.logEvent(event, bundle);
            }
            else{
                sInstance.firebaseAnalytics.logEvent(event, null);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void firebaseProperty(String content){

    }

    /**
     * The "level" event is sent under the standard name fb_mobile_level_achieved, with fb_level
     * taken from the "level" field. Every other name is logged as given, with no parameters.
     */
    public static void facebookEvent(String content){
        try {
            JSONObject jo = new JSONObject(content);
            String event =  jo.getString("event");
            if (event.equals("level")){
                Bundle  bundle = new Bundle();
                bundle.putString("fb_level", jo.getString("level"));
                sInstance.fbLogger.logEvent("fb_mobile_level_achieved",bundle);
            }
            else
            {
                sInstance.fbLogger.logEvent(event);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the value map according to the event name. For example,
     * {"event":"ican_level","serverId":"s1","level":12} is tracked as ican_level with server=s1
     * and level=12. Names the switch does not match are still tracked, with an empty map. A field
     * missing from a matched case throws before trackEvent, so nothing is sent.
     */
    public static void appsFlysEvent(String content){
        try {
            JSONObject jo = new JSONObject(content);
            Map<String, Object> eventValues = new HashMap<String, Object>();
            String event =  jo.getString("event");
            switch (event){
                case "ican_register":
                {
                    eventValues.put("value", true);
                    break;
                }

                case "ican_login":
                case "ican_active":
                case "ican_create":
                case "ican_valid_user":
                {
                    eventValues.put("value", jo.getString("serverId"));
                    break;
                }

                case "ican_level":
                {
                    eventValues.put("server", jo.getString("serverId"));
                    eventValues.put("level", jo.getInt("level"));
                    break;
                }

                case "ican_payment":
                {
                    eventValues.put("server", jo.getString("serverId"));
                    // The revenue key af_revenue takes the string in the "rmb" field.
                    eventValues.put("af_revenue", jo.getString("rmb"));
                    break;
                }

                case "ad_firstpay":
                {
                    eventValues.put("ad_firstpay", 1);
                    break;
                }
                case "ad_onlevel5":
                case "ad_onlevel10":
                case "ad_onlevel15":
                case "ad_onlevel20":
                case "ad_onlevel25":
                case "ad_onlevel30":
                {
                    eventValues.put("onlevel", 1);
                    break;
                }
            }

            AppsFlyerLib.getInstance().trackEvent(sInstance.context, event,  eventValues);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void appsFlysLogin(String content){

    }

    /**
     * Posted to the main looper, so the user ID is set after this returns, and a parse failure
     * only reaches the log.
     */
    public static void appsFlysUserId(final String content)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject(content);
                    AppsFlyerLib.getInstance().setCustomerUserId(jo.getString("uid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The GameProxy call runs on the main thread with the activity stored by init and the required
     * "serverId" field.
     */
    public static void icanMemberCenter(final String content)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject(content);
                    GameProxy.openMemberCenterAct(sInstance.activity,jo.getString("serverId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Passes the "uid" field to GameProxy.createGameRole on the main thread; without "uid",
     * nothing is called.
     */
    public static void icanUserLogin(final String content)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject(content);
                    GameProxy.createGameRole(jo.getString("uid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * A non-empty "link" shares that URL, and an empty one shares the bitmap decoded from the file
     * path in "image". Both branches need "tag" for the hashtag. "link" must exist even when
     * sharing a photo. The dialog is shown on the main thread over the activity stored by init.
     */
    public static void facebookShare(final String content){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject(content);
                    String link = jo.getString("link");
                    if (link.length() > 0)
                    {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(link))
                                .setShareHashtag(new ShareHashtag.Builder().setHashtag(jo.getString("tag")).build())
                                .build();
                        ShareDialog.show(sInstance.activity, linkContent);
                    }
                    else
                    {
                        String path = jo.getString("image");
                        Bitmap image = BitmapFactory.decodeFile(path);
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(image)
                                .build();
                        SharePhotoContent photoContent = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .setShareHashtag(new ShareHashtag.Builder().setHashtag(jo.getString("tag")).build())
                                .build();
                        ShareDialog.show(sInstance.activity, photoContent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
