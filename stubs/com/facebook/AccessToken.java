/*
 * Stand-in for the Facebook SDK (AccessToken): names the logged-in Facebook user.
 */
package com.facebook;

public class AccessToken {
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
