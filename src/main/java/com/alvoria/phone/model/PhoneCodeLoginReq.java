package com.alvoria.phone.model;

/**
 * Body of the phone number + SMS code login (POST /admin/api/auth/login).
 */
public class PhoneCodeLoginReq extends BaseLoginReq {
    private final String phone;
    private final String code;

    public PhoneCodeLoginReq(String phone, String code) {
        this.loginType = 3;
        this.originType = "20";
        this.phone = phone;
        this.code = code;
    }
}
