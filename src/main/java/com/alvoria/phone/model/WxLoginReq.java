/*
 * Login request that adds two String values to BaseLoginReq's fields, with the constructor fixing
 * two inherited type fields.
 */
package com.alvoria.phone.model;

public class WxLoginReq extends BaseLoginReq {

    private String wxAppid;
    private String wxSSOCode;

    public WxLoginReq(String wxAppid, String wxSSOCode) {
        // Every instance gets loginType 4 and originType "20" here, replacing whatever
        // BaseLoginReq's constructor set; the setters never touch them.
        this.loginType = 4;
        this.originType = "20";
        this.wxAppid = wxAppid;
        this.wxSSOCode = wxSSOCode;
    }

    public String getWxAppid() {
        return wxAppid;
    }

    public void setWxAppid(String wxAppid) {
        this.wxAppid = wxAppid;
    }

    public String getWxSSOCode() {
        return wxSSOCode;
    }

    public void setWxSSOCode(String wxSSOCode) {
        this.wxSSOCode = wxSSOCode;
    }
}
