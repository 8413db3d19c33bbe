package org.ixvetro;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

/**
 * Copies a WebRTC VideoFrame into a reusable NV21 array and can turn it into a rotated Bitmap.
 */
public class YuvFrame {

    public static final int PROCESSING_NONE = 0;
    public static final int PROCESSING_CROP_TO_SQUARE = 1;

    public byte[] nv21Buffer;
    public int rotationDegree;
    public int width;
    public int height;
    public long timestamp;

    private final Object planeLock = new Object();
    private static final YuvConvert yuvConverter = new YuvConvert();


    public YuvFrame(VideoFrame md) {
        fromVideoFrame(md, PROCESSING_NONE, System.nanoTime());
    }

    public YuvFrame(VideoFrame md, int processingFlags) {
        fromVideoFrame(md, processingFlags, System.nanoTime());
    }

    public YuvFrame(VideoFrame md, int processingFlags, long timestamp) {
        fromVideoFrame(md, processingFlags, timestamp);
    }

    public void fromVideoFrame(VideoFrame md, int processingFlags, long timestamp) {
        // A null frame returns at once and leaves earlier contents and timestamp unchanged.
        if (null == md) {
            return;
        }
        synchronized (planeLock) {
            try {
                this.timestamp = timestamp;
                rotationDegree = md.getRotation();

                // Tested as a bitmask, so other flag bits may be set alongside it.
                if (PROCESSING_CROP_TO_SQUARE == (processingFlags & PROCESSING_CROP_TO_SQUARE)) {
                    copyPlanesCropped(md.getBuffer());
                } else {
                    copyPlanes(md.getBuffer());
                }
            } catch (Throwable e) {
                // If any copy step fails, the buffer is dropped so hasData() reports false. width
                // and height may still hold values from the last successful copy.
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

    private void copyPlanes(VideoFrame.Buffer vfb) {
        VideoFrame.I420Buffer vfmd = vfb != null ? vfb.toI420() : null;
        if (null == vfmd) {
            return;
        }
        try {
        synchronized (planeLock) {
            width = vfmd.getWidth();
            height = vfmd.getHeight();
            // Rounded up, so a 5-pixel width gives 3 chroma columns.
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            // interleaved VU rows hold two bytes per chroma column
            int nv21Size = width * height + chromaWidth * 2 * chromaHeight;
            // Reallocated only when the size changes. Frames of the same size reuse the array.
            if (null == nv21Buffer || nv21Buffer.length != nv21Size) {
                nv21Buffer = new byte[nv21Size];
            }
            ByteBuffer dataY = vfmd.getDataY();
            ByteBuffer dataU = vfmd.getDataU();
            ByteBuffer dataV = vfmd.getDataV();

            int ystride = vfmd.getStrideY();
            int ustride = vfmd.getStrideU();
            int vstride = vfmd.getStrideV();

            //copy y to nv21 buffer
            for (int h = 0; h < height; h++) {
                for (int w = 0; w < width; w++) {
                    // Copied row by row because the source stride can be wider than the image.
                    nv21Buffer[h * width + w] = dataY.get(h * ystride + w);
                }
            }

            for (int h = 0; h < chromaHeight; h++) {
                for (int w = 0; w < chromaWidth; w++) {
                    // NV21 stores V before U in each pair, so V takes the even offset and U the
                    // odd one.
                    nv21Buffer[h * (chromaWidth * 2) + width * height + w * 2 + 1] =
                            dataU.get(h * ustride + w);
                    nv21Buffer[h * (chromaWidth * 2) + width * height + w * 2] =
                            dataV.get(h * vstride + w);
                }
            }
        }
        } finally {
            // Releases the buffer returned by toI420.
            vfmd.release();
        }
    }

    private void copyPlanesCropped(VideoFrame.Buffer vfb) {
        if (null == vfb) {
            return;
        }
        synchronized (planeLock) {
            int w = vfb.getWidth();
            int h = vfb.getHeight();
            // Crops the centred square. A 1280x720 frame gives an x offset of 280 and a 720x720
            // result.
            if (w > h) {
                VideoFrame.Buffer vfmdc =  vfb.cropAndScale(
                        (w - h) / 2, 0, h, h, h, h);
                try {
                    copyPlanes(vfmdc);
                } finally {
                    // cropAndScale returns a separate buffer, which is released once it has been
                    // copied.
                    vfmdc.release();
                }
            } else {
                VideoFrame.Buffer vfmdc =  vfb.cropAndScale(
                        0, (h - w) / 2, w, w, w, w);
                try {
                    copyPlanes(vfmdc);
                } finally {
                    vfmdc.release();
                }
            }
        }
    }

    /**
     * Returns null when there is no data. Rotations of 0 or any angle not listed leave the image
     * as it is.
     */
    public Bitmap getBitmap() {
        if (nv21Buffer == null) {
            return null;
        }
        // 4 bytes per pixel, matching ARGB_8888.
        byte[] argb = new byte[width * height * 4];//rgba32
        yuvConverter.toARGB(nv21Buffer, argb, width, height, YuvFormat.NV21);
        Bitmap bp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bp.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
        switch (rotationDegree) {
            case 90:
            case -270:
                Matrix matrix90 = new Matrix();
                matrix90.postRotate(90);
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
