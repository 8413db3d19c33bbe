/*
 * Routes each signalling message of a one-to-one call, by its action string and result code, to a
 * callback on the CallEventObserver, and keeps every message in callQueue. handleCall is the
 * single entry point: it marks the call outgoing when the first queued message is "call" or
 * "calling", stamps that flag on each message, then dispatches. A "call_resp" with code 180 starts
 * a 60 s timer on the main looper; the other listed response codes, "bye" and "byte_resp" cancel
 * it, and if it fires it reports error 513 against the newest queued message. The queue and
 * observer are shared by handleCall and the timer callback.
 */
package cm.rtc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cm.listener.CallEventObserver;
import cm.model.call.CallStatus;
import cm.model.call.OneCall;

import com.mideto.base.log.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.NetworkMonitor;

/**
 * Call 队列处理正在进行的操作,1v1实现
 */
public class CallPipeline {

    private final static String TAG = "CMServer-CallPipeline";
    private String callId;
    /**
     * Every message given to handleCall, in arrival order; the timer callback reads its last
     * element.
     */
    private List<OneCall> callQueue;
    private CallStatus status;
    private Date createTime;
    /**
     * Set only by handleCall and only ever to true, so once a call is outgoing every later message
     * keeps that flag.
     */
    private boolean isOutgoing;
    /**
     * Milliseconds from createTime to the "byte_resp" message; stays 0 until then.
     */
    private long duration;
    private CallEventObserver mCallEventObserver;

    //呼叫超时计时器
    private static final long TIMEOUT_MS = 60000; // 60秒超时
    /**
     * Created on the first timer start; while null, stopTimeoutTimer does nothing.
     */
    private Handler timeoutTimer;

    /**
     * Leaves callQueue and the observer null, so handleCall needs an instance built with the
     * observer constructor.
     */
    public CallPipeline() {
    }

    /**
     * The observer must be non-null: handleCall and the timer callback call it without a check.
     */
    public CallPipeline(CallEventObserver observer) {
        this.callQueue = new ArrayList<>();
        this.mCallEventObserver = observer;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public List<OneCall> getCallQueue() {
        return callQueue;
    }

    public void setCallQueue(List<OneCall> callQueue) {
        this.callQueue = callQueue;
    }

    public CallStatus getStatus() {
        return status;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public void setOutgoing(boolean outgoing) {
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void handleCall(OneCall oneCall) {
        // Only the first message decides direction; e.g. a call whose first action is "callin"
        // keeps isOutgoing false throughout.
        if (this.callQueue.isEmpty() && (TextUtils.equals("call", oneCall.getAction()) || TextUtils.equals("calling", oneCall.getAction()))) {
            this.isOutgoing = true;
        }
        // The flag is stamped before queuing, so each observer callback sees the call's direction
        // on the message.
        oneCall.setOutgoingCall(this.isOutgoing);
        this.callQueue.add(oneCall);
        // A null action throws NullPointerException here after the message is already queued;
        // actions not listed below are queued and otherwise ignored.
        switch (oneCall.getAction()) {
            case "callin":
                // A "confrence" ctype, found on either data or call, is only logged and the
                // observer is not told; data is checked first.
                if(oneCall.getData()!=null &&  oneCall.getData().getCalltype()!=null &&"confrence".equals(oneCall.getData().getCalltype().getCtype())){
                    LogManager.w(TAG,"收到群组通话呼叫，跳过不处理");
                }else if(oneCall.getCall() != null && oneCall.getCall().getCalltype()!=null  && "confrence".equals(oneCall.getCall().getCalltype().getCtype())){
                    LogManager.w(TAG,"收到群组通话呼叫，跳过不处理");
                }else {
                    mCallEventObserver.onIncommingCall(oneCall);
                }
                break;
            case "call_resp":
                // A second 180 restarts the countdown. Codes not listed here give no callback and
                // leave the timer running.
                if(oneCall.getCode() == 180){
                    startTimeoutTimer(); // 开始超时计时
                    mCallEventObserver.onRing(oneCall);
                }else if(oneCall.getCode() == 301 || oneCall.getCode() == 302){
                    stopTimeoutTimer();
                    mCallEventObserver.onReject(oneCall);
                }else if(oneCall.getCode() == 200){
                    stopTimeoutTimer();
                    mCallEventObserver.onAnswer(oneCall);
                }else if(oneCall.getCode() == 404){
                    stopTimeoutTimer();
                    mCallEventObserver.onError(404,"会议号码不存在",oneCall);//会议号码不存在
                }else if(oneCall.getCode() == 480){
                    stopTimeoutTimer();
                    mCallEventObserver.onError(480,"会议号码不可达",oneCall);//会议号码不可达
                }
                break;
            case "bye":
                stopTimeoutTimer();
                // info stays an empty object unless the message is a JSONObject holding an "info"
                // object, so the optString calls below give "" instead of throwing.
                JSONObject info = new JSONObject();
                if(oneCall.getMessage() instanceof String){
                    oneCall.getMessage().toString();
                }else if(oneCall.getMessage() instanceof JSONObject){
                    JSONObject message = (JSONObject) oneCall.getMessage();
                    JSONObject found = message.optJSONObject("info");
                    if (found != null) {
                        info = found;
                    }
                }
                // 511/521 report info's "caller", 512/522/531 report "called"; any other code is a
                // normal hangup.
                if(oneCall.getCode() == 511||oneCall.getCode() == 521){
                    String caller = info.optString("caller");
                    mCallEventObserver.onError(oneCall.getCode(),caller,oneCall);
                }else if(oneCall.getCode() == 512||oneCall.getCode() == 522 ||oneCall.getCode() == 531){
                    String called = info.optString("called");
                    mCallEventObserver.onError(oneCall.getCode(),called,oneCall);
                }
                else{
                    mCallEventObserver.onHangup(oneCall);
                }
                break;
            case "calling":
                if(oneCall.getCode() == 200){
                    // getCall() and getCalled() are dereferenced unchecked, so a 200 "calling"
                    // message must carry them. Example: code 200 with kind "unknow" goes to
                    // onError(200, ...) rather than onCalling.
                    if("unknow".equals(oneCall.getCall().getCalled().getKind())){//收到了200，但是对方不在线
                        mCallEventObserver.onError(oneCall.getCode(),"对方不在线",oneCall);
                    }else{
                        mCallEventObserver.onCalling(oneCall);
                    }
                }else if(oneCall.getCode() == 505 || oneCall.getCode() == 504){
                    mCallEventObserver.onError(oneCall.getCode(),"对方不在线",oneCall);
                }else{
                    // Any other code uses the message text as the error text, so the message must
                    // be non-null.
                    mCallEventObserver.onError(oneCall.getCode(),oneCall.getMessage().toString(),oneCall);
                }
                break;
            case "byte_resp":
                stopTimeoutTimer();
                // createTime must have been set. Example: createTime at 1000 ms and the response
                // at 91500 ms give duration 90500.
                duration = new Date().getTime() - createTime.getTime();
                mCallEventObserver.onHangup(oneCall);
                break;
        }
    }
    /**
     * 开启呼叫超时计时器
     */
    private void startTimeoutTimer() {
        // One Handler is reused; clearing it first makes a repeated start restart the 60 s count
        // instead of queuing two timeouts.
        if (timeoutTimer == null) {
            timeoutTimer = new Handler(Looper.getMainLooper());
        } else {
            timeoutTimer.removeCallbacksAndMessages(null); // 清除之前的任务
        }

        timeoutTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 超时处理
                LogManager.d(TAG,"呼叫超时");
                // The network state only picks the text; both branches report 513 against the
                // newest queued message, which may be newer than the 180 that armed the timer.
                if(NetworkMonitor.isOnline()) {
                    mCallEventObserver.onError(513, "无人接听", callQueue.get(callQueue.size()-1));
                }else{
                    mCallEventObserver.onError(513, "网络未连接", callQueue.get(callQueue.size()-1));
                }
            }
        }, TIMEOUT_MS);
        LogManager.d(TAG,"开启呼叫超时计时器，倒计时："+TIMEOUT_MS+"ms");
    }

    /**
     * 停止呼叫超时计时器
     */
    public void stopTimeoutTimer() {
        // Public so callers can cancel too; it is a no-op if no timer was ever started.
        if (timeoutTimer != null) {
            // A null token removes every pending post on this Handler, which only ever holds the
            // timeout.
            timeoutTimer.removeCallbacksAndMessages(null);
            LogManager.d(TAG,"停止呼叫超时计时器");
        }
    }
}
