/*
 * Envelope for a signaling message made of an event name and a data payload, together with a Gson
 * deserializer that chooses the payload's type from the event name. For "call-event" the data
 * becomes a OneCall parsed by a fresh Gson, and for "owt-message" it stays a raw JsonObject. For
 * any other event, or when there is no event member, the data stays null. Code reading a
 * deserialized instance can therefore tell the cases apart by testing the data with instanceof
 * OneCall or instanceof JsonObject.
 */
package cm.model.call;

import com.mideto.base.log.LogManager;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 *  {
 *     event: <event name>,
 *     data: <message>
 *  }
 */
public class CallEvent<T> {
    private String event;
    private T data;

    public CallEvent() {
    }

    public CallEvent(String event, T data) {
        this.event = event;
        this.data = data;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Takes effect only after it is registered for the CallEvent type on a GsonBuilder.
     */
    public static class CallEventDeserializer implements JsonDeserializer<CallEvent<Object>> {
        private static final String TAG = "CallObjectDeserializer";

        @Override
        public CallEvent<Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Logs the whole incoming JSON at debug level before any parsing.
            LogManager.d(TAG,"deserialize: " + json.toString());

            CallEvent<Object> callEvent = new CallEvent<>();

            // getAsJsonObject throws IllegalStateException when the root element is not a JSON
            // object.
            JsonObject jsonObject = json.getAsJsonObject();

            if (jsonObject.has("event")) {
                String event = jsonObject.get("event").getAsString();
                // data is looked up only after an event name is present; a missing data member
                // gives null here.
                JsonElement jsonElement = jsonObject.get("data");
                if ("call-event".equals(event)) {
                    // A new Gson with no registered adapters, so OneCall and its nested CallData
                    // and CallObject are filled by default field mapping, and
                    // CallObjectDeserializer is not applied.
                    OneCall oneCall = new Gson().fromJson(jsonElement, OneCall.class);
                    callEvent.setData(oneCall);
                } else if ("owt-message".equals(event)) {
                    // Kept as a JsonObject rather than mapped to a class, leaving its
                    // interpretation to the receiver.
                    JsonObject message = jsonElement.getAsJsonObject();
                    callEvent.setData(message);
                }
            }

            return callEvent;
        }
    }
}
