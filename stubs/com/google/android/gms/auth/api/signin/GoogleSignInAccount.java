// Stand-in for Google Sign-In's GoogleSignInAccount (the SDK is not on this machine): the signed-in
// user. Tests make one for GoogleSignIn.setNextAccount.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * No getId() or getIdToken() here, unlike Google's account.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String email, String displayName, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
