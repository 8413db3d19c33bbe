package com.alvoria.phone.model;

import java.util.List;

/**
 * The rooms of an organization from associated/getRoom: {"rows":[CloudRoom]}.
 */
public class RoomSelectorRes {
    private List<CloudRoomSelector> rows;

    public List<CloudRoomSelector> getRows() {
        return rows;
    }
}
