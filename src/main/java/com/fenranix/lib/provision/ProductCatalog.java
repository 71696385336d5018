/*
 * Process-wide static registry of what onCreate received and who is logged in. Setters store
 * values without checks. getGameId and getSignKey throw unchecked exceptions when their value was
 * never set, while the other getters return null or their defaults. Login state changes only
 * through setLoginState, which sets the name, the type and the raw server answer together.
 */
package com.fenranix.lib.provision;

import java.util.ArrayList;

/**
 * What the game gave GameProxy.onCreate (game id, keys, product ids, payment channel) and who is
 * logged in. All state is static, for the life of the process.
 */
public class ProductCatalog {

    public enum AccountType {
        NOT_LOGIN,
        GUEST,
        ICAN_USER,
        FACEBOOK_USER
    }

    /**
     * Static, so the values live until the process dies. The test base class resets several of
     * them between tests.
     */
    private static String gameId;
    private static String gameKey;
    private static String publicKey;
    private static String serverId;
    /**
     * Final and never replaced. addProductId appends and keeps duplicates, and getProductIds
     * returns this live list, so clearing the returned list empties the catalog.
     */
    private static final ArrayList<String> productIds = new ArrayList<String>();
    private static OnCreateExtra.PaymentProvider paymentChannel = OnCreateExtra.PaymentProvider.PROVIDER_DEFAULT;
    private static boolean showGooglePlay = true;
    private static boolean serviceAvailable;

    private static String account;
    private static AccountType accountType = AccountType.NOT_LOGIN;
    private static String loginInfo;

    public static String getGameId() {
        // Unchecked, so callers that read the game id before onCreate fail at once instead of
        // sending a request without it.
        if (gameId == null) throw new ProvisionException("GameProxy.onCreate has not given the game id");
        return gameId;
    }

    public static void setGameId(String id) {
        gameId = id;
    }

    public static void setGameKey(String key) {
        gameKey = key;
    }

    /** The game key, which signs every request. */
    public static String getSignKey() {
        // Throws HashException rather than ProvisionException, because a missing key means the
        // request cannot be signed.
        if (gameKey == null) throw new HashException("GameProxy.onCreate has not given the game key");
        return gameKey;
    }

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    /** The public key that in-app billing checks purchases with. */
    public static String getBillingKey() {
        // Returns null when no public key was set; unlike the game id, there is no check.
        return publicKey;
    }

    public static void addProductId(String productId) {
        productIds.add(productId);
    }

    public static ArrayList<String> getProductIds() {
        return productIds;
    }

    public static String getServerId() {
        return serverId;
    }

    public static void setServerId(String id) {
        serverId = id;
    }

    public static OnCreateExtra.PaymentProvider getPaymentChannel() {
        return paymentChannel;
    }

    public static void setPaymentChannel(OnCreateExtra.PaymentProvider channel) {
        paymentChannel = channel;
    }

    public static boolean isShowGooglePlay() {
        return showGooglePlay;
    }

    public static void setShowGooglePlay(boolean show) {
        showGooglePlay = show;
    }

    /** Set from the server's payment function status; payment steps are reported only while on. */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /**
     * Returns the flag from setServiceAvailable, which starts false until the server reports its
     * payment status.
     */
    public static boolean isStepReportEnabled() {
        return serviceAvailable;
    }

    /** Logs in (or out, with NOT_LOGIN and nulls); info is the server's raw answer. */
    public static void setLoginState(String name, AccountType type, String info) {
        // To log out, pass null, NOT_LOGIN and null; the guest and Facebook checks then both
        // return false.
        account = name;
        accountType = type;
        loginInfo = info;
    }

    /** The logged-in account, or null when logged out. */
    public static String getAccount() {
        return account;
    }

    public static String getLoginName() {
        // Returns the same field as getAccount.
        return account;
    }

    public static String getLoginInfo() {
        return loginInfo;
    }

    public static boolean isGuestLogin() {
        return accountType == AccountType.GUEST;
    }

    public static boolean isFacebookLogin() {
        return accountType == AccountType.FACEBOOK_USER;
    }
}
