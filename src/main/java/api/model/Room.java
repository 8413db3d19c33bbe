package api.model;

/**
 * EMCU room as answered by GET /rooms/name:{name}; only its "_id" is read.
 */
public class Room {
    private String _id;

    public String get_id() {
        return _id;
    }
}
