package com.alvoria.phone.model;

/**
 * Outcome of a draw (lottery/getAward, awardLog/getAwardStatus). code is a string: "0" no prize,
 * "1" won, "-5" error; leftTime is the number of draws left, as text; logId identifies the win for
 * submitting the winner's contact details.
 */
public class LotteryResult {
    private String code;
    private String leftTime;
    private String logId;
    private String awardName;
    private String awardUrl;

    public String getCode() {
        return code;
    }

    public String getLeftTime() {
        return leftTime;
    }

    public String getLogId() {
        return logId;
    }

    public String getAwardName() {
        return awardName;
    }

    public String getAwardUrl() {
        return awardUrl;
    }
}
