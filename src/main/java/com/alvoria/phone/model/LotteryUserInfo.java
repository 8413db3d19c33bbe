package com.alvoria.phone.model;

/**
 * The viewer's known contact details, used to prefill the prize claim form.
 */
public class LotteryUserInfo {
    private String name;
    private String phone;
    private String company;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompany() {
        return company;
    }
}
