package api.model;

import java.util.List;

import ecm.model.ConfInfo;

/**
 * One page of the conference query (POST conference/getConferenceInfo):
 * {"conferences":[ConfInfo],"currentPage":n}.
 */
public class ConferenceRes {
    private List<ConfInfo> conferences;
    private int currentPage;

    public List<ConfInfo> getConferences() {
        return conferences;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
