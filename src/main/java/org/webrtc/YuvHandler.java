package org.webrtc;

import android.hardware.Camera;

import bo.uvc.h264.VideoMixerWatcher;

/**
 * desc   : Yuv数据处理接口
 */
public interface YuvHandler {

    //初始化
    void initHandler(VideoMixerWatcher videoMixerWatcher, int width, int height);
    //处理YUV数据
    byte[] yuvDataHandler(Camera.CameraInfo camInfo, int index, int orientation, byte[] data);
    //释放数据
    void releaseHandler();
}
