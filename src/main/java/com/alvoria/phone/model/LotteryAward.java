/*
 * Groups one lottery activity, a list of award info entries and a remaining-time value. Each is
 * read and written through a getter and setter pair. The fields stay null until their setters run,
 * and leftTime is held as a String, not a number.
 */
package com.alvoria.phone.model;

import java.util.List;

public class LotteryAward {
    public LotteryAwardActivity getLotteryAwardActivity() {
        return lotteryAwardActivity;
    }

    public void setLotteryAwardActivity(LotteryAwardActivity lotteryAwardActivity) {
        this.lotteryAwardActivity = lotteryAwardActivity;
    }

    private LotteryAwardActivity lotteryAwardActivity;

    public List<LotteryAwardInfo> getLotteryAwardInfos() {
        return lotteryAwardInfos;
    }

    public void setLotteryAwardInfos(List<LotteryAwardInfo> lotteryAwardInfos) {
        this.lotteryAwardInfos = lotteryAwardInfos;
    }

    private List<LotteryAwardInfo> lotteryAwardInfos;

    public String getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(String leftTime) {
        this.leftTime = leftTime;
    }

    private String leftTime;
}
