package com.alvoria.phone.model;

/**
 * Sticky EventBus notice of how many group-join applications wait for the user.
 */
public class GroupApplyNotify {
    private final Integer count;

    public GroupApplyNotify(Integer count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }
}
