package com.alvoria.phone.model;

/**
 * A portal menu entry or permission switch (getPortalMenuTreeList, getUserPermission): permission
 * is its key ("conf", "contact", "chat", "contact:ShowMobile", "AppConfTypeControl:1", ...), name
 * the tab label, sort its order as text, checked whether the user has it.
 */
public class MenuPermission {
    private String name;
    private String permission;
    private String sort;
    private boolean checked;

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public String getSort() {
        return sort;
    }

    public boolean isChecked() {
        return checked;
    }
}
