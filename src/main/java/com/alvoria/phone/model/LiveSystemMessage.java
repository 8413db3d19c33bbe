package com.alvoria.phone.model;

/**
 * A system line in the live chat (e.g. type "warning" when the ECM link drops or returns).
 */
public class LiveSystemMessage {
    private final String type;
    private final String content;

    public LiveSystemMessage(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
