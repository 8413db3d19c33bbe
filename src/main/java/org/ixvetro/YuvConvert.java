/*
 * Routes frame conversions to the native Yuv routines by format. NV21 is the only supported
 * format; any other format throws UnsupportedOperationException, and a null format throws
 * NullPointerException from the switch. Both methods write into the caller's dst array, which must
 * already be large enough for width and height.
 */
package org.ixvetro;

public class YuvConvert {


    public void fromARGB(final byte[] src, final byte[] dst,
                             final int width, final int height,
                         final YuvFormat format) {

        // fromARGB passes its bytes to the native routine named for ABGR order.
        switch (format) {
            case NV21:
                Yuv.INSTANCE.abgrToNv21(src, dst, width, height);
                break;
            default:
                throw new UnsupportedOperationException("not supported format. " + format);
        }
    }

    public void toARGB(final byte[] src, final byte[] dst,
                       final int width, final int height, final YuvFormat yuvFormat) {
        switch (yuvFormat) {
            case NV21:
                // The ARGB result is produced by the native ABGR routine.
                Yuv.INSTANCE.nv21ToAbgr(src, dst, width, height);
                break;
            default:
                throw new UnsupportedOperationException("not supported format. " + yuvFormat);

        }
    }
}
