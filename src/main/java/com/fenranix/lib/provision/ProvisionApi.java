/*
 * Builds signed parameter sets for the SDK's login, registration, validation, product,
 * payment-list, purchase-verification and payment-step calls, and sends each one through
 * BaseMethod.sendAsyncHttpRequest. Every request method follows the same order: fill a HashMap
 * with game id, platform "G", call-specific fields and a millisecond timestamp, then add "verify",
 * which sign computes over everything already in the map. Results come back through the optional
 * ApiCallBack or under the notification name passed with it. Game id, account, server id and the
 * signing key are read from ProductCatalog, and GameProxy.extra is added to payment calls when it
 * is set.
 */
package com.fenranix.lib.provision;

import android.net.Uri;
import android.util.Log;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionApi {

    /**
     * The base addresses are read once, when the class initializes, from system properties with
     * built-in fallbacks. A property must therefore be set before this class is first used for it
     * to take effect.
     */
    private static String apiBaseUrl = System.getProperty("provision.apiBaseUrl", "https://api.gamesdk.example/mobile/");
    private static String customerServiceUrl = System.getProperty("provision.customerServiceUrl", "http://kf.gamesdk.example/mobile/");
    private static String passportPaymentListUrl = System.getProperty("provision.paymentListUrl", "https://passport.gamesdk.example/payment/mobile/PaymentList/");

    public static int codeFuncStatus = 1000;
    public static int codePaymentStep = 1001;
    public static int codeAccountList = 1002;
    public static int codeInAppList = 1003;
    public static int codeConsume = 1004;
    public static int codeVerify = 1005;
    public static int codeVerifyResult = 1006;

    public static String landingPermission = "sdkuser_landing_permission";
    public static String loginAccountPermission = "sdkuser_login_account_permission";
    public static String loginAccountCallbackPermission = "sdkuser_login_account_callback_permission";
    public static String loginFacebookPermission = "sdkuser_login_facebook_permission";
    public static String loginGuestPermission = "sdkuser_login_guest_permission";
    public static String regbindRegisterPermission = "sdkuser_regbind_register_permission";
    public static String regbindBindPermission = "sdkuser_regbind_bind_permission";

    public static String landingReject = "sdkuser_landing_reject";
    public static String loginAccountReject = "sdkuser_login_account_reject";
    public static String loginAccountCallbackReject = "sdkuser_login_account_callback_reject";
    public static String loginFacebookReject = "sdkuser_login_facebook_reject";
    public static String loginGuestReject = "sdkuser_login_guest_reject";
    public static String regbindRegisterReject = "sdkuser_regbind_register_reject";
    public static String regbindBindReject = "sdkuser_regbind_bind_reject";

    /**
     * Parses the JSON text stored under the "info" key of a callback's info map. A parse failure
     * is logged and yields null, so callers have to check the result.
     */
    public static JSONObject parseInfo(Map<String, String> info){
        try {
            String jsonStr = info.get("info");
            JSONObject json = new JSONObject(jsonStr);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
            return null;
        }

    }

    /**
     * The advertising id fills both advertising_id and uuid. When it is unavailable, both are sent
     * as an empty string, and both are part of the signed text.
     */
    public static void loginGuest(){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("uuid", getAdvertisingId());
            params.put("time", String.valueOf(new Date().getTime()));
            // verify goes in last because sign covers only the keys present at that moment. A
            // field put after this line would be sent but not covered by the signature.
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        // No callback is given, so the outcome is delivered only under the notification name.
        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/login"), params, "api_sdkuser_login_guest", null);
    }

    /**
     * The function code selects which status is queried: queryFuncStatus passes 1 and
     * queryPaymentFuncStatus passes 2.
     */
    private static void requestFuncStatus(int pay, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", ProductCatalog.getAccount());
            params.put("function", ""+pay);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("SdkPlatform/FuncStatus"), params, "api_sdkplatform_funcStatus", completeAction);
    }

    private static void reportPaymentStep(int step, String msg, ApiCallBack completeAction){
        // When step reporting is off, nothing is sent and completeAction never runs.
        if(!ProductCatalog.isStepReportEnabled()){
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", ProductCatalog.getAccount());
            params.put("time", String.valueOf(new Date().getTime()));
            // Step numbers used by the callers below: 1 purchase start, 2 pay-for, 3 purchased
            // items, 4 consume, 5 consume result, 6 verify, 7 verify result.
            params.put("steps", ""+step);
            params.put("info", msg);
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        // The notification name is null, so a step report answers only through completeAction.
        // Every caller in this class passes null for that too.
        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("SdkPlatform/PaymentStep"), params, null, completeAction);
    }

    public static void queryFuncStatus(ApiCallBack completeAction){
        requestFuncStatus(1, completeAction);
    }

    // Reports payment step 4 (consume)
    public static void reportConsume(String consume){
        // For example, consume "abc" is reported with info "consume: abc".
        reportPaymentStep(4, "consume: "+consume, null);
    }

    public static void queryChargeRecords(String account, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("SdkPlatform/ChargeRecords"), params, "api_sdkplatform_record", completeAction);
    }

    /**
     * Sends the same login request as loginAccountWithCallback, with no callback.
     */
    public static void loginAccount(String account, String password){
        loginAccountWithCallback(account, password, null);
    }

    public static void loginAccountWithCallback(String account, String password, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("password", password);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        // Guest, account and Facebook login share this endpoint. Only the notification name tells
        // their answers apart.
        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/login"), params, "api_sdkuser_login_account", completeAction);
    }

    public static void changePassword(String account, String password, String newPassword, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("password", password);
            params.put("new_password", newPassword);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/ChangePwd"), params, "api_sdkuser_changePwd", completeAction);
    }

    public static void queryPaymentListAttached(String account, String toAccount, String network, String serverId, String productId){
        queryPaymentList(account, toAccount, network, serverId, productId, true);
    }

    public static void verifyPurchase(String account, String toAccount, String serverId, String purchaseData, String signature, String productId){
        verifyPurchaseWithCallback(account, toAccount, serverId, purchaseData, signature, productId, null);
    }
    public static void verifyPurchaseWithCallback(String account, String toAccount, String serverId, final String purchaseData, final String signature, String productId, final ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // The purchase is stored locally before any request is sent, so it stays on record if
            // verification never answers or fails. It is removed only when the server answers with
            // status "0".
            AccountStore.getInstance(BaseMethod.getContext()).savePurchase(toAccount, serverId, productId, GameProxy.extra, purchaseData, signature);
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            // Optional fields are left out entirely when null rather than sent empty, which also
            // keeps them out of the signed text.
            if(account != null){
                params.put("account", account);
            }
            if(toAccount != null){
                params.put("to_account", toAccount);
            }
            params.put("inapp_purchase_data", purchaseData);
            params.put("inapp_data_signature", signature);
            if(serverId != null){
                params.put("sid", serverId);
            }
            params.put("time", String.valueOf(new Date().getTime()));
            if(productId != null){
                params.put("product_id", productId);
            }
            if(GameProxy.extra != null){
                params.put("extra", GameProxy.extra);
            }
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkPayment/verify"), params, "api_sdkpayment_verify", new ApiCallBack(){

            @Override
            public void run() {

                // The server's answer is read from the "info" entry of this wrapper's own info
                // map.
                String jsonStr = getInfo().get("info");
                JSONObject json;
                try {
                    json = new JSONObject(jsonStr);
                    // Only status "0" removes the stored purchase. Any other status, a missing
                    // status (optString gives "") or unparseable text leaves it in the store.
                    if(json.optString("status").equals("0")){
                        AccountStore.getInstance(BaseMethod.getContext()).removePurchase(purchaseData, signature);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An unparseable answer is handed on too, so its listener still ends the wait.
                if(completeAction != null){
                    // With a callback, the raw answer is copied into the callback's info map
                    // before it runs. Without one, the answer is broadcast as
                    // "api_sdkpayment_verify".
                    completeAction.getInfo().put("info", jsonStr);
                    completeAction.run();
                }else{
                    BaseMethod.fireNotification("api_sdkpayment_verify", jsonStr);
                }
            }
        });
    }
    /**
     * queryPaymentListAttached passes inApp true, which omits the standalone flag; false adds
     * standalone=1. The answer comes back only as the "api_paymentlist" notification, because no
     * callback is passed.
     */
    public static void queryPaymentList(final String account, final String toAccount, final String network, final String serverId, final String productId, final boolean inApp){
        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("network", network);
            params.put("account", account);
            if(!inApp){
                params.put("standalone", "1");
            }
            // A null server id is sent as "0". Account, network and product_id are put even when
            // null.
            params.put("sid", serverId == null ? "0" : serverId);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("product_id", productId);
            if(toAccount != null){
                params.put("to_account", toAccount);
            }
            if(GameProxy.extra != null){
                params.put("extra", GameProxy.extra);
            }
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        // Posts to the payment-list address itself rather than to a path under the API base.
        BaseMethod.sendAsyncHttpRequest(1, passportPaymentListUrl, params, "api_paymentlist", null);
    }

    public static void validateAccount(String account, String mobile, String country, boolean doChange, String email, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);

            // mobile and country are sent together only when mobile is non-empty. An empty or null
            // email is likewise left out.
            if(mobile != null && mobile.length()>0){
                params.put("mobile", mobile);
                params.put("country", country);
            }
            // doChange adds unbind=1. When it is false, the key is absent rather than set to 0.
            if(doChange){
                params.put("unbind", "1");
            }

            if(email != null && email.length() >0){
                params.put("email", email);
            }


            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/DoValidation"), params, "api_sdkuser_doValidation", completeAction);
    }

    public static String getCustomerServiceUrl(){

        // The result always starts with the base plus "?". It is returned with nothing after that
        // if building the parameters throws.
        String serviceUrl = customerServiceUrl+"?";
        Map<String, Object> params = new HashMap<String, Object>();
        String time;
        String verify;
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", ProductCatalog.getAccount());
            params.put("sid", ProductCatalog.getServerId());
            time = String.valueOf(new Date().getTime());
            // Unlike the other calls, time is cut to its first 10 digits: a 13-digit millisecond
            // value becomes whole seconds. The same string goes into both the signature and the
            // query.
            time = time.substring(0, 10);
            params.put("time", time);
            verify = sign(params);
            params.put("verify", verify);
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
            return serviceUrl;
        }

        // The signature was computed over the raw account and server id, while the query carries
        // them Uri-encoded. game_id, platform and time are appended without encoding.
        serviceUrl += "game_id="+ProductCatalog.getGameId();
        serviceUrl += "&account="+Uri.encode(ProductCatalog.getAccount());;
        serviceUrl += "&sid="+ Uri.encode(ProductCatalog.getServerId());
        serviceUrl += "&platform=G";
        serviceUrl += "&time="+time;
        serviceUrl += "&verify="+verify;
        return serviceUrl;
    }

    private static String buildApiUrl(String path){
        // For example, path "sdkUser/login" gives the base followed by "sdkUser/login/".
        return apiBaseUrl + path + "/";
    }

    // MD5 over the sorted key=value pairs followed by the signing key
    private static String sign(Map<String, Object> params){
        // Keys are sorted in plain string order, so the signed text does not depend on insertion
        // order. For example, account, game_id, platform, sid and time sort in exactly that order.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        // With game_id=7, platform=G and time=99, the text is "game_id=7&platform=G&time=99",
        // followed directly by the signing key with no separator before it.
        StringBuffer buff = new StringBuffer();
        for(int i=0 ;i<keys.size();i++){
            if(buff.length() > 0)  buff.append("&");
            buff.append(keys.get(i));
            buff.append("=");
            // Values are appended in their string form, so a null value becomes the text null.
            buff.append(params.get(keys.get(i)));
        }
        try {
            buff.append(ProductCatalog.getSignKey());
            String md5Str = BaseMethod.md5(buff.toString());
            return md5Str;
        } catch (HashException e) {
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
            // On a hashing failure the error is logged and null is returned.
            return null;
        }
    }

    public static void queryPaymentFuncStatus(ApiCallBack completeAction){
        requestFuncStatus(2, completeAction);
    }

    // Reports payment step 1 with the catalog's product ids
    public static void markPurchaseStart(){
        // Joins the catalog's product ids with commas, so ids p1 and p2 give "p1,p2". An empty
        // catalog reports an empty string.
        String reportStr = "";
        for(int i=0;i<ProductCatalog.getProductIds().size();i++){
            if(reportStr.length() > 0){
                reportStr += ",";
            }
            reportStr += ProductCatalog.getProductIds().get(i);
        }
        reportPaymentStep(1, reportStr, null);
    }

    public static void reportVerify(String verify){
        reportPaymentStep(6, "verify: "+verify, null);
    }

    public static void queryValidationStatus(String account, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/ValidationStatus"), params, "api_sdkuser_validationStatus", completeAction);
    }

    public static void loginFacebook(String token, String id){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("fb_token", token);
            params.put("fb_id", id);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/login"), params, "api_sdkuser_login_facebook", null);
    }

    public static void queryProductList(String account, String productId, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            // With a null productId the key is omitted, which is how queryAllProducts asks for
            // every product.
            if(productId != null){
                params.put("product_id", productId);
            }
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }

        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("SdkPlatform/ProductLists"), params, "api_sdkplatform_product", completeAction);
    }

    public static void checkValidateCode(String account, String mobile, String country, boolean doChange, String code, ApiCallBack completeAction){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            // Unlike validateAccount, country is always sent here, even when mobile is empty.
            if(mobile != null && mobile.length() > 0){
                params.put("mobile", mobile);
            }
            params.put("country", country);
            if(doChange){
                params.put("unbind", "1");
            }
            params.put("code", code);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/CheckValidate"), params, "api_sdkuser_checkValidate", completeAction);
    }

    public static void queryAllProducts(String account, ApiCallBack completeAction){
        queryProductList(account, null, completeAction);
    }

    public static void regbindRegister(String account, String password){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("password", password);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/regbind"), params, "api_sdkuser_regbind_register", null);
    }

    // Reports payment step 3 with the items known to in-app billing
    public static void reportPurchasedProducts() {
        // Joins the purchased items with commas. A null list is reported as an empty string.
        String reportStr = "";
        if(BaseMethod.getInAppBilling().getPurchasedProducts() != null){
            for(int i=0;i<BaseMethod.getInAppBilling().getPurchasedProducts().size();i++){
                if(reportStr.length() > 0){
                    reportStr += ",";
                }
                reportStr += BaseMethod.getInAppBilling().getPurchasedProducts().get(i);
            }
        }
        reportPaymentStep(3, reportStr, null);
    }

    public static void regbindBind(String account, String password){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("password", password);
            // Unlike register, bind also sends the advertising id as uuid.
            params.put("uuid", getAdvertisingId());
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/regbind"), params, "api_sdkuser_regbind_bind", null);
    }

    // Advertising id, or an empty string when it is not available
    private static String getAdvertisingId(){
        // The id is read fresh on every call, so an id that arrives later is picked up by the next
        // request.
        String id = BaseMethod.advertisingId;
        if(id == null) id = "";
        return id;
    }

    public static void createAccount(String account, String serverId){
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", ProductCatalog.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            // A null server id is sent as "0", as in queryPaymentList.
            params.put("sid", serverId == null ? "0" : serverId);
            params.put("time", String.valueOf(new Date().getTime()));
            params.put("verify", sign(params));
        }catch (ProvisionException e){
            e.printStackTrace();
            Log.e("provision", e.getMessage(), e);
        }


        BaseMethod.sendAsyncHttpRequest(1, buildApiUrl("sdkUser/create"), params, "api_sdkuser_create", null);
    }
    public static void reportPayFor(String payFor, String status){
        // For example, payFor "x" with status "ok" gives "payFor:x ; status:ok".
        reportPaymentStep(2, "payFor:"+payFor+" ; status:"+status, null);
    }

    public static void reportConsumeResult(String consume, String result){
        // For example, consume "c1" with result "ok" gives "consume c1 result: ok".
        reportPaymentStep(5, "consume "+consume+" result: "+result, null);
    }

    public static void reportVerifyResult(String verify, String result){
        // Formatted like the consume result, with "verify" in place of "consume".
        reportPaymentStep(7, "verify "+verify+" result: "+result, null);
    }

}
