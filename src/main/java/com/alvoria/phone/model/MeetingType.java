package com.alvoria.phone.model;

/**
 * A meeting type from conference/getConfTypes: its dict key (e.g. "1", "3", "6", "8") and label.
 */
public class MeetingType {
    private String dkey;
    private String dvalue;

    public String getDkey() {
        return dkey;
    }

    public String getDvalue() {
        return dvalue;
    }
}
