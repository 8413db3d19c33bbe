/*
 * Holds an old and a new network state int, starting at 1, and an old and a new ISP name, starting
 * as empty strings.
 */
package com.alvoria.phone.model;

public class NetworkState {
    private int oldNetState = 1;
    private int newNetState = 1;
    private String oldISP = "";
    private String newISP = "";

    public int getOldNetState() {
        return oldNetState;
    }

    public void setOldNetState(int oldNetState) {
        this.oldNetState = oldNetState;
    }

    public int getNewNetState() {
        return newNetState;
    }

    public void setNewNetState(int newNetState) {
        this.newNetState = newNetState;
    }

    /**
     * A null passed to the ISP setters comes back from the getters as an empty string. The int
     * fields have no such guard.
     */
    public String getNewISP() {
        return newISP == null ? "" : newISP;
    }

    public void setNewISP(String newISP) {
        this.newISP = newISP;
    }

    public String getOldISP() {
        return oldISP == null ? "" : oldISP;
    }

    public void setOldISP(String oldISP) {
        this.oldISP = oldISP;
    }
}
