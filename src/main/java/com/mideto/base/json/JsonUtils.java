package com.mideto.base.json;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mideto.base.log.LogManager;

import java.lang.reflect.Type;

/**
 * The app's one Gson. fromJson gives null (and logs) for text that does not fit the target type,
 * so callers check for null instead of catching.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";
    private static final Gson sGson = new GsonBuilder().disableHtmlEscaping().create();

    public static String toJson(Object obj) {
        return sGson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, (Type) clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            return sGson.fromJson(json, type);
        } catch (JsonParseException e) {
            LogManager.e(TAG, "fromJson failed (" + type + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * True only for a complete JSON object or array.
     */
    public static boolean isJSON(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() || element.isJsonArray();
        } catch (JsonParseException e) {
            return false;
        }
    }
}
