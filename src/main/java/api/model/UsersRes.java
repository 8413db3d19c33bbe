package api.model;

import java.util.List;

/**
 * One page of the user search (POST associated/getUser): {"rows":[User],"currentPage":n}.
 */
public class UsersRes {
    private List<User> rows;
    private int currentPage;

    public List<User> getRows() {
        return rows;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
