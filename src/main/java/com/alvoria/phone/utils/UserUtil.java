/*
 * Stores the logged-in user's session and profile in SpfUtils preferences, clears them again, and
 * answers questions about the user from what is stored. saveUserInfo writes tokens, expiry, ECM
 * terminal binding, credentials and tenant data from a login result. The getters and the meeting
 * checks only read those keys, so they reflect whatever the last save or clear left behind. logout
 * disconnects the ECM client, clears the cache and reports success through the callback, then logs
 * out CallManager and, when IM is enabled, sends a disconnect message to the Flutter engine.
 */
package com.alvoria.phone.utils;

import android.text.TextUtils;

import api.callback.SignalingListenerImpl;
import api.model.Result;
import api.model.Terminal;
import api.model.User;
import api.model.UserInvite;
import api.model.UserLoginRes;

import cm.CallManager;
import cm.listener.FunCallback;

import com.alvoria.phone.flutter.FlutterEngineUtil;

import ecm.EcmClient;
import ecm.model.ConfInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录信息操作类
 */
public class UserUtil {
    /**
     * A user counts as registered when a terminal name is stored and it does not end with
     * "androidtemp"; the name is empty after clearUserInfoCache and after a login with no type
     * "20" terminal, so those cases return false.
     */
    public static boolean isRegisterUser(){
        String terminalName = SpfUtils.getString("sp_ecm_terminal_name", "");
        return !terminalName.isEmpty() && !terminalName.endsWith("androidtemp");
    }

    public static void saveUserInfo(Result<UserLoginRes> result, String password){
        UserLoginRes loginRes = result.getData();
        // Expiry is now plus getExpiredIn seconds converted to milliseconds, e.g. 7200 gives now +
        // 7,200,000 ms; the long literal keeps the product in long arithmetic.
        long expiresTs = System.currentTimeMillis() + loginRes.getExpiredIn() * 1000L;
        SpfUtils.putString("sp_token", loginRes.getAcessToken());
        SpfUtils.putLong("sp_expire_time", expiresTs);
        SpfUtils.putString("im_token", loginRes.getImToken());
        SpfUtils.putString("vms_token", result.getSessionId());
        // Binding and terminal name are reset first so a previous user's values do not survive a
        // login whose user has no type "20" terminal.
        SpfUtils.putBoolean("ecm_binding", false);
        SpfUtils.putBoolean("workspace_permission", false);
        SpfUtils.putString("sp_ecm_terminal_name", "");

        User u = loginRes.getUser();
        if(u.getTerminals()!=null){
            // Only the first terminal of type "20" is recorded; break skips any later ones.
            for(Terminal terminal : u.getTerminals()){
                if("20".equals(terminal.getType())) {
                    SpfUtils.putBoolean("ecm_binding", true);
                    SpfUtils.putString("sp_ecm_terminal_name", terminal.getName());
                    break;
                }
            }
        }
        SpfUtils.putString("sp_auth_user", u.getLoginId());
        SpfUtils.putString("sp_auth_pwd", password);
        SpfUtils.putString("ulink_email", u.getEmail());
        SpfUtils.putString("ulink_name", u.getName());
        SpfUtils.putString("sp_userid", u.getId());
        SpfUtils.putString("sp_orgid", u.getOrgId());
        // Empty defaults make a user without a tenant overwrite any tenant values stored earlier.
        String tenantName = "";
        String tenantId = "";
        if(u.getTenant()!=null){
            tenantName = u.getTenant().getName();
            tenantId = u.getTenant().getId();
        }
        SpfUtils.putString("orgnization_name", tenantName);
        SpfUtils.putString("tenant_id", tenantId);

        SpfUtils.putBoolean("sip_meeting_permission", u.isCiscoEmeeting());
    }

    /**
     * Blanks session, profile and server keys and removes three cached objects; sp_auth_user is
     * not reset here, so getUserLoginName still returns the last login id afterwards.
     */
    public static void clearUserInfoCache(){
        SpfUtils.putString("oa_server", "");
        SpfUtils.putString("oa_api_server", "");
        SpfUtils.putString("sp_token", "");
        SpfUtils.putLong("sp_expire_time", 0L);
        SpfUtils.putString("sp_ecm_terminal_name", "");
        SpfUtils.putString("sp_auth_pwd", "");
        SpfUtils.putString("ulink_email", "");
        SpfUtils.putString("ulink_name", "");
        SpfUtils.putString("sp_userid", "");
        SpfUtils.putString("sp_orgid", "");
        SpfUtils.putInt("pwd_length", 0);
        SpfUtils.putString("username_input_hints", "");
        SpfUtils.putString("tenant_id", "");

        SpfUtils.putString("im_token", "");
        SpfUtils.putString("vms_token", "");
        SpfUtils.putString("rcx_app_key", "");
        SpfUtils.putString("rcx_navi_server", "");
        SpfUtils.putString("rcx_file_server", "");

        SpfUtils.removeObj("watermark_config");
        SpfUtils.removeObj("contact:ShowOrgScope");
        SpfUtils.removeObj("conf:CallTheRoll");
    }

    public static String getUserName(){
        return SpfUtils.getString("ulink_name", "");
    }

    public static String getUserId(){
        return SpfUtils.getString("sp_userid", "");
    }

    public static String getUserLoginName(){ return SpfUtils.getString("sp_auth_user", "");}

    /**
     * 判断当前用户是否为会议参会人，会议为空时返回 true
     */
    public static boolean isMyBindingMeeting(ConfInfo confInfo) {
        if(confInfo == null){
            return true;
        }
        // Membership is an exact match between the stored user id and each participant's getPtId;
        // a null or empty participant list gives false.
        String userId = SpfUtils.getString("sp_userid", "");
        final List<UserInvite>participants = confInfo.getParticipants();

        if (null != participants && participants.size() > 0) {
            for (final UserInvite participant : participants) {
                if (userId.equals(participant.getPtId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否是自己的预约会议
     */
    public static boolean isMyBookingMeeting(ConfInfo confInfo){
        // Users on a temporary terminal never own a booking; TextUtils.equals also tolerates a
        // null booking user id.
        if(confInfo == null || !isRegisterUser()){
            return false;
        }
        String userId = SpfUtils.getString("sp_userid", "");
        return TextUtils.equals(confInfo.getBookingUserId(), userId);
    }

    /**
     * When connected, cache clearing and the callback wait for onDisconnected; otherwise they
     * happen at once. In both cases CallManager logout and the IM disconnect run right away, so in
     * the connected case they come before the callback.
     */
    public static void logout(FunCallback<Void> callback) {
        if (EcmClient.instance().isConnected()) {
            // The observer is added before logout() so the disconnect event is not missed, and it
            // removes itself so it fires only once.
            EcmClient.instance().addSignalingObserver(new SignalingListenerImpl(){
                @Override
                public void onDisconnected() {
                    super.onDisconnected();
                    EcmClient.instance().removeObserver(this);
                    UserUtil.clearUserInfoCache();
                    callback.onSuccess(null);
                }
            });
            EcmClient.instance().logout();
        } else {
            EcmClient.instance().logout();
            clearUserInfoCache();
            callback.onSuccess(null);
        }
        CallManager.getInstance().logout();

        if(SystemConfigUtil.isIMEnable()){
            // Builds {"operation":"disconnect","data":{}}; a JSONException is only logged and the
            // message is still sent.
            JSONObject object = new JSONObject();
            try {
                object.put("operation", "disconnect");
                object.put("data", new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FlutterEngineUtil.send(object.toString());
        }
    }
}
