// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the room record the EMCU REST API answers
// (GET rooms/name:{name}); the app reads its "_id".
package owt.conference.app.model;

public class room {
    private String _id;
    private String name;

    public String get_id() {
        return _id;
    }

    public void set_id(String id) {
        this._id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
