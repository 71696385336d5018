/*
 * Hosts one purchase flow. The launching intent carries account, target account, product, server
 * and extra strings, which ReceiverActivity.onCreate loads through restoreState before this
 * class's onCreate hands them to GameProxy.openPayment. When the payment channel is the default
 * provider and the Play Store is installed, in-app billing is initialized first. Three
 * purchase-outcome broadcasts release billing, close GameProxy and finish the activity shortly
 * afterwards. The five strings survive recreation through saveState and restoreState.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

public class PaymentAct extends ReceiverActivity {

    /**
     * Purchase parameters. They stay null until restoreState fills them, and a key that was never
     * supplied reads back as null.
     */
    String account;
    String toAccount;
    String productId;
    String serverId;
    String extra;

    /**
     * The intent targets the runtime class of this instance, so a subclass instance yields an
     * intent for the subclass. The extra keys must match the ones restoreState reads.
     */
    public Intent createPaymentIntent(Context context,String account, String toAccount, String productId, String serverId, String extra){
        Intent intent;
        intent = new Intent(context, getClass());
        intent.putExtra("account",account);
        intent.putExtra("toAccount",toAccount);
        intent.putExtra("productId",productId);
        intent.putExtra("serverId",serverId);
        intent.putExtra("extra",extra);
        return intent;
    }

    @Override
    void registerCloseListeners() {
        super.registerCloseListeners();
        // All three outcomes run the same teardown. Billing is released only when it was
        // initialized, the proxy is closed, and finish is posted on the main UI handler to run 300
        // ms after both calls have returned.
        listenBroadcast("afterPurchase", new ApiCallBack() {
            @Override
            public void run() {
                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingHelper().release();
                GameProxy.close();
                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PaymentAct.this.finish();
                    }
                }, 300);
            }
        });
        listenBroadcast("afterCancelPurchase", new ApiCallBack() {
            @Override
            public void run() {
                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingHelper().release();
                GameProxy.close();
                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PaymentAct.this.finish();
                    }
                }, 300);
            }
        });
        listenBroadcast("afterFailedPurchase", new ApiCallBack() {
            @Override
            public void run() {
                if (BaseMethod.getInAppBilling() != null) BaseMethod.getInAppBilling().getBillingHelper().release();
                GameProxy.close();
                BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PaymentAct.this.finish();
                    }
                }, 300);
            }
        });
    }

    @Override
    public void saveState(Bundle outState){
        // Only non-null values are written, so an absent key comes back as null in restoreState.
        if(account != null){
            outState.putString("account", account);
        }

        if(toAccount != null){
            outState.putString("toAccount", toAccount);
        }

        if(productId != null){
            outState.putString("productId", productId);
        }

        if(serverId != null){
            outState.putString("serverId", serverId);
        }

        if(extra != null){
            outState.putString("extra", extra);
        }
    }
    @Override
    public void restoreState(Bundle savedInstanceState){
        // A null bundle means a fresh start, so values come from the launching intent. Otherwise
        // the saved bundle is used and the intent is ignored.
        if(savedInstanceState == null){
            account = getIntent().getStringExtra("account");
            toAccount = getIntent().getStringExtra("toAccount");
            productId = getIntent().getStringExtra("productId");
            serverId = getIntent().getStringExtra("serverId");
            extra = getIntent().getStringExtra("extra");
        }else{
            account = savedInstanceState.getString("account");
            toAccount = savedInstanceState.getString("toAccount");
            productId = savedInstanceState.getString("productId");
            serverId = savedInstanceState.getString("serverId");
            extra = savedInstanceState.getString("extra");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Billing is set up only for the default provider. Other channels go straight to
        // openPayment without it, and so does a default-provider device that lacks the Play Store,
        // after an error is logged.
        if(GameProxy.createExtra.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_DEFAULT)){
            if(BaseMethod.isGooglePlayInstalled(this)){
                Log.w("info", "== InAppBilling initializing");
                BaseMethod.initInAppBilling();
            }else{
                Log.e("error", "google play store was not installed");
            }
        }

        // The fields are already filled here because super.onCreate ran restoreState before
        // returning.
        GameProxy.openPayment(account, toAccount, productId, serverId, extra);
        registerCloseListeners();
    }
}
