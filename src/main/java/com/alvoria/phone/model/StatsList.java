/*
 * Groups a list of StatsInfo entries with an overview string and a conference id, exposed through
 * plain accessors.
 */
package com.alvoria.phone.model;

import java.util.ArrayList;

public class StatsList {
    private ArrayList<StatsInfo> statsList;

    private String overview;

    private String confId;


    /**
     * Returns the stored list itself, so changes through the returned reference affect this
     * object; it is null until set.
     */
    public ArrayList<StatsInfo> getStatsList() {
        return statsList;
    }

    public void setStatsList(ArrayList<StatsInfo> statsList) {
        this.statsList = statsList;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }
}
