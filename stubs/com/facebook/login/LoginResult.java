// Stand-in for the Facebook SDK's LoginResult (the SDK is not on this machine): a successful
// login's token and the permissions it granted. Tests make one for LoginManager.setNextResult.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    /**
     * No denied-permissions set, unlike the Facebook SDK's LoginResult.
     */
    private final Set<String> recentlyGrantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(recentlyGrantedPermissions));
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
