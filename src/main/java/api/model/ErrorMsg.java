/*
 * Maps numeric error codes to fixed English and Chinese messages. A caller turns a code into a
 * constant with getByCode, then asks getCurrentLangMsg for the text in the app's language. The
 * codes form groups: 0 to 3 for room and worker errors, 201 to 219 for server and call-routing
 * errors, and 400 for a missing stream. Any other code falls back to the -999 constant, so callers
 * always get a message to show. Every code in the list is unique, so each lookup has exactly one
 * match.
 */
package api.model;

import android.content.Context;

import com.alvoria.phone.utils.LanguageUtil;

import java.util.Locale;

public enum ErrorMsg {
    /**
     * Fallback for codes not in the table; getByCode returns it, for example for code 500.
     */
    ERROR_UNHANDLE_ERR(-999, "Unhandle Error", "未处理错误"),

    ERROR_ROOM_FULL(0, "Room is full", "当前会议室已满"),
    ERROR_ROOM_LOCKED(1, "Room is locked", "当前会议室已锁定"),
    ERROR_EMCU_FULL_LOAD(2, "No worker available, all in full load",
            "会议服务器资源超载，请联系管理员或稍后再试"),
    ERROR_EMCU_PREF_DISMATCH(3, "No worker matches the preference",
            "客户端接入节点配置异常"),

    ERROR_ECM_SERVER_ERR(201, "Server failure",
            "服务器故障"),
    ERROR_ECM_CALL_CANCEL(202, "Call cancel",
            "呼叫取消"),
    ERROR_ECM_CONF_NOT_FOUND(203, "Can not find the conference.",
            "找不到呼叫号码或会议"),
    ERROR_ECM_EMCU_NOT_FOUND(204, "No EMCU found in the conference route",
            "入会路由找不到EMCU"),
    ERROR_ECM_ALIVE_CALL_NOT_FOUND(205, "No ongoing call found",
            "找不到正在进行的呼叫"),
    ERROR_ECM_SIPCALL_FAILED(206, "Failed to join sipcall",
            "加入sipcall失败"),
    ERROR_ECM_CSS_PARTITION(207, "Calling CSS does not contain partition",
            "主叫CSS未包含partition"),
    ERROR_ECM_ROUTE_NOT_FOUND(208, "The meeting or user does not exist",
            "该会议或用户不存在"),
    ERROR_ECM_EMCU_NUMBER_NOT_FOUND(209, "Cannot find the EMCU meeting number",
            "找不到EMCU会议号"),
    ERROR_ECM_ROOM_CREATE_FAILED(210, "SIP入会，创建ROOM失败",
            "SIP入会，创建ROOM失败"),
    ERROR_ECM_EMCU_API_EXCEPTION(211, "创建ROOM时，EMCU接口Exception",
            "创建ROOM时，EMCU接口Exception"),
    ERROR_ECM_EMCU_UPDATE_EXCEPTION(212, "更新ROOM时，EMCU接口Exception",
            "更新ROOM时，EMCU接口Exception"),
    ERROR_ECM_EMCU_RETURN_NULL(213, "创建room时，EMCU接口返回的结果是null",
            "创建room时，EMCU接口返回的结果是null"),
    ERROR_ECM_EMCU_EXCEPTION_RETURN_NULL(214, "加入sipcall失败，EMCU接口Exception",
            "加入sipcall失败，EMCU接口Exception"),
    ERROR_ECM_EMCU_SIPCALL_RETURN_NULL(215, "EMCU API Error.Join sipcall result is null",
            "加入sipcall时，EMCU接口返回的结果是null"),
    ERROR_ECM_NOT_REGISTER(216, "The calling terminal is not registered, please register",
            "主叫终端未注册，请注册"),
    ERROR_ECM_CALLED_BUSY(217, "The called number is busy",
            "被叫号码忙"),
    ERROR_ECM_EMCU_NULL(218, "EMCU is NULL",
            "EMCU为空"),
    ERROR_ECM_P2P_CALLER_NO_NUMBER(219, "When P2P, the calling terminal has no number",
            "P2P时，主叫终端没有号码"),

    ERROR_API_STREAM_NOT_FOUND(400, "Stream not found", "流不存在"),
    /**
     * This semicolon ends the constant list and must stay even if the last constant is removed.
     */
    ;

    public int code;
    public String enMsg;
    public String cnMsg;

    ErrorMsg(int code, String enMsg, String cnMsg) {
        this.code = code;
        this.enMsg = enMsg;
        this.cnMsg = cnMsg;
    }

    public int getCode() {
        return code;
    }

    /**
     * This is a linear scan over all constants. An unknown code returns ERROR_UNHANDLE_ERR and
     * never null.
     */
    public static ErrorMsg getByCode(int code) {
        // Example: code 217 is checked against each constant in declaration order until it matches
        // ERROR_ECM_CALLED_BUSY.
        for (ErrorMsg errorMsg : ErrorMsg.values()) {
            if (errorMsg.code == code) {
                return errorMsg;
            }
        }
        return ERROR_UNHANDLE_ERR;
    }

    /**
     * The language comes from LanguageUtil's app locale, not from the system default.
     */
    public String getCurrentLangMsg(Context context) {
        Locale locale = LanguageUtil.getAppLocale(context);
        // Locale.equals compares the whole locale, so only en_US gives English; Locale.ENGLISH or
        // en_GB fall through to the Chinese text.
        if (Locale.US.equals(locale)) {
            return enMsg;
        } else {
            return cnMsg;
        }
    }
}
