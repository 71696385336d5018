/*
 * Wraps a billing helper so the rest of the library can query, buy and consume in-app products,
 * and reports each step through ProvisionApi and BaseMethod notifications. Setup starts in the
 * constructor, and its callback always queries existing purchases. Each owned catalog product is
 * consumed through consumeListener. purchaseProduct launches a purchase flow, stores the result in
 * pendingPurchase, then consumes it up to three times before verifying it with the caller's
 * account data. The pending purchase and the helper are read back through
 * BaseMethod.getInAppBilling(), so that instance must be this one for the purchase flow to act on
 * its own state.
 */
package com.fenranix.lib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import billing.BillingHelper;
import billing.BillingResult;
import billing.Inventory;
import billing.Purchase;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import java.util.ArrayList;

/**
 * Wraps the billing helper for one context. The constructor starts setup, and the inventory
 * query and the consumption of owned products follow from its callbacks.
 */
public class InAppBilling {
    public static boolean initialized;
    private final String logTag = "inAppBilling";
    private Context context;
    private BillingHelper billingHelper;
    private Purchase pendingPurchase;
    private ArrayList<String> purchasedProducts = new ArrayList<String>();
    private Inventory inventory;
    /**
     * Static, so it is shared by every instance. It becomes true only after a successful setup,
     * and nothing here sets it back to false.
     */
    public static Boolean setupDone = false;

    /**
     * The context is later cast to Activity for the purchase flow and for alerts, so it must be an
     * Activity.
     */
    public InAppBilling(Context context, String publicKey){
        this.context = context;
        // The field is still null on a new instance, so each construction creates, configures and
        // starts its own helper.
        if (billingHelper == null) {
            billingHelper = new BillingHelper(context, publicKey);
            billingHelper.enableDebugLogging(true);
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Log.e(logTag, "Problem setting up In-app Billing: " + result);
                        BaseMethod.fireNotification("inAppBilling_startSetupFailed", null);
                    } else {
                        BaseMethod.fireNotification("inAppBilling_startSetupSuccess", null);
                        // Set after the success notification is fired, so handlers of that
                        // notification may still read false.
                        setupDone = true;
                    }
                    Log.d(logTag, "Setup successful. Querying inventory.");

                    // The query runs after both success and failure. A RuntimeException is caught
                    // and shown as a toast so it does not escape the setup callback.
                    try {
                        billingHelper.queryPurchases(queryListener);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        BaseMethod.toast("IAP初始失敗");
                    }


                }
            });
        }
    }



    /**
     * On error, inventory is cleared, an alert is shown, and afterFailedQueryPurchase fires
     * instead of afterQueryPurchase. Otherwise every catalog id that inventory.hasPurchase accepts is
     * recorded and consumed, and afterQueryPurchase fires even when inventory is null.
     */
    public BillingHelper.QueryListener queryListener = new BillingHelper.QueryListener() {
        public void onQueryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d(logTag, "Error query bought product: " + result);
                InAppBilling.this.inventory = null;
                BaseMethod.newAlertDialog("錯誤", "查詢商品發生異常，請稍後再試");
                BaseMethod.fireNotification("afterFailedQueryPurchase", null);
                return;
            }
            // Stored even when null, so a later read cannot tell a null inventory from no query at
            // all.
            InAppBilling.this.inventory = inventory;
            if (inventory != null) {
                ProvisionApi.reportPurchasedProducts();
                // consume every owned product from the catalog
                for (int i = 0; i < ProductCatalog.getProductIds().size(); i++) {
                    if (inventory.hasPurchase(ProductCatalog.getProductIds().get(i))){
                        purchasedProducts.add(ProductCatalog.getProductIds().get(i));
                        BaseMethod.paymentLoading();
                        ProvisionApi.reportConsume(ProductCatalog.getProductIds().get(i));
                        // Consumption is asynchronous and finishes in consumeListener, one
                        // callback per owned product.
                        billingHelper.consume(inventory.getPurchase(ProductCatalog.getProductIds().get(i)), consumeListener);
                    }
                }
            }
            // Fired once all consumes have been started, not once they have finished.
            BaseMethod.fireNotification("afterQueryPurchase", null);

        }

    };

    /**
     * Returns the field itself rather than a copy, so callers see later additions and can change
     * the list.
     */
    public ArrayList<String> getPurchasedProducts() {
        return purchasedProducts;
    }

    /**
     * Handles consumes started by the inventory query. Results are reported under purchase.getProductId(),
     * and verification is sent with null account, server, role and product id.
     */
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            Log.d(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);


            if (billingHelper == null) {
                return;
            }

            if (result.isSuccess()) {
                    ProvisionApi.reportConsumeResult(purchase.getProductId(), "success");
                    ProvisionApi.reportVerify(purchase.getProductId());
                    ProvisionApi.verifyPurchase(null, null, null, purchase.getOriginalJson(), purchase.getSignature(), null);
                Log.d(logTag, "Consumption successful. Provisioning.");
            } else {
                // The failure status is "failure:" followed by the helper's message, the same
                // format the purchase flow uses.
                ProvisionApi.reportConsumeResult(purchase.getProductId(), "failure:"+result.getMessage());
                reportError("Error while consuming: " + result);
            }
            Log.d(logTag, "End consumption flow.");
        }
    };

    /**
     * Logs the message, then shows it in a dialog. That needs an Activity context, because
     * showAlert casts it.
     */
    void reportError(String message) {
        Log.e(logTag, "**** TrivialDrive Error: " + message);
        showAlert("Error: " + message);
    }

    public void purchaseProduct(final String productId, final String payload, final String account, final String toAccount, final String serverId) {
        BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, final Purchase purchase) {
                // Once the helper is gone, the result is dropped without any report.
                if (billingHelper == null) return;
                if (result.isFailure()) {
                    ProvisionApi.reportPayFor(productId, "failure:" + result.getMessage());
                    Log.d(logTag, "Error purchasing: " + result);
                    // Only failures clear the pending purchase. A success replaces it below.
                    pendingPurchase = null;
                    Log.e("BillingKit", "============error code: "+result.getResponse());

                    // Every failure is reported above. Responses -1005 and 1 then end silently,
                    // and any other response fires inAppBilling_purchaseFailed with the caller's
                    // payload.
                    if (result.getResponse() == -1005) {
                        // no failure notification for this response code
                    } else if (result.getResponse() == 1) {
                        // no failure notification for this response code
                    } else {
                        BaseMethod.fireNotification("inAppBilling_purchaseFailed", payload);
                    }
                    return;
                }
                ProvisionApi.reportPayFor(productId, "success");
                // The consume and both retries read the purchase back through
                // BaseMethod.getInAppBilling().getPendingPurchase(). If another purchase succeeds
                // before a delayed retry runs, that retry consumes the newer purchase.
                pendingPurchase = purchase;
                BaseMethod.paymentLoading();
                ProvisionApi.reportConsume(productId);

                // consume the purchase, retrying twice after a delay on failure
                BaseMethod.getInAppBilling().getBillingHelper().consume(BaseMethod.getInAppBilling().getPendingPurchase(), new BillingHelper.ConsumeListener() {
                    @Override
                    public void onConsumeFinished(Purchase consumed, BillingResult result) {
                        if (result.isSuccess()) {
                            ProvisionApi.reportConsumeResult(productId, "success");
                            ProvisionApi.reportVerify(productId);
                            // Unlike consumeListener, verification here carries the caller's
                            // account, toAccount, serverId and productId.
                            ProvisionApi.verifyPurchase(account, toAccount, serverId, consumed.getOriginalJson(), consumed.getSignature(), productId);
                            Log.d(logTag, "Consumption successful. Provisioning.");
                        } else {
                            ProvisionApi.reportConsumeResult(productId, "failure:"+result.getMessage());
                            // Only the first failed attempt shows an alert. The two retries report
                            // their result but show nothing.
                            reportError("Error while consuming: " + result);
                            // The no-argument Handler binds to the calling thread's Looper, so
                            // this callback must run on a thread that has one. The retry runs 1000
                            // ms after the first failure.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BaseMethod.getInAppBilling().getBillingHelper().consume(BaseMethod.getInAppBilling().getPendingPurchase(), new BillingHelper.ConsumeListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase consumed, BillingResult result) {
                                            if (result.isSuccess()) {
                                                ProvisionApi.reportConsumeResult(productId, "success");
                                                ProvisionApi.reportVerify(productId);
                                                ProvisionApi.verifyPurchase(account, toAccount, serverId, consumed.getOriginalJson(), consumed.getSignature(), productId);
                                                return;
                                            } else {
                                                ProvisionApi.reportConsumeResult(productId, "failure:"+result.getMessage());
                                            }

                                            // Reached only when the second attempt fails. The
                                            // third attempt runs 3000 ms later, so the last try
                                            // comes about 4 seconds after the first failure, plus
                                            // the time the consumes take.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BaseMethod.getInAppBilling().getBillingHelper().consume(BaseMethod.getInAppBilling().getPendingPurchase(), new BillingHelper.ConsumeListener() {
                                                        @Override
                                                        public void onConsumeFinished(Purchase consumed, BillingResult result) {
                                                            if (result.isSuccess()) {
                                                                ProvisionApi.reportConsumeResult(productId, "success");
                                                                ProvisionApi.reportVerify(productId);
                                                                ProvisionApi.verifyPurchase(account, toAccount, serverId, consumed.getOriginalJson(), consumed.getSignature(), productId);
                                                                return;
                                                            } else {
                                                                ProvisionApi.reportConsumeResult(productId, "failure:"+result.getMessage());
                                                                // Fired once after the third failed consume. No
                                                                // further retry is scheduled, and pendingPurchase
                                                                // still holds the purchase.
                                                                BaseMethod.fireNotification("consume_failed_3times", null);
                                                                return;
                                                            }

                                                        }
                                                    });
                                                }
                                            }, 3 * 1000);
                                        }
                                    });
                                }
                            }, 1 * 1000);
                        }
                    }
                });
            }
        };
        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here. 10001 is the request code passed with the flow.
        billingHelper.launchPurchaseFlow((Activity) context, productId, 10001, purchaseListener, payload);
    }

    public Purchase getPendingPurchase() {
        return pendingPurchase;
    }

    /**
     * Shows the message with a single OK button. The context must be an Activity, because its
     * window's system UI visibility is read.
     */
    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(logTag, "Showing alert dialog: " + message);
        AlertDialog dialog = bld.create();
        // The dialog is shown while not focusable, takes on the activity's system UI visibility
        // flags, and only then becomes focusable. Doing these steps in this order keeps the
        // activity's system bar state while the dialog appears.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        int systemUiVisibility = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
        dialog.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * The purchase flow reaches the helper through this getter via BaseMethod.getInAppBilling()
     * rather than through the field.
     */
    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

}
