package com.alvoria.phone.model;

/**
 * Sticky EventBus notice of the user's own IM status (0 online, 1 offline, 2 busy, 3 invisible).
 */
public class UserStatusNotify {
    private final Integer status;

    public UserStatusNotify(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
