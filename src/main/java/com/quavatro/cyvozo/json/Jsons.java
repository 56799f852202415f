/*
 * Serialises objects to JSON with one Gson built once and shared by every caller.
 */
package com.quavatro.cyvozo.json;

import com.google.gson.Gson;

/**
 * JSON through one shared Gson.
 */
public final class Jsons {
    private static final Gson GSON = new Gson();

    private Jsons() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
