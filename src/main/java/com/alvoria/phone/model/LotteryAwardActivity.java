package com.alvoria.phone.model;

/**
 * The lottery campaign ("activity") an award list belongs to; status 1 means it is running.
 */
public class LotteryAwardActivity {
    private String id;
    private String name;
    private int status;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}
