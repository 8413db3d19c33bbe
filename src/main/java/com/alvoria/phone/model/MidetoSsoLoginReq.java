package com.alvoria.phone.model;

/**
 * Login request for the Mideto SSO flow. It carries the authorization code and the redirect address
 * used when that code was obtained.
 */
public class MidetoSsoLoginReq extends BaseLoginReq {
    //mideto sso授权码
    private String midetoSSOCode;
    //调用Eccom授权码的回调地址。
    private String midetoRedirectUri;


    public MidetoSsoLoginReq(String midetoSSOCode,String midetoRedirectUri){
        super();
        // These fixed values are assigned after super(), so they override anything the base
        // constructor set.
        loginType = 2;
        originType = "20";
        this.midetoSSOCode = midetoSSOCode;
        this.midetoRedirectUri = midetoRedirectUri;
    }

    public String getMidetoSSOCode() {
        return midetoSSOCode;
    }

    public void setMidetoSSOCode(String midetoSSOCode) {
        this.midetoSSOCode = midetoSSOCode;
    }

    public String getMidetoRedirectUri() {
        return midetoRedirectUri;
    }

    public void setMidetoRedirectUri(String midetoRedirectUri) {
        this.midetoRedirectUri = midetoRedirectUri;
    }
}
