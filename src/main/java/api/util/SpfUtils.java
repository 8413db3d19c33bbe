/*
 * Provides static wrappers over one private SharedPreferences file, named by SP_NAME, that is
 * fetched from ContextManager's context on every call. Each getter returns the caller's default
 * when the key is missing. Each setter opens an editor, writes a single key and calls apply. A
 * value written by a put method is visible at once to the get methods in the same process.
 */
package api.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mideto.base.ContextManager;

import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences 工具类
 */
public class SpfUtils {

    /**
     * Every method uses this file name, so changing it makes values already stored, such as
     * DeviceUtil's "device_id", unreachable.
     */
    protected static final String SP_NAME = "ulink";

    public static String getString(String key, String defValue) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // SharedPreferences getters throw ClassCastException if the key holds a value of another
        // type, so each key must keep a single type across these methods.
        return preferences.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(key, defValue);
    }

    public static Set<String> getStringSet(String key) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // A missing key yields a new empty HashSet rather than null, so callers can iterate the
        // result without a check.
        return preferences.getStringSet(key, new HashSet<>());
    }

    /**
     * 保存参数
     *
     * @param key 键
     * @param val 值
     */
    public static void putString(String key, String val) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background and reports no result; the in-memory value
        // updates before it returns.
        preferences.edit().putString(key, val).apply();
    }

    public static void putInt(String key, int val) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        preferences.edit().putInt(key, val).apply();
    }

    public static void putBoolean(String key, boolean val) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key, val).apply();
    }

    public static void putLong(String key, long val) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        preferences.edit().putLong(key, val).apply();
    }

    public static void putStringSet(String key, Set<String> val) {
        SharedPreferences preferences = ContextManager.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        preferences.edit().putStringSet(key, val).apply();
    }

}
