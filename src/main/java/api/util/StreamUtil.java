/*
 * Sorts conference streams by kind: local or remote, screen sharing, SIP outbound, and the mixed
 * "common" view. A stream counts as screen sharing if its source info says so, its "type"
 * attribute says so, or its id contains "slide". isNormalForwardStream combines these checks to
 * leave out mixed and screen-sharing streams.
 */
package api.util;

import owt.base.LocalStream;
import owt.base.RemoteStream;
import owt.base.Stream;
import owt.conference.RemoteMixedStream;

public class StreamUtil {

    public static boolean isLocalStream(Stream stream) {
        return stream instanceof LocalStream;
    }

    public static boolean isNormalForwardStream(Stream stream) {
        // A local or null stream passes as normal forward, because isScreenSharingStream returns
        // false for anything that is not a RemoteStream.
        return !(stream instanceof RemoteMixedStream) && !StreamUtil.isScreenSharingStream(stream);
    }

    public static boolean isScreenSharingStream(Stream stream) {
        if (stream instanceof RemoteStream) {
            RemoteStream remoteStream = (RemoteStream) stream;
            return isUlinkScreenSharingStream(remoteStream) || isSipScreenSharingStream(remoteStream);
        }
        return false;
    }

    public static boolean isUlinkScreenSharingStream(RemoteStream stream) {
        if (stream != null) {
            // Either test is enough: the source info being SCREEN_CAST, or a "type" attribute
            // equal to "screen-cast".
            if (stream.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
                return true;
            }
            if (stream.getAttributes() != null && "screen-cast".equals(stream.getAttributes().get("type"))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSipScreenSharingStream(RemoteStream stream) {
        if (stream != null) {
            // This is a substring match anywhere in the id, so an id such as "x-slide-2" counts.
            return stream.id().contains("slide");
        }
        return false;
    }

    /**
     * 是否是 sip 出局流
     */
    public static boolean isSipStream(RemoteStream stream) {
        if (stream != null) {
            // A prefix match, so "SipOut" must begin the origin string.
            return stream.origin().startsWith("SipOut");
        }
        return false;
    }

    /**
     * 是否是公有流
     */
    public static boolean isCommonStream(RemoteStream stream) {
        // Has no null check, unlike the methods above, so a null stream throws
        // NullPointerException. The source info must be MIXED before the cast to RemoteMixedStream
        // is tried.
        return stream.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.MIXED
                && stream instanceof RemoteMixedStream
                && ((RemoteMixedStream) stream).view.equals("common");
    }

}
