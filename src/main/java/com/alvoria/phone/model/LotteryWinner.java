/*
 * Pairs a campaign id and name with its winners, and is carried as the data of a LOTTERY_LOG row
 * of AggregateMessage. All fields are final and set once by the constructor. The winners list is
 * kept as the same reference, so later changes to it show through getWinners.
 */
package com.alvoria.phone.model;

import java.util.List;

/**
 * The winners of a lottery campaign, shown in the live chat.
 */
public class LotteryWinner {
    private final String id;
    private final String name;
    private final List<WinnerSummary> winners;

    public LotteryWinner(String id, String name, List<WinnerSummary> winners) {
        this.id = id;
        this.name = name;
        this.winners = winners;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<WinnerSummary> getWinners() {
        return winners;
    }

    public static class WinnerSummary {
        private final String phone;
        private final String name;

        public WinnerSummary(String phone, String name) {
            this.phone = phone;
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public String getName() {
            return name;
        }
    }
}
