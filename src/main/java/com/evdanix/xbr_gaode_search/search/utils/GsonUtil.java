/*
 * Shares one Gson for JSON in and out; fromJson takes a TypeToken so generic element types
 * survive.
 */
package com.evdanix.xbr_gaode_search.search.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return GSON.fromJson(json, type);
    }
}
