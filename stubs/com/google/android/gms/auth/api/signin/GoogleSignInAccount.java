/*
 * Stand-in for Google Play services sign-in (GoogleSignInAccount): the signed-in Google user.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;

    public GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
