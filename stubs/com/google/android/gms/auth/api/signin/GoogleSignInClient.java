/*
 * Stand-in for Google Play services sign-in (GoogleSignInClient): its intent names the sign-in
 * screen, whose result the caller hands to GoogleSignIn.getSignedInAccountFromIntent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent().setClassName(context,
                "com.google.android.gms.auth.api.signin.internal.SignInHubActivity");
    }
}
