/*
 * Holds the data for one call or conference join in a form Android can pass between components as
 * a Parcelable. The result code and message are kept as well. Each constructor fills a different
 * subset of fields for its use, and setters fill the rest. String fields start as "" rather than
 * null, times start at zero and emcu starts as an empty EmcuInfo. writeToParcel and the Parcel
 * constructor read and write the same fields in the same order, and that order is the whole wire
 * format. toString renders the object, nested ConfInfo and EmcuInfo included, as JSON through
 * JsonUtils.
 */
package ecm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mideto.base.json.JsonUtils;

import java.util.UUID;

public class CallMessage implements Parcelable {

	/**
	 * 操作员
	 */
	private String operator = "";
	/**
	 * 本端终端名
	 */
	private String terminalName = "";
	/**
	 * 本端号码
	 */
	private String terminalNumber = "";
	/**
	 * 百镜登录时需唯一标识，seqId 和 callId/confId绑定
	 */
	private String seqId = "";
	/**
	 * None of the constructors sets this; it is filled only through setCallId or the Parcel
	 * constructor.
	 */
	private String callId = "";
	/**
	 * 主叫号码
	 */
	private String caller = "";
	/**
	 * 被叫号码
	 */
	private String called = "";
	/**
	 * 主叫端终端名
	 */
	private String callerTerminal = "";
	/**
	 * 主叫名
	 */
	private String callerDisplayname = "";
	/**
	 * Like calledDisplayname, no constructor sets this, so it stays "" until a setter or the
	 * Parcel constructor fills it.
	 */
	private String calledTerminal = "";
	/**
	 * 被叫名
	 */
	private String calledDisplayname = "";
	/**
	 * Only a setter or the Parcel constructor sets this.
	 */
	private String p2pType = "";
	/**
	 * Set by the two-argument constructor; the other constructors leave it "".
	 */
	private String confId = "";
	/**
	 * Starts null, unlike emcu. writeParcelable writes a null marker for it, and readParcelable
	 * returns null again, so a round trip keeps it null.
	 */
	private ConfInfo confInfo;
	/**
	 * Starts non-null so getEmcu on a fresh object returns an empty EmcuInfo, unless setEmcu(null)
	 * is called.
	 */
	private EmcuInfo emcu = new EmcuInfo();
	/**
	 * 会议码
	 */
	private String roomId = "";
	/**
	 * 键盘会议码
	 */
	private String dtmf = "";
	/**
	 * 音视频收发标志
	 * participantid样例：1532419887774_6795________1532419632581_9503__________
	 */
	private String participantId = "";
	/**
	 * sip 地址，如8712@172.16.5.69:5060 ，参会终端时存在
	 */
	private String sipAddress = "";
	/**
	 * 音频流ID,
	 */
	private String audio_streamId = "";
	/**
	 * 视频流ID
	 */
	private String video_streamId = "";
	/**
	 * h323 callId
	 */
	private String sipCallId = "";
	/**
	 * 呼叫时间
	 */
	private long startTime = 0;
	/**
	 * 计费时间
	 */
	private long connectTime = 0;
	/**
	 * 释放时间
	 */
	private long endTime = 0;
	/**
	 * 挂断原因
	 */
	private String msgCode = "";
	/**
	 * 挂断消息描述
	 */
	private String msg = "";

	/**
	 * Leaves every field at its default: empty strings, zero times, null confInfo and a new
	 * EmcuInfo.
	 */
	public CallMessage() {
	}

	/**
	 * seqId stays "" here, so no UUID is generated for messages built this way.
	 */
	public CallMessage(String operator, String confId) {
		super();
		this.operator = operator;
		this.confId = confId;
	}

	/**
	 * 入会使用
	 *
	 * @param operator
	 * @param terminalName
	 * @param called
	 */
	public CallMessage(String operator, String terminalName, String called) {
		super();
		this.operator = operator;
		this.terminalName = terminalName;
		// Each instance gets a new random UUID, so two messages built for the same target never
		// share a seqId.
		this.seqId = UUID.randomUUID().toString();
		this.called = called;
		// The local terminal is recorded as the calling terminal; caller and terminalNumber stay
		// "".
		this.callerTerminal = terminalName;
	}

	/**
	 * 发起呼叫使用
	 *
	 * @param operator
	 * @param terminalName
	 * @param caller
	 * @param displayName
	 * @param called
	 */
	public CallMessage(String operator, String terminalName, String caller, String displayName, String called) {
		super();
		this.operator = operator;
		// The local number and the calling number both take the caller argument, so the two start
		// out equal.
		this.terminalNumber = caller;
		this.terminalName = terminalName;
		this.caller = caller;
		this.seqId = UUID.randomUUID().toString();
		this.called = called;
		this.callerTerminal = terminalName;
		// The called side's terminal and display name stay "" until setters fill them.
		this.callerDisplayname = displayName;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getTerminalNumber() {
		return terminalNumber;
	}

	public void setTerminalNumber(String terminalNumber) {
		this.terminalNumber = terminalNumber;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getCalled() {
		return called;
	}

	public void setCalled(String called) {
		this.called = called;
	}

	public String getCallerTerminal() {
		return callerTerminal;
	}

	public void setCallerTerminal(String callerTerminal) {
		this.callerTerminal = callerTerminal;
	}

	public String getCallerDisplayname() {
		return callerDisplayname;
	}

	public void setCallerDisplayname(String callerDisplayname) {
		this.callerDisplayname = callerDisplayname;
	}

	public String getCalledTerminal() {
		return calledTerminal;
	}

	public void setCalledTerminal(String calledTerminal) {
		this.calledTerminal = calledTerminal;
	}

	public String getCalledDisplayname() {
		return calledDisplayname;
	}

	public void setCalledDisplayname(String calledDisplayname) {
		this.calledDisplayname = calledDisplayname;
	}

	public String getP2pType() {
		return p2pType;
	}

	public void setP2pType(String p2pType) {
		this.p2pType = p2pType;
	}

	public String getConfId() {
		return confId;
	}

	public void setConfId(String confId) {
		this.confId = confId;
	}

	public ConfInfo getConfInfo() {
		return confInfo;
	}

	public void setConfInfo(ConfInfo confInfo) {
		this.confInfo = confInfo;
	}

	public EmcuInfo getEmcu() {
		return emcu;
	}

	public void setEmcu(EmcuInfo emcu) {
		this.emcu = emcu;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getDtmf() {
		return dtmf;
	}

	public void setDtmf(String dtmf) {
		this.dtmf = dtmf;
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
	}

	public String getAudio_streamId() {
		return audio_streamId;
	}

	public void setAudio_streamId(String audio_streamId) {
		this.audio_streamId = audio_streamId;
	}

	public String getVideo_streamId() {
		return video_streamId;
	}

	public void setVideo_streamId(String video_streamId) {
		this.video_streamId = video_streamId;
	}

	public String getSipCallId() {
		return sipCallId;
	}

	public void setSipCallId(String sipCallId) {
		this.sipCallId = sipCallId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		// Serializes every field through JsonUtils on each call, so logging a message costs a full
		// JSON build.
		return JsonUtils.toJson(this);
	}


	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes must match the reads in the Parcel constructor one for one. A
		// field added, removed or moved in one place but not the other shifts every later value.
		dest.writeString(operator);
		dest.writeString(terminalName);
		dest.writeString(terminalNumber);
		dest.writeString(seqId);
		dest.writeString(callId);
		dest.writeString(caller);
		dest.writeString(called);
		dest.writeString(callerTerminal);
		dest.writeString(callerDisplayname);
		dest.writeString(calledTerminal);
		dest.writeString(calledDisplayname);
		dest.writeString(p2pType);
		dest.writeString(confId);
		// Nested objects go through their own Parcelable code; a null confInfo is written as a
		// null marker.
		dest.writeParcelable(confInfo, flags);
		dest.writeParcelable(emcu, flags);
		dest.writeString(roomId);
		dest.writeString(dtmf);
		dest.writeString(participantId);
		dest.writeString(sipAddress);
		dest.writeString(audio_streamId);
		dest.writeString(video_streamId);
		dest.writeString(sipCallId);
		// The three times are written as longs after all strings but two, and must be read back
		// with readLong at the same place.
		dest.writeLong(startTime);
		dest.writeLong(connectTime);
		dest.writeLong(endTime);
		dest.writeString(msgCode);
		dest.writeString(msg);
	}


	/**
	 * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CallMessage> CREATOR = new Parcelable.Creator<CallMessage>() {

		@Override
		public CallMessage createFromParcel(Parcel source) {
			return new CallMessage(source);
		}

		@Override
		public CallMessage[] newArray(int size) {
			return new CallMessage[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Any null written comes back as
	 * null and replaces the "" default.
	 */
	protected CallMessage(Parcel in) {
		operator = in.readString();
		terminalName = in.readString();
		terminalNumber = in.readString();
		seqId = in.readString();
		callId = in.readString();
		caller = in.readString();
		called = in.readString();
		callerTerminal = in.readString();
		callerDisplayname = in.readString();
		calledTerminal = in.readString();
		calledDisplayname = in.readString();
		p2pType = in.readString();
		confId = in.readString();
		// The ConfInfo class loader is passed so the nested Parcelable's class can be found when
		// it is read back.
		confInfo = in.readParcelable(ConfInfo.class.getClassLoader());
		emcu = in.readParcelable(EmcuInfo.class.getClassLoader());
		roomId = in.readString();
		dtmf = in.readString();
		participantId = in.readString();
		sipAddress = in.readString();
		audio_streamId = in.readString();
		video_streamId = in.readString();
		sipCallId = in.readString();
		startTime = in.readLong();
		connectTime = in.readLong();
		endTime = in.readLong();
		msgCode = in.readString();
		msg = in.readString();
	}

}
