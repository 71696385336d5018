/*
 * Stand-in for the Google Play in-app billing helper (this part: the helper itself and its
 * listener interfaces). Written from the callers only; nothing here talks to Google Play.
 *
 * Roles in this package: BillingHelper = the helper, BillingResult = the result of an operation,
 * Inventory = the inventory a query answers, Purchase = a purchase.
 *
 * Behaviour. Every answer comes later, posted to the main Looper
 * (new Handler(Looper.getMainLooper()).post), never inside the call itself.
 *  - startSetup(listener) starts setup and answers success; setup is finished when that answer runs.
 *  - queryPurchases(listener) throws IllegalStateException when setup has not finished or the helper
 *    was released; otherwise it answers success with an inventory of the purchases still owned.
 *  - launchPurchaseFlow(Activity, productId, requestCode, listener, payload) is the purchase flow. As Google Play does, it
 *    answers through the launching Activity's onActivityResult(requestCode, resultCode, data)
 *    (RESULT_CANCELED with no data for an unpaid flow answering -1005, otherwise RESULT_OK with a
 *    "RESPONSE_CODE" extra); the activity hands it to handleActivityResult, which tells the
 *    listener. An activity that does not hand it on leaves the flow pending. The listener gets a
 *    failed result with no purchase (response -1005 "User canceled.", see
 *    setUnpaidResponseForTesting) unless setPayForTesting(true) was called; then it answers
 *    success and a purchase whose original JSON is
 *      {"orderId":"GPA.0000-0000-0000-00001","packageName":"<context package>",
 *       "productId":"<id>","purchaseTime":<ms>,"purchaseState":0,
 *       "developerPayload":"<payload as passed>","purchaseToken":"<uuid>"}
 *    (one line, keys in that order) and whose signature is sign(json). A product already owned
 *    answers response 7 "Item Already Owned" with no purchase, to the listener without an activity
 *    result. Only one flow may be pending: a
 *    second launch while one is pending throws IllegalStateException (callers check isBusy()).
 *    handleActivityResult with the pending flow's request code finishes that flow at once.
 *  - A purchase that is paid stays owned until it is consumed. Owned purchases live in a static
 *    inventory shared by every helper instance (like the Play account), so the next query of any
 *    helper finds them.
 *  - consume(purchase, listener) consumes and answers success, removing the purchase from the owned inventory.
 *    failNextConsumes(n) makes the next n consumes answer response 6 (the purchase stays owned).
 *    A purchase that is not owned (already consumed, or null) answers response 8 "Item not owned".
 *  - Overlapping queries and consumes are queued, not refused; isBusy() is true while a purchase
 *    flow, query or consume is waiting for its answer. It is declared to throw RemoteException as
 *    the callers expect, and never does.
 *  - release() ends the helper: waiting answers are dropped (listeners not called), and later
 *    queries, purchases and consumes throw IllegalStateException.
 *
 * Signature scheme (for the replacement server):
 *    signature = Base64( SHA-256( UTF-8 bytes of the original JSON string, exactly as given ) )
 *    with the standard Base64 alphabet, '=' padding and no line breaks, i.e. in Java
 *      Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
 *              .digest(json.getBytes(StandardCharsets.UTF_8)))
 *    which is what the public static BillingHelper.sign(String json) returns. A server checks a purchase by
 *    recomputing sign(purchaseData) and comparing it with the signature it was sent. The scheme
 *    is keyless: it proves the data was not altered, not who made it.
 *
 * Test hooks (static, shared state): setPayForTesting(boolean), failNextConsumes(int),
 * setUnpaidResponseForTesting(int), addOwnedPurchaseForTesting(String, String, String),
 * resetForTesting().
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The billing helper. */
public class BillingHelper {

    /** Told when setup finishes. */
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    /** Told when an inventory query finishes. */
    public interface QueryListener {
        void onQueryFinished(BillingResult result, Inventory inventory);
    }

    /** Told when a consume finishes. */
    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** Told when a purchase flow finishes; purchase is null unless the result is a success. */
    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private static final String TAG = "IabHelperStandIn";
    private static final int DEFAULT_UNPAID_RESPONSE = -1005;

    private static final Object LOCK = new Object();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();
    private static boolean payForTesting;
    private static int consumesToFail;
    private static int unpaidResponse = DEFAULT_UNPAID_RESPONSE;
    private static int orderCounter;

    private final Context context;
    /**
     * publicKey is stored but never read: nothing is verified against it, and purchases are signed
     * by the keyless sign(). Google Play, by contrast, signs purchase data with the developer
     * account's RSA key, which this public key would check.
     */
    private final String publicKey;
    private Handler mainHandler;
    private boolean debugLogging;
    private boolean setupDone;
    private boolean released;
    private int answersWaiting;
    private Flow pendingFlow;

    private static final class Flow {
        final int requestCode;
        final String productId;
        final String payload;
        final PurchaseListener listener;

        Flow(int requestCode, String productId, String payload, PurchaseListener listener) {
            this.requestCode = requestCode;
            this.productId = productId;
            this.payload = payload;
            this.listener = listener;
        }
    }

    public BillingHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    /** Turns debug logging on or off. */
    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /** Starts setup; the listener is told success later on the main thread. */
    public void startSetup(final SetupListener listener) {
        if (released) {
            throw new IllegalStateException("IAB helper was released. Can't start setup.");
        }
        post(new Runnable() {
            public void run() {
                if (released) {
                    return;
                }
                setupDone = true;
                log("Setup successful.");
                if (listener != null) {
                    listener.onSetupFinished(result(0, "Setup successful."));
                }
            }
        });
    }

    /**
     * Queries the owned purchases; the listener is told later on the main thread.
     * @throws IllegalStateException when setup has not finished or the helper was released
     */
    public void queryPurchases(final QueryListener listener) {
        checkReady("queryPurchases");
        answersWaiting++;
        post(new Runnable() {
            public void run() {
                answersWaiting--;
                if (released) {
                    return;
                }
                Inventory inventory;
                synchronized (LOCK) {
                    inventory = new Inventory(OWNED);
                }
                log("Query answered: " + inventory);
                if (listener != null) {
                    listener.onQueryFinished(result(0, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * Consumes a purchase; the listener is told later on the main thread.
     * @throws IllegalStateException when setup has not finished or the helper was released
     */
    public void consume(final Purchase purchase, final ConsumeListener listener) {
        checkReady("consume");
        answersWaiting++;
        post(new Runnable() {
            public void run() {
                answersWaiting--;
                if (released) {
                    return;
                }
                BillingResult answer;
                synchronized (LOCK) {
                    Purchase owned = purchase == null ? null : OWNED.get(purchase.getProductId());
                    if (owned == null || !owned.token().equals(purchase.token())) {
                        answer = result(8, "Item not owned");
                    } else if (consumesToFail > 0) {
                        consumesToFail--;
                        answer = result(6, "Error consuming sku " + purchase.getProductId());
                    } else {
                        OWNED.remove(purchase.getProductId());
                        answer = result(0, "Successful consume of sku " + purchase.getProductId());
                    }
                }
                log("Consume answered: " + answer);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, answer);
                }
            }
        });
    }

    /**
     * Starts a purchase flow; later on the main thread the activity gets its result, and the
     * listener is told when handleActivityResult gets the same request code (a product already
     * owned: the listener is told later, directly).
     * @throws IllegalStateException when setup has not finished, the helper was released, or
     *         another purchase flow is pending
     */
    public void launchPurchaseFlow(final Activity activity, String productId, int requestCode, PurchaseListener listener, String payload) {
        checkReady("launchPurchaseFlow");
        if (pendingFlow != null) {
            throw new IllegalStateException("Can't start purchase flow because another is in progress.");
        }
        final Flow flow = new Flow(requestCode, productId, payload, listener);
        pendingFlow = flow;
        final boolean owned;
        synchronized (LOCK) {
            owned = OWNED.containsKey(productId);
        }
        post(new Runnable() {
            public void run() {
                if (owned || activity == null) {
                    finishFlow(flow);
                } else {
                    deliverResult(activity, flow);
                }
            }
        });
    }

    /** Gives the launching activity its result, as Google Play's purchase screen does. */
    private void deliverResult(Activity activity, Flow flow) {
        if (pendingFlow != flow || released) {
            return;
        }
        int response;
        synchronized (LOCK) {
            response = payForTesting ? 0 : unpaidResponse;
        }
        boolean cancelled = response == DEFAULT_UNPAID_RESPONSE;
        Intent data = cancelled ? null : new Intent().putExtra("RESPONSE_CODE", response);
        log("Purchase screen closed: " + (cancelled ? "cancelled" : "response " + response));
        try {
            // No purchase screen is started. Instead, the activity's onActivityResult is called
            // directly by reflection on the main thread, whereas Google Play returns the result
            // through the framework after its own screen closes.
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, flow.requestCode, cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException("cannot deliver purchase result", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver purchase result", e);
        }
    }

    /**
     * Returns true when requestCode is that of the pending purchase flow (which it then finishes
     * at once), false otherwise. resultCode and data are not read: setPayForTesting decides.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Flow flow = pendingFlow;
        if (flow == null || flow.requestCode != requestCode) {
            return false;
        }
        finishFlow(flow);
        return true;
    }

    /** True while a purchase flow, query or consume waits for its answer. */
    public boolean isBusy() throws RemoteException {
        return pendingFlow != null || answersWaiting > 0;
    }

    /** Ends the helper; waiting answers are dropped. */
    public void release() {
        log("Released.");
        released = true;
        setupDone = false;
        pendingFlow = null;
    }

    /** Base64 (standard, padded) of SHA-256 over the UTF-8 bytes of json. */
    public static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Test hook: purchase flows answer paid (true) or unpaid (false, the default). */
    public static void setPayForTesting(boolean pay) {
        synchronized (LOCK) {
            payForTesting = pay;
        }
    }

    /** Test hook: the next n consumes answer response 6 and leave the purchase owned. */
    public static void failNextConsumes(int n) {
        synchronized (LOCK) {
            consumesToFail = Math.max(0, n);
        }
    }

    /** Test hook: the response code of an unpaid purchase flow (default -1005, user cancelled). */
    public static void setUnpaidResponseForTesting(int responseCode) {
        synchronized (LOCK) {
            unpaidResponse = responseCode;
        }
    }

    /** Test hook: makes a signed purchase owned, as if bought and never consumed. */
    public static Purchase addOwnedPurchaseForTesting(String packageName, String productId, String developerPayload) {
        synchronized (LOCK) {
            Purchase purchase = newPurchase(packageName, productId, developerPayload);
            OWNED.put(productId, purchase);
            return purchase;
        }
    }

    /** Test hook: empties the owned inventory and restores every test setting to its default. */
    public static void resetForTesting() {
        synchronized (LOCK) {
            OWNED.clear();
            payForTesting = false;
            consumesToFail = 0;
            unpaidResponse = DEFAULT_UNPAID_RESPONSE;
        }
    }

    private void finishFlow(Flow flow) {
        if (pendingFlow != flow) {
            return;
        }
        pendingFlow = null;
        if (released) {
            return;
        }
        BillingResult answer;
        Purchase purchase = null;
        synchronized (LOCK) {
            if (OWNED.containsKey(flow.productId)) {
                answer = result(7, "Item Already Owned");
            } else if (!payForTesting) {
                answer = result(unpaidResponse, unpaidResponse == DEFAULT_UNPAID_RESPONSE ? "User canceled." : "Purchase not completed.");
            } else {
                purchase = newPurchase(packageName(), flow.productId, flow.payload);
                OWNED.put(flow.productId, purchase);
                answer = result(0, "Success");
            }
        }
        log("Purchase flow answered: " + answer);
        if (flow.listener != null) {
            flow.listener.onPurchaseFinished(answer, purchase);
        }
    }

    private void checkReady(String operation) {
        if (released) {
            throw new IllegalStateException("IAB helper was released. Can't perform operation: " + operation);
        }
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void post(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    private String packageName() {
        return context == null ? "" : context.getPackageName();
    }

    private static BillingResult result(int response, String message) {
        return new BillingResult(response, message);
    }

    /** Call holding LOCK. */
    private static Purchase newPurchase(String packageName, String productId, String payload) {
        orderCounter++;
        String orderId = String.format("GPA.0000-0000-0000-%05d", orderCounter);
        String token = UUID.randomUUID().toString();
        String json = "{\"orderId\":" + quote(orderId)
                + ",\"packageName\":" + quote(packageName)
                + ",\"productId\":" + quote(productId)
                + ",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0"
                + ",\"developerPayload\":" + quote(payload)
                + ",\"purchaseToken\":" + quote(token) + "}";
        return new Purchase(productId, json, sign(json), token);
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}
