package com.alvoria.phone.model;

/**
 * Body of the account/password login (POST /admin/api/auth/login). enterpriseCode is the encrypted
 * current time the server checks the request's freshness with.
 */
public class PasswordLoginReq extends BaseLoginReq {
    private final String username;
    private final String password;
    private final String enterpriseCode;

    public PasswordLoginReq(String username, String password, String enterpriseCode) {
        this.loginType = 1;
        this.originType = "20";
        this.username = username;
        this.password = password;
        this.enterpriseCode = enterpriseCode;
    }
}
