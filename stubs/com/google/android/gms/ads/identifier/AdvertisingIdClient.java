/*
 * Stand-in for Google Play services' AdvertisingIdClient: answers one fixed advertising id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info("38400000-8cf0-11bd-b23e-10b96e40000d");
    }
}
