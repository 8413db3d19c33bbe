/*
 * Immutable notice for PopupMessageView: its type picks the row color, message is the shown text.
 */
package com.alvoria.phone.view.popupmessageview;

public class PopupMessage {
    public final PopupMessageType type;
    public final String message;

    public PopupMessage(PopupMessageType type, String message) {
        this.type = type;
        this.message = message;
    }
}
