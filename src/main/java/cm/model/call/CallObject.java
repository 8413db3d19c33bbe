/*
 * Describes one side of a call, a kind plus a list of CallObjectInfo entries, together with a Gson
 * deserializer that accepts info either as a single object or as an array. The deserializer walks
 * every key of the JSON object, sets kind when it is not JSON null, wraps a lone info object in a
 * one-element list, parses an info array through a TypeToken, and ignores all other keys. An info
 * member that is JSON null or a primitive leaves info null. OneCall then reads these entries to
 * produce names, URIs, gateways and id lists.
 */
package cm.model.call;

import com.mideto.base.log.LogManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * caller=  called=
 */
public class CallObject {

    private String kind; // caller/called types: ulink/sip
    /**
     * OneCall reads only element 0 of this list for names, URIs and gateways, but every element
     * for ids.
     */
    private List<CallObjectInfo> info;

    public CallObject() {
    }

    public CallObject(String kind, List<CallObjectInfo> info) {
        this.kind = kind;
        this.info = info;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public List<CallObjectInfo> getInfo() {
        return info;
    }

    public void setInfo(List<CallObjectInfo> info) {
        this.info = info;
    }

    /**
     * Used only where it is registered for CallObject on a GsonBuilder; a plain Gson maps the
     * fields directly instead.
     */
    public static class CallObjectDeserializer implements JsonDeserializer<CallObject> {
        private static final String TAG = "CallObjectDeserializer";

        @Override
        public CallObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            LogManager.d(TAG,"deserialize: " + json.toString());

            CallObject callObject = new CallObject();

            JsonObject jsonObject = json.getAsJsonObject();

            // Iterating over the keys that are present means unknown keys are skipped and a
            // missing key simply leaves its field null; a JsonObject holds one value per key, so
            // each field is set at most once.
            for (String key : jsonObject.keySet()) {
                JsonElement jsonElement = jsonObject.get(key);

                // A JSON null kind is skipped and leaves kind null, while an object-valued kind
                // makes getAsString throw.
                if ("kind".equals(key) && !jsonElement.isJsonNull()) {
                    callObject.setKind(jsonElement.getAsString());
                } else if ("info".equals(key)) {
                    if (jsonElement.isJsonObject()) { // "{}"
                        JsonObject member = jsonElement.getAsJsonObject();
                        // A fresh Gson with no custom adapters, so the nested UserInfo is mapped
                        // field by field.
                        CallObjectInfo callObjectInfo = new Gson().fromJson(member, CallObjectInfo.class);
                        // Example: info {"id":"7"} becomes a list holding one CallObjectInfo with
                        // id 7, the same shape an array of one would give.
                        List<CallObjectInfo> listInfo = new ArrayList<CallObjectInfo>();
                        listInfo.add(callObjectInfo);
                        callObject.setInfo(listInfo);
                    } else if (jsonElement.isJsonArray()) { // "[{}]"
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        // The anonymous TypeToken subclass keeps the generic
                        // ArrayList<CallObjectInfo> type, which a plain class literal would lose
                        // to erasure; an empty array yields an empty list.
                        List<CallObjectInfo> listInfo = new Gson().fromJson(jsonArray, new TypeToken<ArrayList<CallObjectInfo>>(){}.getType());
                        callObject.setInfo(listInfo);
                    }
                }
            }

            return callObject;
        }
    }
}
