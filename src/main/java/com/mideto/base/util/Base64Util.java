package com.mideto.base.util;

import android.util.Base64;

/**
 * Standard Base64 without line breaks. decode also takes the URL-safe alphabet and a '+' turned
 * into a space by URL decoding, and gives an empty array (never null) for anything it cannot read.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        if (text == null) {
            return new byte[0];
        }
        try {
            return Base64.decode(text.replace(' ', '+').trim().replace('-', '+').replace('_', '/'), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
