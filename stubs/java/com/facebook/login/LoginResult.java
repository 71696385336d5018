/* Stand-in for the Facebook SDK's LoginResult: the access token of the user who just signed in. */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> grantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> grantedPermissions) {
        this.accessToken = accessToken;
        // No denied set is kept, unlike the SDK's getRecentlyDeniedPermissions.
        this.grantedPermissions = Collections.unmodifiableSet(grantedPermissions);
    }

    public AccessToken getAccessToken() { return accessToken; }

    public Set<String> getRecentlyGrantedPermissions() { return grantedPermissions; }

    @Override
    public String toString() {
        return "LoginResult{" + accessToken + ", granted=" + grantedPermissions + "}";
    }
}
