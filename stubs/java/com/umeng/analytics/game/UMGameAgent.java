/* Stand-in for the Umeng game analytics UMGameAgent: each call is written as one Log.i line (tag "UMGameAgent"). */
package com.umeng.analytics.game;

import android.util.Log;

/**
 * Unlike Umeng's game analytics, which records these level, payment, item and sign-in events for
 * its statistics service, every method here only writes one log line: nothing is stored, counted
 * or sent.
 */
public class UMGameAgent {
    private static final String TAG = "UMGameAgent";

    private UMGameAgent() {}

    public static void setPlayerLevel(int level) {
        Log.i(TAG, "setPlayerLevel level=" + level);
    }

    public static void startLevel(String level) {
        Log.i(TAG, "startLevel gate=" + level);
    }

    public static void finishLevel(String level) {
        Log.i(TAG, "finishLevel gate=" + level);
    }

    public static void failLevel(String level) {
        Log.i(TAG, "failLevel gate=" + level);
    }

    public static void pay(double amount, int count, int source) {
        Log.i(TAG, "pay amount=" + amount + " count=" + count + " source=" + source);
    }

    public static void pay(double amount, String item, int count, double price, int source) {
        Log.i(TAG, "pay amount=" + amount + " item=" + item + " count=" + count + " price=" + price + " source=" + source);
    }

    public static void buy(String item, int count, double price) {
        Log.i(TAG, "buy item=" + item + " count=" + count + " price=" + price);
    }

    public static void use(String item, int count, double price) {
        Log.i(TAG, "use item=" + item + " count=" + count + " price=" + price);
    }

    public static void bonus(int count, int source) {
        Log.i(TAG, "bonus count=" + count + " source=" + source);
    }

    public static void bonus(String item, int count, double price, int source) {
        Log.i(TAG, "bonus item=" + item + " count=" + count + " price=" + price + " source=" + source);
    }

    public static void onProfileSignIn(String userId) {
        Log.i(TAG, "onProfileSignIn userId=" + userId);
    }

    public static void onProfileSignIn(String provider, String userId) {
        Log.i(TAG, "onProfileSignIn provider=" + provider + " userId=" + userId);
    }

    public static void onProfileSignOff() {
        Log.i(TAG, "onProfileSignOff");
    }
}
