/*
 * Declares five constants with no fields or behavior; their ordinals run 0 to 4 in the listed
 * order.
 */
package com.alvoria.phone.model;

public enum VideoChatType {

    P2P,
    SIP_P2P,
    ULINK_MCU_CONF,
    ULINK_SFU_CONF,
    SIP_CONF
}
