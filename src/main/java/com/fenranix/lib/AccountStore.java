/*
 * Keeps the SDK's device-side state in one private SharedPreferences file: the saved login, the
 * two login-form flags, the dock corner and a JSON list of purchase receipts. One instance per
 * process is built from the application context, and every getter reads straight from the
 * preferences, so nothing is cached in fields. Each write goes through apply, which updates the
 * in-memory preferences at once and writes to disk later, so a read right after a save already
 * sees the new value. The receipt list is rewritten whole on every save or remove.
 */
package com.fenranix.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the SDK keeps on the device: the saved login, the login form's options, the floating
 * button's corner and the purchase receipts that the server has not verified yet.
 */
public class AccountStore {

    /**
     * Built by the first getInstance call and kept for the life of the process.
     */
    private static AccountStore instance;
    private final SharedPreferences prefs;

    private AccountStore(Context context) {
        // The application context is kept rather than the caller's, so holding this singleton does
        // not keep an activity alive; every caller shares the "account_store" file.
        prefs = context.getApplicationContext().getSharedPreferences("account_store", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance; the context
     * passed by any later call is ignored.
     */
    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) instance = new AccountStore(context);
        return instance;
    }

    public String getAccount() {
        return prefs.getString("account", null);
    }

    public String getPassword() {
        return prefs.getString("password", null);
    }

    /**
     * Both values go in one edit, so a reader never sees an account paired with an older password.
     */
    public void saveAccount(String account, String password) {
        prefs.edit().putString("account", account).putString("password", password).apply();
    }

    /** Null when never set. */
    public Boolean getRememberPassword() {
        // The contains check is what makes the result three-valued; once the key is set, the
        // default true is never used.
        return prefs.contains("remember") ? prefs.getBoolean("remember", true) : null;
    }

    public void setRememberPassword(boolean remember) {
        prefs.edit().putBoolean("remember", remember).apply();
    }

    /** Null when never set. */
    public Boolean getAutoLogin() {
        return prefs.contains("auto_login") ? prefs.getBoolean("auto_login", true) : null;
    }

    public void setAutoLogin(boolean autoLogin) {
        prefs.edit().putBoolean("auto_login", autoLogin).apply();
    }

    /** The login form's two ticks. */
    public void saveLoginOptions(boolean remember, boolean autoLogin) {
        // Writes both flags in one edit; afterwards both tri-state getters return non-null.
        prefs.edit().putBoolean("remember", remember).putBoolean("auto_login", autoLogin).apply();
    }

    /** 1 top left, 2 top right, 3 bottom right, 4 bottom left. */
    public int getDockCorner() {
        // Defaults to 1, the top-left corner, when no corner has been saved.
        return prefs.getInt("dock_corner", 1);
    }

    public void setDockCorner(int corner) {
        prefs.edit().putInt("dock_corner", corner).apply();
    }

    public List<Map<String, String>> getPurchases() {
        // An empty list is returned when nothing is saved, because the default is "[]". Gson
        // builds a mutable list, which savePurchase and removePurchase rely on when they add to it
        // or remove from it.
        return BaseMethod.getGson().fromJson(prefs.getString("purchases", "[]"),
                new TypeToken<List<Map<String, String>>>() {}.getType());
    }

    /**
     * Appends one receipt to the saved list; the same receipt saved twice is kept twice.
     */
    public void savePurchase(String toAccount, String serverId, String productId, String extra,
                             String purchaseData, String signature) {
        List<Map<String, String>> list = getPurchases();
        Map<String, String> receipt = new HashMap<String, String>();
        receipt.put("to_account", toAccount);
        receipt.put("sid", serverId);
        receipt.put("product_id", productId);
        receipt.put("extra", extra);
        receipt.put("purchase_data", purchaseData);
        receipt.put("signature", signature);
        list.add(receipt);
        prefs.edit().putString("purchases", BaseMethod.getGson().toJson(list)).apply();
    }

    public void removePurchase(String purchaseData, String signature) {
        List<Map<String, String>> list = getPurchases();
        for (Iterator<Map<String, String>> it = list.iterator(); it.hasNext(); ) {
            Map<String, String> receipt = it.next();
            // String.valueOf turns a null argument into "null" instead of throwing, so a null
            // argument never matches a receipt lacking that entry. Every receipt matching both the
            // data and the signature is removed, duplicates included.
            if (String.valueOf(purchaseData).equals(receipt.get("purchase_data"))
                    && String.valueOf(signature).equals(receipt.get("signature"))) it.remove();
        }
        prefs.edit().putString("purchases", BaseMethod.getGson().toJson(list)).apply();
    }
}
