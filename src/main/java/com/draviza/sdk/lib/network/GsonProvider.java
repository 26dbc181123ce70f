package com.draviza.sdk.lib.network;

import com.google.gson.Gson;

/**
 * The one Gson instance the network layer writes request bodies with.
 */
public class GsonProvider {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
