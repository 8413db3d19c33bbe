package api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What MeetingClient.join needs: who joins (terminal name, user id, display name), which meeting
 * (number and pin), where (ISP, EMCU and VMS addresses, EMCU token), whether into the waiting
 * room, and extra user fields copied into the token request.
 */
public class JoinInfo {
    private final String terminalName;
    private final String userId;
    private final String userName;
    private final String roomNumber;
    private final String password;
    private final String isp;
    private final String emcuUrl;
    private final String vmsUrl;
    private final String token;
    private final boolean joinWaitingRoom;
    private final Map<String, Object> extra;

    public JoinInfo(String terminalName, String userId, String userName, String roomNumber, String password,
                    String isp, String emcuUrl, String vmsUrl, String token, boolean joinWaitingRoom,
                    Map<String, ?> extra) {
        this.terminalName = terminalName;
        this.userId = userId;
        this.userName = userName;
        this.roomNumber = roomNumber;
        this.password = password;
        this.isp = isp;
        this.emcuUrl = emcuUrl;
        this.vmsUrl = vmsUrl;
        this.token = token;
        this.joinWaitingRoom = joinWaitingRoom;
        // A null map stays null: the caller logs "extra is NULL" for it.
        this.extra = extra == null ? null : new HashMap<String, Object>(extra);
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getPassword() {
        return password;
    }

    public String getIsp() {
        return isp;
    }

    public String getEmcuUrl() {
        return emcuUrl;
    }

    public String getVmsUrl() {
        return vmsUrl;
    }

    public String getToken() {
        return token;
    }

    public boolean isJoinWaitingRoom() {
        return joinWaitingRoom;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }
}
