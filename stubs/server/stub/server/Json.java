// Stand-in server (stubs/server): small Gson helpers shared by the state and the API classes.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class Json {
    private Json() {
    }

    /** An object from key, value pairs; values go through {@link #of(Object)}. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add(String.valueOf(kv[i]), of(kv[i + 1]));
        }
        return o;
    }

    public static JsonElement of(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof String) {
            return new JsonPrimitive((String) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return Http.GSON.toJsonTree(v);
    }

    /** A field as text (numbers and booleans as written); null when absent or JSON null. */
    public static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static String str(JsonObject o, String key, String def) {
        String s = str(o, key);
        return s == null ? def : s;
    }

    /** The first of several possible field names that is present and non-empty. */
    public static String first(JsonObject o, String... keys) {
        for (String k : keys) {
            String s = str(o, k);
            if (s != null && !s.isEmpty()) {
                return s;
            }
        }
        return null;
    }

    public static long num(JsonObject o, String key, long def) {
        try {
            String s = str(o, key);
            return s == null || s.isEmpty() ? def : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean bool(JsonObject o, String key, boolean def) {
        String s = str(o, key);
        if (s == null || s.isEmpty()) {
            return def;
        }
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    public static JsonObject child(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    /** A value as the app wants it inside a string field: text stays text, objects become JSON text. */
    public static String asText(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
