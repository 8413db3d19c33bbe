package cm.model.call;

/**
 * The user part of a ulink-kind CallObjectInfo: display name and call URI.
 */
public class UserInfo {
    private String name;
    private String uri;

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }
}
