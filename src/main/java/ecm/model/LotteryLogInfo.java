package ecm.model;

/**
 * One winner in a lottery "log" operate.
 */
public class LotteryLogInfo {
    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
