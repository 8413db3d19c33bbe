package com.alvoria.phone.view.popupmessageview;

/**
 * What a popup message tells the host: someone joined the meeting or entered its waiting room.
 */
public enum PopupMessageType {
    JOINED_ROOM,
    WAITING_ROOM
}
