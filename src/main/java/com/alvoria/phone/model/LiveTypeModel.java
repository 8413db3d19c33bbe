package com.alvoria.phone.model;

/**
 * A live category shown as a tab of the live list.
 */
public class LiveTypeModel {
    private String name;

    public String getName() {
        return name;
    }
}
