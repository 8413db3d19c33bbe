/*
 * Wraps a Camera and the single Camera.Parameters object read at construction, staging pan X/Y and
 * zoom changes into it. Nothing reaches the camera until effective pushes the whole parameters
 * object. Pan values and their maxima live under custom string keys in that object.
 */
package org.webrtc;

import android.hardware.Camera;
import android.util.Log;

public class C4CameraEntity {
    private Camera camera;
    private Camera.Parameters parameters;
    private Integer ptzX = 0;
    private Integer ptzY = 0;
    private Integer zoom;
    private Integer maxZoom;
    private Integer ptzMaxX = 0;
    private Integer ptzMaxY = 0;

    private static final Integer DEFAULT_ZOOM = 0;

    public C4CameraEntity(Camera camera) {
        // A null camera leaves camera and parameters null, so every other method needs a non-null
        // camera.
        if (camera == null) {
            return;
        }
        this.camera = camera;
        this.parameters = camera.getParameters();
        // If any key is missing or not numeric, the remaining pan fields keep their value of 0 and
        // construction continues.
        try {
            ptzX = Integer.valueOf(parameters.get("vhd.eptz.x"));
            ptzY = Integer.valueOf(parameters.get("vhd.eptz.y"));
            ptzMaxX = Integer.valueOf(parameters.get("vhd.eptz.x.max"));
            ptzMaxY = Integer.valueOf(parameters.get("vhd.eptz.y.max"));
        } catch (Exception e) {
            Log.e("sisyphus log", "this is not c4.");
        }
        zoom = DEFAULT_ZOOM;
        maxZoom = parameters.getMaxZoom();
    }

    public Integer getPtzX() {
        // Re-reads the key on each call, so the result reflects staged set calls as well as the
        // camera's initial value.
        ptzX = Integer.valueOf(parameters.get("vhd.eptz.x"));
        return ptzX;
    }

    public C4CameraEntity setPtzX(Integer x) {
        // Clamped to the maximum cached at construction; there is no lower bound, so negative
        // values pass through.
        if (x > this.ptzMaxX) {
            Log.e("sisyphus log", "setPtzX: 设置的x=" + x + "超出了max=" + this.ptzMaxX);
            this.ptzX = this.ptzMaxX;
        } else {
            this.ptzX = x;
        }
        parameters.set("vhd.eptz.x", this.ptzX);
        return this;
    }

    public Integer getPtzY() {
        ptzY = Integer.valueOf(parameters.get("vhd.eptz.y"));
        return ptzY;
    }

    public C4CameraEntity setPtzY(Integer y) {
        if (y > this.ptzMaxY) {
            Log.e("sisyphus log", "setptzY: 设置的y=" + y + "超出了max=" + this.ptzMaxY);
            this.ptzY = this.ptzMaxY;
        } else {
            this.ptzY = y;
        }
        parameters.set("vhd.eptz.y", this.ptzY);
        return this;
    }

    public Integer getPtzMaxX() {
        ptzMaxX = Integer.valueOf(parameters.get("vhd.eptz.x.max"));
        return ptzMaxX;
    }

    public Integer getPtzMaxY() {
        ptzMaxY = Integer.valueOf(parameters.get("vhd.eptz.y.max"));
        return ptzMaxY;
    }

    public Integer getMaxZoom() {
        return maxZoom;
    }

    public C4CameraEntity setZoom(Integer zoom) {
        // Clamps into [0, maxZoom], e.g. 12 with a maximum of 10 becomes 10 and -2 becomes 0.
        if (zoom > maxZoom) {
            this.zoom = maxZoom;
        } else if (zoom < 0) {
            this.zoom = 0;
        } else {
            this.zoom = zoom;
        }
        this.parameters.setZoom(this.zoom);
        return this;
    }

    public Integer getCurrentZoom() {
        // Read from the staged parameters, so it reports a set zoom even before effective is
        // called.
        return parameters.getZoom();
    }

    public void effective() {
        try {
            // A failure is only logged; the staged values stay in parameters, so getters still
            // report them.
            this.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e("sisyphus log", "effective：设置摄像头参数失败");
        }
    }
}
