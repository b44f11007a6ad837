package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import in.mellavo.GameSpecific;

/**
 * Primary utilities of the common library to handle platform login flows.
 */
public class PSLogin {

    private static final int GOOGLE_SIGN_IN = 10001;
    private static Activity activity;


    /**
     * Initialize the lib with an activity from where the library functions are called
     * @param activity Main activity of the application
     */
    public static void init(Activity activity) {
        PSLogin.activity = activity;
    }

    /**
     * Start the google sign in flow.
     */
    public static void signInWithGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GameSpecific.getGoogleSignInClient())
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);

        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    /**
     * Handles the result of the google sign in activity; only the second code is matched against the sign in request.
     * @param resultCode
     * @param requestCode
     * @param data
     * @return false if the result does not belong to the google sign in flow
     */
    public static boolean handleSignInResult(int resultCode, int requestCode, Intent data) {
        // Results from other activity requests are left for other handlers.
        if (requestCode != GOOGLE_SIGN_IN) {
            return false;
        }
        // A backed-out sign in may bring no result intent; getSignedInAccountFromIntent reads that as a failure.
        if (data != null) Log.i("WordTrip", "Google login data - " + data.getAction() + " - " + data.getDataString() + " - " + data.getData() + " - " + data.getPackage() + " - " + data.getScheme() + " - " + data.toString() + " - " + data.getExtras());
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // Throws if the google sign in failed
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.i("WordTrip", "Google login results: - " + account.getEmail() + " - " + account.getDisplayName() + " - " + account.getPhotoUrl());
        } catch (ApiException e) {
            Log.w("WordTrip", "Google sign in failed" + e.getStatusCode() + " - " + e.getMessage(), e);
        }
        // Returns true even when sign in failed, because the result did belong to this flow.
        return true;
    }
}
