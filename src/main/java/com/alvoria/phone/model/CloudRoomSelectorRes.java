/*
 * One page of cloud-room selector results: the rooms in cloudRooms and the currentPage number,
 * read only through getters.
 */
package com.alvoria.phone.model;

import java.util.List;

/**
 * One page of cloudRoom/getCloudRoom: {"cloudRooms":[CloudRoom],"currentPage":n}.
 */
public class CloudRoomSelectorRes {
    private List<CloudRoomSelector> cloudRooms;
    private int currentPage;

    public List<CloudRoomSelector> getCloudRooms() {
        return cloudRooms;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
