package com.alvoria.phone.im.model;

/**
 * A contact the user starred (userRelation/starList). Two entries are the same star when their
 * login names match.
 */
public class StarUser {
    private String loginName;

    public StarUser(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginName() {
        return loginName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StarUser)) {
            return false;
        }
        String other = ((StarUser) o).loginName;
        return loginName == null ? other == null : loginName.equals(other);
    }

    @Override
    public int hashCode() {
        return loginName == null ? 0 : loginName.hashCode();
    }
}
