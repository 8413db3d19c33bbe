package ecm.model;

import java.util.List;

/**
 * Data of the live-operate lottery_info: action "launch", "end" or "log" for the lottery activity,
 * with the winners when the action is "log".
 */
public class LotteryOperator {
    private String action;
    private String activityId;
    private String activityName;
    private List<LotteryLogInfo> lotteryLogListInfo;

    public String getAction() {
        return action;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public List<LotteryLogInfo> getLotteryLogListInfo() {
        return lotteryLogListInfo;
    }
}
