/*
 * Binds three native frame conversion routines from the "yuv" library, loaded once when the class
 * initializes, behind a single shared INSTANCE.
 */
package org.ixvetro;

public class Yuv {

    static {
        System.loadLibrary("yuv");
    }

    static public final Yuv INSTANCE = new Yuv();

    native void abgrToNv21(byte[] abgr, byte[] nv21, int width, int height);

    native void nv21ToAbgr(byte[] yuv, byte[] abgr, int width, int height);

    native void nv21Rotate(byte[] yuv, byte[] out, int width, int height, int degree);
}
