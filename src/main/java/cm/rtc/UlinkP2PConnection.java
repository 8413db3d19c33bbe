/*
 * Runs a one-to-one call over three OWT P2P clients, one per signaling channel ("in", "out",
 * "slide"), behind the IP2PConnection interface. The constructor connects all three with the
 * register's user id. init then requests permissions and builds the local stream, and
 * addAllowedRemotePeer stores the single peer id that publishing and messaging target; stop or
 * release tears media down. Camera media and the "videoOn"/"videoOff" control texts go out through
 * clientOut, and screen sharing goes out through clientSlide. All three clients report to this one
 * observer, which forwards events to the ConnectionCallback.
 */
package cm.rtc;

import android.content.Intent;

import cm.CallManager;
import cm.listener.ConnectionCallback;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.utils.StreamUtil;

import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.PeerConnection;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoEncodingParameters;
import owt.p2p.P2PClient;
import owt.p2p.P2PClientConfiguration;
import owt.p2p.Publication;
import owt.p2p.RemoteStream;
import owt.utils.OwtVideoCapturer;

/**
 * Also receives camera capturer events, so camera failures surface as ConnectionCallback errors.
 */
public class UlinkP2PConnection implements P2PClient.P2PClientObserver, IP2PConnection, CameraVideoCapturer.CameraEventsHandler {
	private static final String TAG = "CMServer-UlinkP2PConnection";

	private Register register;
	private ConnectionCallback mConnectionCallback;

	private P2PClient clientIn;
	private P2PClient clientOut;
	private P2PClient clientSlide;

	private LocalStream localStream;
	/**
	 * Guards against starting a second screen publication; it is set before publish completes, so
	 * an overlapping call is rejected, and it is cleared on failure or when the publication ends.
	 */
	private boolean isScreenSharing;

	private Publication mPublication;
	private Publication mScreenPublication;
	private OwtVideoCapturer cameraCapturer;
	private OwtScreenCapturerAndroid screenCapturer;

	/**
	 * Set by addAllowedRemotePeer and cleared by removeAllowedRemotePeer; publish, send and stop
	 * all pass this value as is, and stop skips per-peer teardown while it is null.
	 */
	private String remotePeerId;

	public UlinkP2PConnection(Register register, ConnectionCallback connectionCallback) {
		this.register = register;
		this.mConnectionCallback = connectionCallback;

		initClient();
	}

	/**
	 * Disconnects any clients that already exist before building new ones, so a repeat call does
	 * not leave old connections open; all three clients share one configuration.
	 */
	private void initClient() {
		if (clientIn != null) {
			clientIn.disconnect();
		}
		if (clientOut != null) {
			clientOut.disconnect();
		}
		if (clientSlide != null) {
			clientSlide.disconnect();
		}

		VideoEncodingParameters h264 = new VideoEncodingParameters(MediaCodecs.VideoCodec.H264);
		VideoEncodingParameters h265 = new VideoEncodingParameters(MediaCodecs.VideoCodec.H265);
		VideoEncodingParameters vp8 = new VideoEncodingParameters(MediaCodecs.VideoCodec.VP8);

		// Codecs are added in the order H264, VP8, H265, which differs from the declaration order
		// above; ICE servers come from the CallManager configuration.
		P2PClientConfiguration config = P2PClientConfiguration.builder()
				.setRTCConfiguration(new PeerConnection.RTCConfiguration(CallManager.getConfig().getIceServers()))
				.addVideoParameters(h264)
				.addVideoParameters(vp8)
				.addVideoParameters(h265)
				.build();

		// 分为三个clientId：in、out、slide
		CmSignalingChannelImpl signalingChannelIn = new CmSignalingChannelImpl(register, "in");
		CmSignalingChannelImpl signalingChannelOut = new CmSignalingChannelImpl(register, "out");
		CmSignalingChannelImpl signalingChannelSlide = new CmSignalingChannelImpl(register, "slide");

		clientIn = new P2PClient(config, signalingChannelIn);
		clientOut = new P2PClient(config, signalingChannelOut);
		clientSlide = new P2PClient(config, signalingChannelSlide);

		clientIn.addObserver(this);
		clientOut.addObserver(this);
		clientSlide.addObserver(this);

		// A failed connect on any of the three clients calls onDisconnect, so the callback can
		// fire up to three times; a successful connect does nothing.
		clientIn.connect(register.getUserId(), new ActionCallback<String>() {
			@Override
			public void onSuccess(String result) {

			}

			@Override
			public void onFailure(OwtError error) {
				mConnectionCallback.onDisconnect();
			}
		});
		clientOut.connect(register.getUserId(), new ActionCallback<String>() {
			@Override
			public void onSuccess(String result) {

			}

			@Override
			public void onFailure(OwtError error) {
				mConnectionCallback.onDisconnect();
			}
		});
		clientSlide.connect(register.getUserId(), new ActionCallback<String>() {
			@Override
			public void onSuccess(String result) {

			}

			@Override
			public void onFailure(OwtError error) {
				mConnectionCallback.onDisconnect();
			}
		});
	}

	@Override
	public void onServerDisconnected() {
		LogManager.d(TAG, "onServerDisconnected");
		// Local capturers and publications are stopped before the callback is told of the
		// disconnect.
		release();
		if (null != mConnectionCallback) mConnectionCallback.onDisconnect();
	}

	@Override
	public void onStreamAdded(RemoteStream remoteStream) {
		LogManager.d(TAG, "onStreamAdded: " + JsonUtils.toJson(remoteStream));
		if (null != mConnectionCallback) {
			// The second argument is false here for a remote share, while publishScreen passes
			// true for a local one; an observer then reports the end of the remote share.
			if (StreamUtil.isUlinkScreenSharingStream(remoteStream)) {
				mConnectionCallback.onScreenSharing(true, false);
				remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
					@Override
					public void onEnded() {
						mConnectionCallback.onScreenSharing(false, false);
					}

					@Override
					public void onUpdated() {

					}
				});
			}
			// Every remote stream, screen share or not, is forwarded.
			mConnectionCallback.onRemoteStreamAdd(remoteStream);
		}
	}

	@Override
	public void onDataReceived(String peerId, String message) {
		LogManager.d(TAG, "PeerConnection onDataReceived >>> from: " + peerId + ", message: " + message);
		// Messages must match exactly; "videoOff" means the remote video is muted (true), and any
		// other text is only logged.
		if ("videoOn".equals(message)) {
			mConnectionCallback.onRemoteVideoMute(false);
		} else if ("videoOff".equals(message)) {
			mConnectionCallback.onRemoteVideoMute(true);
		}
	}

	@Override
	public boolean isAudio() {
		// Returns false whatever type of call init set up.
		return false;
	}

	@Override
	public boolean isVideo() {
		return false;
	}

	/**
	 * A video call asks for CAMERA and RECORD_AUDIO, while an audio call asks only for
	 * RECORD_AUDIO and builds the LocalStream with a null capturer. If permission is denied, error
	 * code 0 is reported and stop() releases everything.
	 */
	public void init(final boolean isVideoCall, FastPermissions fastPermissions) {
		fastPermissions
				.need(isVideoCall ? new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"} : new String[]{"android.permission.RECORD_AUDIO"})
				.subscribe(new FastPermissions.Subscribe() {
					@Override
					public void onResult(int requestCode, boolean allGranted, String[] deniedPermissions) {
						if (allGranted) {
							LogManager.e(TAG, "权限被允许，videoCall：" + isVideoCall);

							if (isVideoCall) {
								// Captures at 1280x720 and 15 fps, the same values restartCamera
								// uses.
								cameraCapturer = OwtVideoCapturer.create(1280, 720, 15, false, true, null, UlinkP2PConnection.this);
							} else {
								cameraCapturer = null;
							}

							localStream = new LocalStream(cameraCapturer, new MediaConstraints.AudioTrackConstraints());

							mConnectionCallback.onPermissionGrant();
						} else {
							LogManager.e(TAG, "权限被拒绝");
							mConnectionCallback.onError(0, "权限被拒绝，无法使用该功能");
							stop();
						}
					}
				})
				.request(0);
	}

	@Override
	public LocalStream getLocalStream() {
		return localStream;
	}

	@Override
	public void switchCamera() {
		if (null != cameraCapturer) cameraCapturer.switchCamera();
	}

	@Override
	public void muteMedia(MediaConstraints.TrackKind kind, boolean enable, FunCallback<Void> funCallback) {
		if (null != this.localStream) {
			if (kind == MediaConstraints.TrackKind.AUDIO) {
				if (enable) {
					localStream.disableAudio();
				} else {
					localStream.enableAudio();
				}
			} else if (kind == MediaConstraints.TrackKind.VIDEO) {
				if (enable) {
					localStream.disableVideo();
					clientOut.send(remotePeerId, "videoOff", null);
				} else {
					localStream.enableVideo();
					clientOut.send(remotePeerId, "videoOn", null);
				}
			}

			funCallback.onSuccess(null);
		} else {
			funCallback.onFailure(new UlinkError("local stream is NULL"));
		}
	}

	@Override
	public void publishCamera(FunCallback<Void> callback) {
		// If clientOut is null the callback is never invoked; the stored publication is what
		// release later stops.
		if (clientOut != null) {
			clientOut.publish(remotePeerId, localStream, new ActionCallback<Publication>() {
				@Override
				public void onSuccess(Publication result) {
					LogManager.d(TAG, "推流成功");
					mPublication = result;
					if (null != callback) callback.onSuccess(null);
				}

				@Override
				public void onFailure(OwtError error) {
					LogManager.e(TAG, "推流失败：" + error.errorMessage);
					if (null != callback) callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
				}
			});
		}
	}

	@Override
	public void publishScreen(Intent mediaProjection, FunCallback<Void> callback) {
		// A repeat call returns without calling the callback.
		if (isScreenSharing) {
			LogManager.e(TAG, "重复共享");
			return;
		}
		isScreenSharing = true;

		screenCapturer = new OwtScreenCapturerAndroid(mediaProjection, 720, 1280);
		final LocalStream stream = new LocalStream(screenCapturer);
		clientSlide.publish(remotePeerId, stream, new ActionCallback<Publication>() {
			@Override
			public void onSuccess(Publication result) {
				isScreenSharing = true;
				mScreenPublication = result;
				// When the publication ends, the flag is reset and the local share end is reported
				// with the local flag set to true.
				mScreenPublication.addObserver(new Publication.PublicationObserver() {
					@Override
					public void onEnded() {
						isScreenSharing = false;
						mConnectionCallback.onScreenSharing(false, true);
					}
				});
				callback.onSuccess(null);

				mConnectionCallback.onScreenSharing(true, true);
			}

			@Override
			public void onFailure(OwtError error) {
				LogManager.e(TAG, "publish screen失败：" + error.errorMessage);
				// Resetting the flag and stopping the capturer lets a later publishScreen call
				// start again.
				isScreenSharing = false;
				if (screenCapturer != null) {
					screenCapturer.stopCapture();
				}
				callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
			}
		});
	}

	@Override
	public void unpublishScreen() {
		// Stops capture before the publication; the fields are not cleared and isScreenSharing is
		// not reset here.
		if (screenCapturer != null) {
			screenCapturer.stopCapture();
			LogManager.d(TAG, "停止screenCapturer");
		}
		if (mScreenPublication != null) {
			mScreenPublication.stop();
			LogManager.d(TAG, "停止mScreenPublication");
		}
	}

	@Override
	public void release() {
		if (cameraCapturer != null) {
			LogManager.d(TAG, "释放cameraCapturer");
			cameraCapturer.dispose();
		}
		if (screenCapturer != null) {
			LogManager.d(TAG, "释放screenCapturer");
			screenCapturer.stopCapture();
		}
		if (mPublication != null) {
			LogManager.d(TAG, "释放mPublication");
			mPublication.stop();
		}
		if (mScreenPublication != null) {
			LogManager.d(TAG, "释放mScreenPublication");
			mScreenPublication.stop();
		}
	}

	@Override
	public void sendDTMF(String hex, String userId, FunCallback<Void> callback) {
		// Returns immediately without invoking the callback.
		return;
	}

	@Override
	public void restartCamera() {
		// Restarts capture with the same 1280x720 and 15 fps used in init.
		if (null != cameraCapturer) {
			cameraCapturer.stopCapture();
			cameraCapturer.startCapture(1280, 720, 15);
		}
	}

	/**
	 * The peer id is stored only when clientIn exists; all three clients allow the same peer.
	 */
	public void addAllowedRemotePeer(String remotePeerId) {
		if (clientIn != null) {
			LogManager.d(TAG, "addAllowedRemotePeer: " + remotePeerId);
			this.remotePeerId = remotePeerId;
			clientIn.addAllowedRemotePeer(remotePeerId);
		}
		if (clientOut != null) {
			clientOut.addAllowedRemotePeer(remotePeerId);
		}
		if (clientSlide != null) {
			clientSlide.addAllowedRemotePeer(remotePeerId);
		}
	}

	public void removeAllowedRemotePeer(String remotePeerId) {
		if (clientIn != null) {
			// The stored id is cleared even if the argument differs from it.
			this.remotePeerId = null;
			clientIn.removeAllowedRemotePeer(remotePeerId);
		}
		if (clientOut != null) {
			clientOut.removeAllowedRemotePeer(remotePeerId);
		}
		if (clientSlide != null) {
			clientSlide.removeAllowedRemotePeer(remotePeerId);
		}
	}

	/**
	 * Ends each client's session with the known peer, then releases local media; init also calls
	 * this when permission is denied.
	 */
	public void stop() {
		if (null != remotePeerId) {
			if (null != clientIn) clientIn.stop(remotePeerId);
			if (null != clientOut) clientOut.stop(remotePeerId);
			if (null != clientSlide) clientSlide.stop(remotePeerId);
		}
		release();
	}

	@Override
	public void onCameraError(String errorDescription) {
		LogManager.e(TAG, "onCameraError: " + errorDescription);
		mConnectionCallback.onError(501, "摄像头发生错误");
	}

	@Override
	public void onCameraDisconnected() {
		LogManager.e(TAG, "onCameraDisconnected");
		mConnectionCallback.onError(501, "摄像头断开");
	}

	@Override
	public void onCameraFreezed(String errorDescription) {
		LogManager.e(TAG, "onCameraFreezed: " + errorDescription);
		mConnectionCallback.onError(501, "摄像头被冻结");
	}

	@Override
	public void onCameraOpening(String cameraName) {

	}

	@Override
	public void onFirstFrameAvailable() {

	}

	@Override
	public void onCameraClosed() {
		LogManager.e(TAG, "onCameraClosed");
	}
}
