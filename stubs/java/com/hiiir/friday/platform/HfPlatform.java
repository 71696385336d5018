/*
 * Stand-in for the FETnet (Friday) payment platform's HfPlatform. buy answers later on the main
 * thread through the calling Activity's onActivityResult with request code 10001, as the platform
 * does: by default the player cancels (RESULT_CANCELED, no data). Only after a test calls
 * setPayForTesting(true) it answers paid: RESULT_OK with an Intent whose parcelable extra
 * "order_result" is a Bundle holding the order.
 */
package com.hiiir.friday.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

public class HfPlatform {
    private static final String TAG = "HfPlatform";
    public static final int REQUEST_CODE = 10001;

    private static final HfPlatform INSTANCE = new HfPlatform();
    private static volatile boolean payForTesting;

    private HfPlatform() {}

    public static HfPlatform getInstance() {
        return INSTANCE;
    }

    /** Test hook: true makes every later buy answer paid, false (the default) cancelled. */
    public static void setPayForTesting(boolean pay) {
        payForTesting = pay;
    }

    public void buy(HfPayInfo payInfo, final Activity activity) {
        final int resultCode;
        final Intent data;
        if (payForTesting) {
            Bundle order = new Bundle();
            order.putString("order_id", UUID.randomUUID().toString());
            order.putString("product_id", payInfo.getProductId());
            order.putString("product_name", payInfo.getProductName());
            order.putDouble("product_price", payInfo.getProductPrice());
            order.putString("cust_id", payInfo.getCustId());
            resultCode = Activity.RESULT_OK;
            data = new Intent().putExtra("order_result", order);
        } else {
            resultCode = Activity.RESULT_CANCELED;
            data = null;
        }
        Log.i(TAG, "buy " + payInfo + " -> " + (resultCode == Activity.RESULT_OK ? "paid" : "cancelled"));
        new Handler(Looper.getMainLooper()).post(() -> deliver(activity, resultCode, data));
    }

    private static void deliver(Activity activity, int resultCode, Intent data) {
        if (activity == null) return;
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, REQUEST_CODE, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver payment result", e);
        }
    }
}
