package org.ixvetro;

/**
 * YUV layouts a frame can be held in. YuvConvert handles NV21 (Y plane, then interleaved V/U pairs);
 * I420 (Y, U, V planes) is the layout WebRTC frames arrive in.
 */
public enum YuvFormat {
    NV21,
    I420
}
