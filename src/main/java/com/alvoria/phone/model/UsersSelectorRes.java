package com.alvoria.phone.model;

import java.util.List;

/**
 * One page of the user search for a picker: {"rows":[User],"currentPage":n}.
 */
public class UsersSelectorRes {
    private List<UserSelector> rows;
    private int currentPage;

    public List<UserSelector> getRows() {
        return rows;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
