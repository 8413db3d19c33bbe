/*
 * Copies one WebRTC VideoFrame into a reusable NV21 byte array, with an optional center crop to a
 * square. It can later turn that array into a rotated ARGB_8888 Bitmap. fromVideoFrame takes
 * planeLock, converts the frame buffer to I420 and interleaves its planes into nv21Buffer,
 * releasing every buffer it creates. Any failure while copying clears the array, so hasData then
 * returns false and getBitmap returns null.
 */
package org.ixvetro;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

public class YuvFrame {

    /**
     * Processing flags form a bit mask; fromVideoFrame checks only the crop bit.
     */
    public static final int PROCESSING_NONE = 0;
    public static final int PROCESSING_CROP_TO_SQUARE = 1;

    /**
     * Y plane of width*height bytes, followed by interleaved V,U rows; null means no frame has
     * been copied.
     */
    public byte[] nv21Buffer;
    /**
     * Taken from the frame but applied only when getBitmap builds a Bitmap.
     */
    public int rotationDegree;
    public int width;
    public int height;
    public long timestamp;

    /**
     * fromVideoFrame holds this lock while copyPlanesCropped and copyPlanes take it again; Java
     * monitors are reentrant, so the same thread does not block itself.
     */
    private final Object planeLock = new Object();
    /**
     * One converter is shared by all frames.
     */
    private static final YuvConvert yuvConverter = new YuvConvert();


    public YuvFrame(VideoFrame videoFrame) {
        fromVideoFrame(videoFrame, PROCESSING_NONE, System.nanoTime());
    }

    public YuvFrame(VideoFrame videoFrame, int processingFlags) {
        fromVideoFrame(videoFrame, processingFlags, System.nanoTime());
    }

    public YuvFrame(VideoFrame videoFrame, int processingFlags, long timestamp) {
        fromVideoFrame(videoFrame, processingFlags, timestamp);
    }

    public void fromVideoFrame(VideoFrame videoFrame, int processingFlags, long timestamp) {
        // A null frame leaves the previous data, size, rotation and timestamp unchanged.
        if (null == videoFrame) {
            return;
        }
        synchronized (planeLock) {
            try {
                this.timestamp = timestamp;
                rotationDegree = videoFrame.getRotation();

                if (PROCESSING_CROP_TO_SQUARE == (processingFlags & PROCESSING_CROP_TO_SQUARE)) {
                    copyPlanesCropped(videoFrame.getBuffer());
                } else {
                    copyPlanes(videoFrame.getBuffer());
                }
            } catch (Throwable e) {
                // Any error or Throwable during the copy drops the buffer, so no partial frame is
                // kept as data.
                dispose();
            }
        }
    }

    public void dispose() {
        nv21Buffer = null;
    }

    public boolean hasData() {
        return nv21Buffer != null;
    }

    private void copyPlanes(VideoFrame.Buffer buffer) {
        // toI420 returns a new buffer owned here; the finally block releases it even if the copy
        // fails.
        VideoFrame.I420Buffer i420Buffer = buffer != null ? buffer.toI420() : null;
        if (null == i420Buffer) {
            return;
        }
        try {
        synchronized (planeLock) {
            width = i420Buffer.getWidth();
            height = i420Buffer.getHeight();
            // Rounds up for odd sizes. For width 5 and height 3: chromaWidth 3, chromaHeight 2,
            // and nv21Size = 15 + 3*2*2 = 27.
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            // interleaved VU rows hold two bytes per chroma column
            int nv21Size = width * height + chromaWidth * 2 * chromaHeight;
            // The array is reused when the size is unchanged, so same-sized frames do not
            // allocate.
            if (null == nv21Buffer || nv21Buffer.length != nv21Size) {
                nv21Buffer = new byte[nv21Size];
            }
            ByteBuffer dataY = i420Buffer.getDataY();
            ByteBuffer dataU = i420Buffer.getDataU();
            ByteBuffer dataV = i420Buffer.getDataV();

            int ystride = i420Buffer.getStrideY();
            int ustride = i420Buffer.getStrideU();
            int vstride = i420Buffer.getStrideV();

            //copy y to nv21 buffer
            for (int h = 0; h < height; h++) {
                for (int w = 0; w < width; w++) {
                    // Rows are read by stride so that any padding past width in the source plane
                    // is skipped.
                    nv21Buffer[h * width + w] = dataY.get(h * ystride + w);
                }
            }

            for (int h = 0; h < chromaHeight; h++) {
                for (int w = 0; w < chromaWidth; w++) {
                    // V goes at the even offset and U at the odd one, which is NV21 order. For row
                    // 0, column 1: V lands at width*height+2 and U at width*height+3.
                    nv21Buffer[h * (chromaWidth * 2) + width * height + w * 2 + 1] =
                            dataU.get(h * ustride + w);
                    nv21Buffer[h * (chromaWidth * 2) + width * height + w * 2] =
                            dataV.get(h * vstride + w);
                }
            }
        }
        } finally {
            i420Buffer.release();
        }
    }

    private void copyPlanesCropped(VideoFrame.Buffer buffer) {
        if (null == buffer) {
            return;
        }
        synchronized (planeLock) {
            int w = buffer.getWidth();
            int h = buffer.getHeight();
            // Landscape frames keep the middle square. For 640x480 the crop starts at x =
            // (640-480)/2 = 80 and takes 480x480, scaled to the same size.
            if (w > h) {
                VideoFrame.Buffer croppedBuffer =  buffer.cropAndScale(
                        (w - h) / 2, 0, h, h, h, h);
                try {
                    copyPlanes(croppedBuffer);
                } finally {
                    // cropAndScale returns a separate buffer that must be released here;
                    // copyPlanes releases only the I420 buffer it made from it.
                    croppedBuffer.release();
                }
            } else {
                // Portrait frames and square frames come here. A square frame gets offset 0 and is
                // copied whole.
                VideoFrame.Buffer croppedBuffer =  buffer.cropAndScale(
                        0, (h - w) / 2, w, w, w, w);
                try {
                    copyPlanes(croppedBuffer);
                } finally {
                    croppedBuffer.release();
                }
            }
        }
    }

    public Bitmap getBitmap() {
        if (nv21Buffer == null) {
            return null;
        }
        // Four bytes per pixel, the size ARGB_8888 needs for copyPixelsFromBuffer.
        byte[] argb = new byte[width * height * 4];//rgba32
        yuvConverter.toARGB(nv21Buffer, argb, width, height, YuvFormat.NV21);
        Bitmap bp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bp.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
        // Only multiples of 90, positive or negative, rotate the image; 0 and any other value
        // leave it as is. A 90 or 270 turn swaps the width and height of the result.
        switch (rotationDegree) {
            case 90:
            case -270:
                Matrix matrix90 = new Matrix();
                matrix90.postRotate(90);
                // createBitmap with a matrix returns a new Bitmap; the unrotated one is no longer
                // referenced.
                bp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix90, true);
                break;
            case 180:
            case -180:
                Matrix matrix180 = new Matrix();
                matrix180.postRotate(180);
                bp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix180, true);
                break;
            case 270:
            case -90:
                Matrix matrix270 = new Matrix();
                matrix270.postRotate(270);
                bp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix270, true);
                break;
            default:
                break;
        }
        return bp;
    }
}
