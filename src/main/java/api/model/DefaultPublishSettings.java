/*
 * Default resolution, frame rate and bitrate for camera and screen publishing.
 */
package api.model;

/**
 * 视频本端预览、发布推流的默认分辨率
 */
public interface DefaultPublishSettings {
    /**
     * Interface fields are implicitly public static final, so these defaults are compile-time
     * constants.
     */
    int width = 640, height = 360, fps = 15, maxBitrate = 512, screenWidth = 1280, screenHeight = 720, screenFps = 25,
            screenMaxBitrate = 1500;
}
