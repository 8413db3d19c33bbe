/*
 * Pairs one lottery user info object with a list of LotteryAward entries, each read and written
 * through plain accessors. Both fields stay null until their setter runs, and the setter stores
 * the list reference it is given.
 */
package com.alvoria.phone.model;

import java.util.List;

public class LotteryInitializeConfigRep {
    private LotteryUserInfo userInfo;

    public LotteryUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(LotteryUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public List<LotteryAward> getInitialLotteryConfigList() {
        return initialLotteryConfigList;
    }

    public void setInitialLotteryConfigList(List<LotteryAward> initialLotteryConfigList) {
        this.initialLotteryConfigList = initialLotteryConfigList;
    }

    private List<LotteryAward> initialLotteryConfigList;
}
