package com.alvoria.phone.utils;

import android.content.Context;

import com.mideto.base.ContextManager;
import com.mideto.base.json.JsonUtils;

/**
 * The app's preferences: the same store and calls as api.util.SpfUtils (the "ulink"
 * SharedPreferences), plus objects kept as JSON text.
 */
public class SpfUtils extends api.util.SpfUtils {

    /**
     * null when the key is missing or does not hold JSON of that class.
     */
    public static <T> T getObj(String key, Class<T> clazz) {
        String json = getString(key, null);
        return json == null ? null : JsonUtils.fromJson(json, clazz);
    }

    public static void putObj(String key, Object obj) {
        if (obj == null) {
            removeObj(key);
        } else {
            putString(key, JsonUtils.toJson(obj));
        }
    }

    /**
     * Removes the key whatever type of value it holds.
     */
    public static void removeObj(String key) {
        ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
