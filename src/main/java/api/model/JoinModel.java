package api.model;

/**
 * Token request for the EMCU (POST /tokens, sent as Gson): the room id, or the number a room is
 * looked up by when the id is still empty.
 */
public class JoinModel {
    private String room;
    private String number;

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getNumber() {
        return number;
    }
}
