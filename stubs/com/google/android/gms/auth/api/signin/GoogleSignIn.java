// Stand-in for Google Sign-In's GoogleSignIn (the SDK is not on this machine). Nobody is signed in:
// the sign-in screen's result gives a failed Task (ApiException, status 12501 = sign-in cancelled;
// 8 = internal error when there is no result intent) unless a test set the next account first.
// Test hook: setNextAccount(GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int INTERNAL_ERROR = 8;
    private static GoogleSignInAccount nextAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(INTERNAL_ERROR, "no sign-in result")));
        }
        // The intent's extras are never read; the account comes only from setNextAccount.
        GoogleSignInAccount account;
        synchronized (GoogleSignIn.class) {
            account = nextAccount;
            nextAccount = null;
        }
        if (account == null) {
            Log.i("GoogleSignIn", "sign-in cancelled");
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        Log.i("GoogleSignIn", "signed in: " + account.getEmail());
        return Tasks.forResult(account);
    }

    // ---- test hook ----

    /** The next sign-in result is this account. */
    public static synchronized void setNextAccount(GoogleSignInAccount account) {
        nextAccount = account;
    }
}
