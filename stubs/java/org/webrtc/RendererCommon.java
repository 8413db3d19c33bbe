// Stand-in for the WebRTC media engine (native, cannot run on the JVM): renderer scaling types and events.
package org.webrtc;

public class RendererCommon {
    /** How a frame is fitted into the view: whole frame with bars, or filling the view and cropped. */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /** Told about frames as a renderer receives them. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
