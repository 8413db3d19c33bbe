/*
 * Classifies OWT conference streams as local, screen-sharing, mixed or SIP by checking their
 * runtime types, source info, attributes, ids and origins. The screen-sharing test combines two
 * lower-level checks, and the plain-forward test builds on it, so changing one low-level check
 * also changes the higher-level answers.
 */
package cm.utils;

import owt.base.LocalStream;
import owt.base.RemoteStream;
import owt.base.Stream;
import owt.conference.RemoteMixedStream;

public class StreamUtil {

    public static boolean isLocalStream(Stream stream){
        return stream instanceof LocalStream;
    }

    /**
     * 判断是否是普通流
     */
    public static boolean isNormalForwardStream(Stream stream){
        // A stream counts as plain only when it is neither a mixed stream nor a screen share; a
        // local stream also counts, because the screen-share test returns false for anything that
        // is not remote.
        return ! (stream instanceof RemoteMixedStream) && ! isScreenSharingStream(stream);
    }

    public static boolean isCommonStream(RemoteStream rs){
        return rs.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.MIXED
                && rs instanceof RemoteMixedStream && ((RemoteMixedStream) rs).view.equals("common");
    }

    /**
     * 判断是否是屏幕共享流
     */

    public static boolean isScreenSharingStream(Stream stream){
        if (stream instanceof RemoteStream) {
            RemoteStream remoteStream = (RemoteStream) stream;
            return isUlinkScreenSharingStream(remoteStream) || isSipScreenSharingStream(remoteStream);
        }else {
            return false;
        }
    }

    public static boolean isUlinkScreenSharingStream(RemoteStream remoteStream) {
        if (remoteStream != null){
            if (remoteStream.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
                return true;
            }
            if (remoteStream.getAttributes() != null && "screen-cast".equals(remoteStream.getAttributes().get("type"))){
                return true;
            }
        }
        return false;
    }

    public static boolean isSipScreenSharingStream(RemoteStream remoteStream){
        return remoteStream != null && remoteStream.id().contains("slide");
    }

    public static boolean isSipStream(RemoteStream remoteStream){
        return remoteStream != null && remoteStream.origin().startsWith("SipOut");
    }
}
