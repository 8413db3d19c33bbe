package com.alvoria.phone.model;

import android.content.Context;

import com.alvoria.phone.utils.LanguageUtil;

import java.util.Locale;

/**
 * Maps a numeric code to an English message and a second message. Codes 0-3 are EMCU, 201-219 are
 * ECM, and -999 is the fallback.
 */
public enum ErrorMsg {

    /**
     * This is what getByCode returns for any unknown code, so it must stay declared.
     */
    ERROR_UNHANDLE_ERR(-999,"Unhandle Error","\u672a\u5904\u7406\u9519\u8bef"),

    // EMCU error code
    ERROR_ROOM_FULL(0, "Room is full","\u5f53\u524d\u4f1a\u8bae\u5ba4\u5df2\u6ee1"),
    ERROR_ROOM_LOCKED(1, "Room is locked","\u5f53\u524d\u4f1a\u8bae\u5ba4\u5df2\u9501\u5b9a"),
    ERROR_EMCU_FULL_LOAD(2, "No worker available, all in full load","\u4f1a\u8bae\u670d\u52a1\u5668\u8d44\u6e90\u8d85\u8f7d\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u7a0d\u540e\u518d\u8bd5"),

    ERROR_EMCU_PREF_DISMATCH(3, "No worker matches the preference","\u5ba2\u6237\u7aef\u63a5\u5165\u8282\u70b9\u914d\u7f6e\u5f02\u5e38"),

    /****** ECM error code list ****/
    ERROR_ECM_SERVER_ERR(201,"Server failure","\u670d\u52a1\u5668\u6545\u969c"),
    ERROR_ECM_CALL_CANCEL(202,"Call cancel","\u547c\u53eb\u53d6\u6d88"),
    ERROR_ECM_CONF_NOT_FOUND(203,"Can not find the conference.","\u627e\u4e0d\u5230\u547c\u53eb\u53f7\u7801\u6216\u4f1a\u8bae"),
    ERROR_ECM_EMCU_NOT_FOUND(204,"No EMCU found in the conference route","\u5165\u4f1a\u8def\u7531\u627e\u4e0d\u5230EMCU"),
    ERROR_ECM_ALIVE_CALL_NOT_FOUND(205,"No ongoing call found","\u627e\u4e0d\u5230\u6b63\u5728\u8fdb\u884c\u7684\u547c\u53eb"),
    ERROR_ECM_SIPCALL_FAILED(206,"Failed to join sipcall","\u52a0\u5165sipcall\u5931\u8d25"),
    ERROR_ECM_CSS_PARTITION(207,"Calling CSS does not contain partition","\u4e3b\u53ebCSS\u672a\u5305\u542bpartition"),
    ERROR_ECM_ROUTE_NOT_FOUND(208,"The meeting or user does not exist","\u8be5\u4f1a\u8bae\u6216\u7528\u6237\u4e0d\u5b58\u5728"),
    ERROR_ECM_EMCU_NUMBER_NOT_FOUND(209,"Cannot find the EMCU meeting number","\u627e\u4e0d\u5230EMCU\u4f1a\u8bae\u53f7"),
    /**
     * In these entries enMsg and cnMsg hold the same text, so every locale gets that same text.
     */
    ERROR_ECM_ROOM_CREATE_FAILED(210,"SIP\u5165\u4f1a\uff0c\u521b\u5efaROOM\u5931\u8d25","SIP\u5165\u4f1a\uff0c\u521b\u5efaROOM\u5931\u8d25"),
    ERROR_ECM_EMCU_API_EXCEPTION(211,"\u521b\u5efaROOM\u65f6\uff0cEMCU\u63a5\u53e3Exception","\u521b\u5efaROOM\u65f6\uff0cEMCU\u63a5\u53e3Exception"),
    ERROR_ECM_EMCU_UPDATE_EXCEPTION(212,"\u66f4\u65b0ROOM\u65f6\uff0cEMCU\u63a5\u53e3Exception","\u66f4\u65b0ROOM\u65f6\uff0cEMCU\u63a5\u53e3Exception"),
    ERROR_ECM_EMCU_ROOM_RETURN_NULL(213,"\u521b\u5efaroom\u65f6\uff0cEMCU\u63a5\u53e3\u8fd4\u56de\u7684\u7ed3\u679c\u662fnull","\u521b\u5efaroom\u65f6\uff0cEMCU\u63a5\u53e3\u8fd4\u56de\u7684\u7ed3\u679c\u662fnull"),
    ERROR_ECM_EMCU_EXCEPTION_RETURN_NULL(214,"\u52a0\u5165sipcall\u5931\u8d25\uff0cEMCU\u63a5\u53e3Exception","\u52a0\u5165sipcall\u5931\u8d25\uff0cEMCU\u63a5\u53e3Exception"),
    ERROR_ECM_EMCU_SIPCALL_RETURN_NULL(215,"EMCU API Error.Join sipcall result is null","\u52a0\u5165sipcall\u65f6\uff0cEMCU\u63a5\u53e3\u8fd4\u56de\u7684\u7ed3\u679c\u662fnull"),
    ERROR_ECM_NOT_REGISTER(216,"The calling terminal is not registered, please register","\u4e3b\u53eb\u7ec8\u7aef\u672a\u6ce8\u518c\uff0c\u8bf7\u6ce8\u518c"),
    ERROR_ECM_CALLED_BUSY(217,"The called number is busy","\u88ab\u53eb\u53f7\u7801\u5fd9"),
    ERROR_ECM_EMCU_NULL(218,"EMCU is NULL","EMCU\u4e3a\u7a7a"),
    ERROR_ECM_P2P_CALLER_NO_NUMBER(219,"When P2P, the calling terminal has no number","P2P\u65f6\uff0c\u4e3b\u53eb\u7ec8\u7aef\u6ca1\u6709\u53f7\u7801");

    public int code;
    public String enMsg;
    public String cnMsg;

    /**
     * Only a locale exactly equal to Locale.US yields enMsg. Locale.equals compares language,
     * country and variant, so "en" alone or "en_GB" gets cnMsg.
     */
    public String getCurrentLangMsg(Context context){
        Locale locale = LanguageUtil.getAppLocale(context);

        if (Locale.US.equals(locale)){
            return enMsg;
        }else{
            return cnMsg;
        }
    }

    ErrorMsg(int code,String enMsg,String cnMsg){
        this.code = code;
        this.enMsg = enMsg;
        this.cnMsg = cnMsg;
    }

    public int getCode() {
        return code;
    }
    /**
     * Linear scan in declaration order, and values() builds a new array on every call. With
     * duplicate codes the first declared entry wins. An unknown code such as 500 returns
     * ERROR_UNHANDLE_ERR, never null.
     */
    public static ErrorMsg getByCode(int code) {
        for (ErrorMsg errorMsg : ErrorMsg.values()) {
            if (errorMsg.code == code) {
                return errorMsg;
            }
        }
        return ERROR_UNHANDLE_ERR;
    }
}
