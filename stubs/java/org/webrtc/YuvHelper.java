// Stand-in for the WebRTC media engine (native, cannot run on the JVM): its YUV helpers, done in Java.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * Rotates an I420 image by 0, 90, 180 or 270 degrees into dst, packed as Y, then U, then V with
     * no row padding. dst needs width * height + 2 * ceil(width / 2) * ceil(height / 2) bytes.
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth,
                                  int srcHeight, int rotationMode) {
        int chromaWidth = (srcWidth + 1) / 2;
        int chromaHeight = (srcHeight + 1) / 2;
        int ySize = srcWidth * srcHeight;
        int chromaSize = chromaWidth * chromaHeight;
        if (dst.capacity() < ySize + 2 * chromaSize) {
            throw new IllegalArgumentException("dst buffer too small");
        }
        rotatePlane(srcY, srcStrideY, srcWidth, srcHeight, dst, 0, rotationMode);
        rotatePlane(srcU, srcStrideU, chromaWidth, chromaHeight, dst, ySize, rotationMode);
        rotatePlane(srcV, srcStrideV, chromaWidth, chromaHeight, dst, ySize + chromaSize, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int srcStride, int width, int height, ByteBuffer dst,
                                    int offset, int rotation) {
        int degrees = ((rotation % 360) + 360) % 360;
        int dstWidth = degrees % 180 == 0 ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx;
                int dy;
                switch (degrees) {
                    case 90:
                        dx = height - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = width - 1 - x;
                        dy = height - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = width - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                        break;
                }
                dst.put(offset + dy * dstWidth + dx, src.get(y * srcStride + x));
            }
        }
    }
}
