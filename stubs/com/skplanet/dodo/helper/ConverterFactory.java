/*
 * Stand-in for OneStore IAP SDK v16 (com.skplanet.dodo): turns a store answer's JSON into a Response.
 */
package com.skplanet.dodo.helper;

import com.google.gson.Gson;
import com.skplanet.dodo.pdu.Response;

public class ConverterFactory {
    private static final Converter CONVERTER = new Converter();

    public static Converter getConverter() {
        return CONVERTER;
    }

    public static class Converter {
        /** null when the text is not a store answer. */
        public Response fromJson(String json) {
            try {
                return new Gson().fromJson(json, Response.class);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
