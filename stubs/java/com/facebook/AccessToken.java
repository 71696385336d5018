/*
 * Stand-in for the Facebook SDK's AccessToken: a token string and the user id it belongs to.
 * The token of the signed-in user is kept in a static, as the SDK keeps the current token.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() { return token; }

    public String getUserId() { return userId; }

    public static synchronized AccessToken getCurrentAccessToken() { return current; }

    /**
     * The token is kept only in memory here, while the SDK also caches the current token so that
     * it survives restarts.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) { current = token; }

    @Override
    public String toString() {
        return "AccessToken{token=" + token + ", userId=" + userId + "}";
    }
}
