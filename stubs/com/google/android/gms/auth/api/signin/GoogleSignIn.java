/*
 * Stand-in for Google Play services sign-in (GoogleSignIn): signs in no one until a test's own
 * setAccount call names the Google account the next sign-in result carries.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    /** Used only by tests: the account that signs in (null: nobody). */
    public static void setAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The result of the sign-in screen the client's intent started. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || account == null) {
            return Task.forFailure(new Exception("Google sign-in failed"));
        }
        return Task.forResult(account);
    }
}
