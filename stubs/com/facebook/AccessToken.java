// Stand-in for the Facebook SDK's AccessToken (the SDK is not on this machine): nobody is signed in
// (getCurrentAccessToken() is null) until a login succeeds or a test sets a token; a refresh fails,
// as there is no Facebook server to ask.
// Test hook: setCurrentAccessToken(token) (null signs out).
package com.facebook;

import android.util.Log;

import java.util.Date;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets the signed-in user's token (used by a successful login, and by tests). */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Kept in memory only; the Facebook SDK also stores the token and broadcasts the change.
        current = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        String why = getCurrentAccessToken() == null
                ? "No current access token to refresh"
                : "The Facebook server cannot be reached to refresh the access token";
        Log.i("FacebookSDK", why);
        if (callback != null) {
            callback.OnTokenRefreshFailed(new FacebookException(why));
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != null && !new Date().before(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " expires:" + expires + "}";
    }
}
