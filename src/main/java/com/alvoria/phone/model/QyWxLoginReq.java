package com.alvoria.phone.model;

/**
 * Body of the WeCom (WeChat Work) single sign-on login: the code its SDK returned.
 */
public class QyWxLoginReq extends BaseLoginReq {
    private final String qyWxSSOCode;

    public QyWxLoginReq(String qyWxSSOCode) {
        this.loginType = 5;
        this.originType = "20";
        this.qyWxSSOCode = qyWxSSOCode;
    }
}
