/*
 * Coordinates call signaling and media for one registered user. init stores the config and must
 * come first; register then builds a Register against the gateway, and only when that succeeds
 * does it create the Ulink and SIP P2P connections bound to it, so call, answer and start depend
 * on a successful registration. Outgoing actions (call, answer, reject, ignore, hangup) set a
 * OneCall's action and code, wrap it in a "call-event" CallEvent and send it as a "system" message
 * through the Register. The Register reports back through the three listener interfaces this class
 * implements, and each report is passed on to the matching observer list. The busy flag, shared by
 * these paths, decides whether an incoming call rings or is refused, and stop tears down the media
 * connection and the call's timeout timer.
 */
package cm;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import cm.listener.CallEventObserver;
import cm.listener.ConnectionCallback;
import cm.listener.FunCallback;
import cm.listener.RegisterServerObserver;
import cm.model.UlinkError;
import cm.model.call.CallEvent;
import cm.model.call.OneCall;
import cm.model.call.RegisterStatus;
import cm.rtc.CallPipeline;
import cm.rtc.FastPermissions;
import cm.rtc.IP2PConnection;
import cm.rtc.Register;
import cm.rtc.SipP2PConnection;
import cm.rtc.UlinkP2PConnection;

import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.webrtc.NetworkMonitor;

import owt.base.RemoteStream;
import owt.base.Stream;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;

/*
 * 核心类:
 *       融合通信通话管理
 *       与CM交互
 *       是单例的
 *       此类旨在提供与服务端交互后的一系列直接使用的方法
 * */
public class CallManager implements ConnectionCallback, CallEventObserver, RegisterServerObserver {

    private final static String TAG = "CMServer-CallManager";

    //实例对象,单例
    private static CallManager callManager = new CallManager();//单例模式
    //服务配置对象,用于调用时判断
    private static CMConfig mConfig;//初始化配置

    //注册网关或转发的CM
    private Register mRegister;
    //用户注册后创建的UlinkP2P连接的回调对象
    private UlinkP2PConnection ulinkP2PConnection;
    //用户注册创建的SIP P2P连接的回调对象
    private SipP2PConnection sipP2PConnection;

    /**
     * The three add methods below skip a listener that is already present, so each listener gets
     * each event once, in the order it was added.
     */
    private final List<ConnectionCallback> callbacks = new ArrayList<>(); //通话连接的回调信息列表
    private final List<CallEventObserver> mCallEventObservers = new ArrayList<>();//通话事件的观察者列表
    private final List<RegisterServerObserver> mRegisterObservers = new ArrayList<>(); //注册服务器观察者列表

    /**
     * Public and static; call sets it to a fresh UUID and answer sets it to the incoming call's
     * id.
     */
    public static String mCurrentCallId;//当前的呼叫
    /**
     * Becomes true when an outgoing call is sent or an incoming call starts ringing; reject,
     * ignore, hangup, the remote reject/hangup/error events and a server disconnect clear it.
     * While it is true, onIncommingCall refuses new calls with code 301.
     */
    private boolean busy; //通话状态
    //CallManager,单例模式,无法直接new出来对象
    private CallManager() {
    }

    //获得一个唯一的实例
    public static synchronized CallManager getInstance() {
        if (callManager == null) {
            callManager = new CallManager();
        }
        return callManager;
    }

    //获得服务配置
    public static CMConfig getConfig() {
        return mConfig;
    }

    //使用服务端配置初始化,context仅做非空检查
    public boolean init(Context context, CMConfig config) {
        if (context == null) {
            LogManager.e(TAG, "context is NULL");
            return false;
        } else if (config == null) {
            LogManager.e(TAG, "config is NULL");
            return false;
        } else {
            mConfig = config;
            LogManager.d(TAG, String.format(Locale.CHINESE, "重新初始化：%s", JsonUtils.toJson(mConfig)));
            return true;
        }
    }

    //注册一个融合通信-直连通话管理
    public void register(String userName, String userUri, String cmServerName, FunCallback<ConferenceInfo> callback) {
        if (mConfig == null) {
            callback.onFailure(new UlinkError(0, "未初始化"));
            return;
        }

        //如果已有注册对象,则先登出,再重新注册
        if (mRegister != null) {
            mRegister.logout();
        }
        //通过网关地址,创建一个新的Register,将本地用户和CM服务名传给Register进行注册
        mRegister = new Register(mConfig.getEmcuUrl(), userName, userUri, cmServerName, this, this);
        //调用Register的方法,对此用户进行注册
        mRegister.register(new FunCallback<ConferenceInfo>() {
            // The connection objects are rebuilt here, on success only, so each new Register gets
            // fresh connections that signal through it.
            @Override
            public void onSuccess(ConferenceInfo result) {
                //使用Register对象,创建UlinkP2P连接对象
                ulinkP2PConnection = new UlinkP2PConnection(mRegister, CallManager.this);
                //使用Register对象,创建SIPP2P连接对象
                sipP2PConnection = new SipP2PConnection(mRegister, CallManager.this);
                //UlinkP2P和SIPP2P连接都与Register相关联
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(UlinkError error) {
                callback.onFailure(error);
            }
        });
    }

    //获取注册用户的状态,未注册时为DISCONNECTED
    public RegisterStatus getRegisterStatus() {
        if (mRegister != null) {
            return mRegister.getStatus();
        }
        return RegisterStatus.DISCONNECTED;
    }

    //拨打电话
    public void call(OneCall oneCall, FunCallback<Void> callback) {
        //如果未连接网络,则返回未连接网络的状态
        if (!NetworkMonitor.isOnline()) {
            callback.onFailure(new UlinkError(500, "网络未连接"));
            return;
        }

        //如果还未注册,则返回CM未连接的状态
        if (mRegister == null) {
            callback.onFailure(new UlinkError("CM未连接"));
            return;
        }

        //如果没有CM,则返回会议不存在
        if (!mRegister.isHasCM()) {
            callback.onFailure(new UlinkError("会议不存在"));
            return;
        }

        //生成CALLId
        mCurrentCallId = generateCallId();

        //设置数据对象的行为call
        oneCall.setAction("call");
        //设置数据对象callid
        oneCall.setCallid(mCurrentCallId);

        // 发送呼叫,使用call-event呼叫事件
        CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
        //调用register向远端发送数据对象,并标志此事件的消息类型为system
        mRegister.sendMessage(JsonUtils.toJson(event), "system", new FunCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                //发送成功时,将通话设置为繁忙
                busy = true;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(UlinkError error) {
                callback.onFailure(error);
            }
        });
    }

    //接听电话
    public void answer(OneCall oneCall, FunCallback<Void> callback) {
        //判断当前网络状态
        if (!NetworkMonitor.isOnline()) {
            callback.onFailure(new UlinkError(500, "网络未连接"));
            return;
        }

        //判断当前是否已注册
        if (mRegister == null) {
            callback.onFailure(new UlinkError("CM未连接"));
            return;
        }

        //通过数据对象,获取呼叫ID
        mCurrentCallId = oneCall.getCallid();

        //判断此呼叫是否为SIP呼叫
        boolean isSipCall = oneCall.isSipCall();
        //如果不是SIP呼叫
        if (!isSipCall) {
            //则给UlinkP2PConnection对象添加来电者的ID
            for (String callerId : oneCall.getCallerId()) {
                ulinkP2PConnection.addAllowedRemotePeer(callerId);
            }
        }

        //配置数据对象的参数
        oneCall.setAction("call_resp");
        // Code 200 marks acceptance; the other replies in this class use 180 for ringing, 301 for
        // ignore or busy, and 302 for reject.
        oneCall.setCode(200);

        //创建呼叫事件对象,其中当前的消息事件为call-event
        CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
        //调用注册对象的发送信息方法
        mRegister.sendMessage(JsonUtils.toJson(event), "system", new FunCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(result);
                //如果是SIP呼叫
                if (isSipCall) {
                    //通过数据对象获取呼叫者ID
                    List<String> callerId = oneCall.getCallerId();
                    //通过数据对象获取被叫名称
                    String calledName = oneCall.getCalledName();
                    //通过数据对象获取被叫URI
                    String calledUri = oneCall.getCalledUri();
                    //此处判断若callerIds的长度不为0,则直接提取0索引的数据,否者返回空值
                    String firstCallerId = callerId.size() > 0 ? callerId.get(0) : "";
                    String callerGatewayId = oneCall.getCallerGatewayId();
                    String callid = oneCall.getCallid();
                    String cmId = mRegister.getCmId();
                    String piId = mRegister.getUserId();
                    //根据获取到的上述信息,加入SIP通话
					sipP2PConnection.join(calledName, calledUri, firstCallerId, callerGatewayId, callid, cmId, piId, false);
                }
            }

            @Override
            public void onFailure(UlinkError error) {
                callback.onFailure(error);
            }
        });
    }

    //拒绝电话
    public void reject(OneCall oneCall, FunCallback<Void> callback) {
        // busy is cleared and local media stopped before the network and registration checks, so
        // the local side is torn down even when the reply cannot be sent.
        busy = false;

        stop(oneCall);

        if (!NetworkMonitor.isOnline()) {
            callback.onFailure(new UlinkError(500, "网络未连接"));
            return;
        }

        if (mRegister == null) {
            callback.onFailure(new UlinkError("CM未连接"));
            return;
        }

        oneCall.setAction("call_resp");
        oneCall.setCode(302);
        oneCall.setMessage("busy");
        CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
        mRegister.sendMessage(JsonUtils.toJson(event), "system", callback);
    }

    /**
     * Same order as reject, but the reply carries code 301 and no message.
     */
    public void ignore(OneCall oneCall, FunCallback<Void> callback) {
        busy = false;

        stop(oneCall);

        //判断网络
        if (!NetworkMonitor.isOnline()) {
            callback.onFailure(new UlinkError(500, "网络未连接"));
            return;
        }

        if (mRegister == null) {
            callback.onFailure(new UlinkError("CM未连接"));
            return;
        }

        //设置数据对象的行为和响应码
        oneCall.setAction("call_resp");
        oneCall.setCode(301);
        CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
        mRegister.sendMessage(JsonUtils.toJson(event), "system", callback);
    }

    public OneCall getCallById(String callId) {
        if (mRegister != null) {
            return mRegister.getCallById(callId);
        }
        return null;
    }

    /**
     * Local teardown comes first; a bye is sent only while the Register is CONNECTED, otherwise
     * the callback succeeds with null at once.
     */
    public void hangup(OneCall oneCall, FunCallback<Void> callback) {
        busy = false;

        stop(oneCall);

        if (!NetworkMonitor.isOnline()) {
            callback.onFailure(new UlinkError(500, "网络未连接"));
            return;
        }

        if (mRegister.getStatus() != RegisterStatus.CONNECTED) {
            callback.onSuccess(null);
        } else {
            oneCall.setAction("bye");
            CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
            mRegister.sendMessage(JsonUtils.toJson(event), "system", new FunCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(UlinkError error) {
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Before registration this returns a new empty list, not null.
     */
    public List<Participant> getAllUsers() {
        if (mRegister != null) {
            return mRegister.getAllUsers();
        }
        return new ArrayList<>();
    }

    //生成一个随机的ID
    private String generateCallId() {
        return UUID.randomUUID().toString();
    }

    //添加一个注册对象
    public void addRegisterObserver(RegisterServerObserver observer) {
        if (!mRegisterObservers.contains(observer)) {
            mRegisterObservers.add(observer);
        }
    }

    //移除一个注册对象
    public void removeRegisterObserver(RegisterServerObserver observer) {
        mRegisterObservers.remove(observer);
    }

    //添加一个电话观察者对象
    public void addCallEventObserver(CallEventObserver observer) {
        if (!mCallEventObservers.contains(observer)) {
            mCallEventObservers.add(observer);
        }
    }

    //移除一个电话观察者对象
    public void removeCallEventObserver(CallEventObserver observer) {
        mCallEventObservers.remove(observer);
    }

    //添加一个连接的观察者
    public void addConnectionCallback(ConnectionCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    //移除一个连接的观察者
    public void removeConnectionCallback(ConnectionCallback callback) {
        callbacks.remove(callback);
    }

    //退出注册
    public void logout() {
        if (mRegister != null) {
            mRegister.logout();
        }
    }

    //开始通话连接
    public IP2PConnection start(AppCompatActivity activity, String callId) {
        // Looks up the call in the Register; an unknown id is reported as error 0 with a null call
        // to every call observer, and null is returned. Audio and video flags come from the call's
        // media description.
        FastPermissions permissions = new FastPermissions(activity);

        final OneCall currentCall = getCallById(callId);
        if (currentCall == null) {
            for (CallEventObserver observer : mCallEventObservers) {
                observer.onError(0, "无效的call", null);
            }

            return null;
        }
        boolean isSipCall = currentCall.isSipCall();
        final boolean isOutgoingCall = currentCall.isOutgoingCall();
        final boolean isAudio = currentCall.getCall().getMedia().isAudio();
        final boolean isVideo = currentCall.getCall().getMedia().isVideo();
        // SIP init is asynchronous: for outgoing calls the join runs from its success callback,
        // while incoming SIP calls join in answer. The connection object is returned at once,
        // before that setup finishes.
        if (isSipCall) {
            sipP2PConnection.init(isAudio, isVideo, permissions, new FunCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (isOutgoingCall) {
                        String callerName = currentCall.getCallerName();
                        String callerUri = currentCall.getCallerUri();
                        String calledUri = currentCall.getCalledUri();
                        String calledGatewayId = currentCall.getCalledGateway();
                        String callid = currentCall.getCallid();
                        String cmId = mRegister.getCmId();
                        String piId = mRegister.getUserId();
                        sipP2PConnection.join(callerName, callerUri, calledUri, calledGatewayId, callid, cmId, piId, true);
                    }
                }

                @Override
                public void onFailure(UlinkError error) {

                }
            });
            return sipP2PConnection;
        } else {
            // The Ulink connection takes only the video flag here; its remote peers were allowed
            // in answer or onAnswer.
            ulinkP2PConnection.init(isVideo, permissions);
            return ulinkP2PConnection;
        }
    }

    /**
     * The ConnectionCallback methods below relay media connection events unchanged to every
     * listener added with addConnectionCallback.
     */
    @Override
    public void onPermissionGrant() {
        for (ConnectionCallback callback : callbacks) {
            callback.onPermissionGrant();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        for (ConnectionCallback callback : callbacks) {
            callback.onError(errorCode, message);
        }
    }

    @Override
    public void onRemoteStreamAdd(RemoteStream stream) {
        for (ConnectionCallback callback : callbacks) {
            callback.onRemoteStreamAdd(stream);
        }
    }

    @Override
    public void onRemoteVideoMute(boolean muted) {
        for (ConnectionCallback callback : callbacks) {
            callback.onRemoteVideoMute(muted);
        }
    }

    @Override
    public void onScreenSharing(boolean open, boolean isSelf) {
        for (ConnectionCallback callback : callbacks) {
            callback.onScreenSharing(open, isSelf);
        }
    }

    @Override
    public void onDisconnect() {
        for (ConnectionCallback callback : callbacks) {
            callback.onDisconnect();
        }
    }

    /**
     * The CallEventObserver methods below handle call signaling from the Register; some also
     * change busy, stop media or send a reply before or after notifying observers.
     */
    @Override
    public void onCalling(OneCall oneCall) {
        for (CallEventObserver observer : mCallEventObservers) {
            observer.onCalling(oneCall);
        }
    }

    /**
     * A second call while busy gets a 301 busy reply and never reaches observers. Otherwise busy
     * is set before observers are told, and then a 180 RINGING reply goes out. These sends pass a
     * null callback, so their results are not reported here.
     */
    @Override
    public void onIncommingCall(OneCall oneCall) {//来电
        if (busy) {
            LogManager.d(TAG, "用户正在通话，busy");
            oneCall.setAction("call_resp");
            oneCall.setCode(301);
            oneCall.setMessage("busy");
            CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
            mRegister.sendMessage(JsonUtils.toJson(event), "system", null);
            return;
        }
        busy = true;//通话态

        for (CallEventObserver observer : mCallEventObservers) {
            observer.onIncommingCall(oneCall);
        }

        //来电振铃
        oneCall.setAction("call_resp");
        oneCall.setCode(180);
        oneCall.setMessage("RINGING");
        CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
        mRegister.sendMessage(JsonUtils.toJson(event), "system", null);
    }

    @Override
    public void onRing(OneCall oneCall) {
        for (CallEventObserver observer : mCallEventObservers) {
            observer.onRing(oneCall);
        }
    }

    /**
     * The remote side accepted our call. For Ulink calls the callee ids are allowed as peers
     * first, then observers are told, an ack is sent, and only then is the camera published; SIP
     * calls skip the peer list and the publishing.
     */
    @Override
    public void onAnswer(OneCall oneCall) {
        if (!oneCall.isSipCall()) {
            for (String calledId : oneCall.getCalledId()) {
                ulinkP2PConnection.addAllowedRemotePeer(calledId);
            }
        }

        for (CallEventObserver observer : mCallEventObservers) {
            observer.onAnswer(oneCall);
        }

        //确认呼叫成功
        oneCall.setAction("ack");
        CallEvent event = new CallEvent<OneCall>("call-event", oneCall);
        mRegister.sendMessage(JsonUtils.toJson(event), "system", null);

        if (!oneCall.isSipCall()) {
            LogManager.d(TAG, "收到answer，开始推流");
            ulinkP2PConnection.publishCamera(new FunCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LogManager.d(TAG, "推流成功");
                }

                @Override
                public void onFailure(UlinkError error) {
                    LogManager.e(TAG, "推流失败:" + error.errorMessage);
                }
            });
        }
    }

    /**
     * busy is cleared and media stopped before observers run, so they see the call already torn
     * down; onHangup and onError below follow the same order.
     */
    @Override
    public void onReject(OneCall oneCall) {
        busy = false;
        stop(oneCall);

        for (CallEventObserver observer : mCallEventObservers) {
            observer.onReject(oneCall);
        }
    }

    @Override
    public void onHangup(OneCall oneCall) {//挂断
        busy = false;
        stop(oneCall);

        for (CallEventObserver observer : mCallEventObservers) {
            observer.onHangup(oneCall);
        }
    }

    @Override
    public void onError(int code, String message, OneCall oneCall) {//错误
        busy = false;
        stop(oneCall);

        for (CallEventObserver observer : mCallEventObservers) {
            observer.onError(code, message, oneCall);
        }
    }

    /**
     * Gives callers the connection that start would use for this call type; it is null before a
     * successful registration.
     */
    public IP2PConnection getConnection(boolean isSipCall) {
        if (isSipCall) {
            return sipP2PConnection;
        } else {
            return ulinkP2PConnection;
        }
    }

    /**
     * The RegisterServerObserver methods below are relayed to the register observers; only
     * onServerDisconnect also clears busy, so a later incoming call is not refused as busy.
     */
    @Override
    public void onOthersLogin(Participant participant) {
        for (RegisterServerObserver observer : mRegisterObservers) {
            observer.onOthersLogin(participant);
        }
    }

    @Override
    public void onOthersLogout(Participant participant) {
        for (RegisterServerObserver observer : mRegisterObservers) {
            observer.onOthersLogout(participant);//对参会人退出进行回调
        }
    }

    @Override
    public void onServerDisconnect(int code, String message) {
        busy = false;
        for (RegisterServerObserver observer : mRegisterObservers) {
            observer.onServerDisconnect(code, message);
        }
    }

    @Override
    public void onServerConnecting() {
        for (RegisterServerObserver observer : mRegisterObservers) {
            observer.onServerConnecting();
        }
    }

    @Override
    public void onServerConnected() {
        for (RegisterServerObserver observer : mRegisterObservers) {
            observer.onServerConnected();
        }
    }

    @Override
    public void onCall(OneCall call) {
        for (RegisterServerObserver observer : mRegisterObservers) {
            observer.onCall(call);
        }
    }

    /**
     * Always reads from the SIP connection, whatever the type of the current call.
     */
    public Stream getLocalStream() {
        return sipP2PConnection.getLocalStream();
    }

    /**
     * Stops the connection that matches the call type, then stops the timeout timer of the call's
     * pipeline when the Register still holds one for this call id.
     */
    private void stop(OneCall oneCall) {//停止通话
        if (oneCall.isSipCall()) {
            sipP2PConnection.stop();
        } else {
            ulinkP2PConnection.stop();
        }

        CallPipeline callPipeline = mRegister.getCallPipeline(oneCall.getCallid());
        if (callPipeline != null) {
            callPipeline.stopTimeoutTimer();
        }
    }

    public Register getRegister() {
        return mRegister;
    }
}
