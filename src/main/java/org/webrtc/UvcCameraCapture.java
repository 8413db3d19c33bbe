/*
 * Drives capture for several camera setups. onStartCaptured passes the mode, size and frame rate
 * to the native Engin, and only in CMD_UVC_VD mode with a surface holder does it also open an
 * android.hardware.Camera preview through initCamera. initCamera releases any open camera, opens
 * one by id or by searching the device list, applies the preview size, fps range and format, and
 * starts the preview on the holder. Camera names are generated from camera indexes, so a name can
 * be mapped back to its index. onStopCaptured releases the camera.
 */
package org.webrtc;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import bo.uvc.h264.Engin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UvcCameraCapture extends EmptyVideoCapturer {
    private static final String TAG = "UvcCameraCapture";
    /**
     * Null whenever no camera is open; releaseCamera resets it so that repeated releases do
     * nothing.
     */
    private Camera mCamera;
    /**
     * Chosen by setCameraParameters and not cleared on release, so it keeps the last size found.
     */
    private Camera.Size previewSize = null;
    /**
     * -1 makes openCamera pick a camera itself, preferring a front-facing one; the picked id is
     * kept for later opens.
     */
    private int cameraID = -1;
    private SurfaceHolder holder = null;

    /**
     * Inclusive width bounds used to choose a supported preview size.
     */
    int previewMaxWidth = 0;
    int previewMinWidth = 0;

    public enum CaptureModel {
        CMD_DEFAULT,
        CMD_UVC,
        CMD_UVC_VD,
        CMD_UVC_C20;
    }

    CaptureModel captureMode = CaptureModel.CMD_UVC;

    public UvcCameraCapture(int previewMaxWidth, int previewMinWidth, CaptureModel captureMode, int cameraID, SurfaceHolder holder) {
        this.previewMinWidth = previewMinWidth;
        this.previewMaxWidth = previewMaxWidth;
        this.cameraID = cameraID;
        this.holder = holder;
        this.captureMode = captureMode;
    }

    @Override
    public void onStartCaptured(int width, int height, int framerate) {
        // Each UVC mode sets its own device mode and camera id in Engin; CMD_DEFAULT changes
        // neither.
        switch (captureMode) {
            case CMD_UVC:
                Engin.setDevmode(0);
                Engin.setCameraid(0);
                break;
            case CMD_UVC_VD:
                Engin.setDevmode(1);
                Engin.setCameraid(1);
                break;
            case CMD_UVC_C20:
                Engin.setDevmode(2);
                Engin.setCameraid(0);
                break;
            default:
                break;
        }
        // Size and frame rate are passed in every mode, including CMD_DEFAULT.
        Engin.setWidth(width);
        Engin.setHeight(height);
        Engin.setFps(framerate);
        Log.e("onStartCaptured", "==" + width + "===" + height + "===" + framerate);
        // Only this mode previews through the Java camera; the other modes open no camera here.
        if (captureMode == CaptureModel.CMD_UVC_VD && holder != null) {
            initCamera();
        }
    }

    @Override
    public void onStopCaptured() {
        release();
    }

    /**
     * Actual preview size returned by initCamera, which can differ from the size requested in
     * onStartCaptured.
     */
    public static class Params {
        public final int previewWidth;
        public final int previewHeight;


        public Params(int previewWidth, int previewHeight) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
    }

    /**
     * Returns null when no camera could be opened or no preview size has been chosen. A failure in
     * setCameraParameters is only logged, so the preview still starts with the camera's earlier
     * parameters. Failures in setting the display or starting the preview are printed, and the
     * size is still returned.
     */
    public Params initCamera() {
        // 释放Camera
        release();

        openCamera();

        try {
            setCameraParameters();
        } catch (Throwable e) {
            Log.e(TAG, "RuntimeException：" + e.getMessage());
        }

        if (mCamera == null) {
            return null;
        }

        try {
            mCamera.setPreviewDisplay(holder);
            // 打开预览
            mCamera.startPreview();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (previewSize == null) {
            return null;
        }
        return new Params(previewSize.width, previewSize.height);
    }

    public void release() {
        releaseCamera();
    }

    /**
     * 停止预览并释放Camera
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 设置预览参数
     */
    private void setCameraParameters() {
        if (mCamera == null) {
            return;
        }

        // 获取Camera的parameter
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        // 选择合适的预览尺寸
        for (Camera.Size size : sizeList) {
            if (size.width >= previewMinWidth && size.width <= previewMaxWidth) {
                previewSize = size;
                Log.i(TAG, String.format("find preview size width=%d,height=%d", size.width,
                        previewSize.height));
                break;
            }
        }

        // 设置FPS
        int[] fps = {getFps() * 1000, getFps() * 1000};
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            // The first range whose maximum reaches the target wins: for 30 fps (30000) and ranges
            // [15000,15000], [15000,30000] it picks [15000,30000], even though its minimum is
            // lower.
            if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= getFps() * 1000) {
                Log.d(TAG, String.format("find fps range :%s", Arrays.toString(range)));
                fps = range;
                break;
            }
        }

        if (previewSize == null) {
            // Thrown before anything is applied, so the camera keeps its current parameters;
            // initCamera catches and logs it.
            throw new RuntimeException("find previewSize error");
        } else {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        parameters.setPreviewFpsRange(fps[0], fps[1]);

        // 设置预览视频帧格式为NV21
        parameters.setPreviewFormat(ImageFormat.NV21);

        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        // 复位数码变倍
        parameters.setZoom(0);
        parameters.set("vhd.eptz.x", 0);
        parameters.set("vhd.eptz.y", 0);

        // All settings reach the camera in this one call; until then the edits exist only in the
        // local Parameters object.
        mCamera.setParameters(parameters);
        Log.i(TAG, "cur preview format:" + parameters.getPreviewFormat());
    }

    /**
     * 开启相机
     */
    private void openCamera() {
        // The search runs only while the id is -1, and the found id is stored. If no camera is
        // named, cameraID stays -1 and no camera is opened.
        if (cameraID == -1) {
            String deviceName = getAvailableCameraName();
            if (!TextUtils.isEmpty(deviceName)) {
                cameraID = getCameraIndex(deviceName);
            }
        }

        if (cameraID >= 0) {
            try {
                // A failure leaves mCamera null, which initCamera reports by returning null.
                mCamera = android.hardware.Camera.open(cameraID);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "openCamera fail: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "openCamera fail");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first front-facing camera's name, otherwise the first other one, or null when no
     * camera is listed.
     */
    private String getAvailableCameraName() {
        final String[] deviceNames = getDeviceNames();

        // 前置
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (isFrontFacing(deviceName)) {
                return deviceName;
            }
        }
        // 后置
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                return deviceName;
            }
        }
        // 非前置、后置
        return null;
    }

    private boolean isFrontFacing(String deviceName) {
        android.hardware.Camera.CameraInfo info = getCameraInfo(getCameraIndex(deviceName));
        return info != null && info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Linear search that compares generated names; each name contains its index, so it matches
     * exactly one index. Throws when nothing matches.
     */
    private int getCameraIndex(String deviceName) {
        Logging.d(TAG, "getCameraIndex: " + deviceName);
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); ++i) {
            if (deviceName.equals(getDeviceName(i))) {
                return i;
            }
        }
        throw new IllegalArgumentException("No such camera: " + deviceName);
    }

    /**
     * Indexes whose info can't be read are logged and left out, so positions in this array need
     * not equal camera indexes.
     */
    private String[] getDeviceNames() {
        ArrayList<String> namesList = new ArrayList<>();
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); ++i) {
            String name = getDeviceName(i);
            if (name != null) {
                namesList.add(name);
                Logging.d(TAG, "Index: " + i + ". " + name);
            } else {
                Logging.e(TAG, "Index: " + i + ". Failed to query camera name.");
            }
        }
        return namesList.toArray(new String[namesList.size()]);
    }

    /**
     * Builds a name such as "Camera 0, Facing front, Orientation 270" from the camera's info, or
     * returns null when the info can't be read; any facing other than front is called back.
     */
    private String getDeviceName(int index) {
        android.hardware.Camera.CameraInfo info = getCameraInfo(index);
        if (info == null) {
            return null;
        }

        String facing =
                (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) ? "front" : "back";
        return "Camera " + index + ", Facing " + facing
                + ", Orientation " + info.orientation;
    }

    @SuppressWarnings("deprecation")
    private android.hardware.Camera.CameraInfo getCameraInfo(int index) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        try {
            android.hardware.Camera.getCameraInfo(index, info);
        } catch (Exception e) {
            Logging.e(TAG, "getCameraInfo failed on index " + index, e);
            return null;
        }
        return info;
    }
}
