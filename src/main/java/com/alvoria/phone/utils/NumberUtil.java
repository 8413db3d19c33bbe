/*
 * Parses decimal integers without throwing: a null, empty, non-numeric or out-of-range string
 * yields -1 or the caller's default.
 */
package com.alvoria.phone.utils;

public class NumberUtil {
    /**
     * 转成int
     * @param numberStr 数值字符串
     * @return 转换出错返回-1
     */
    public static int parseInt(String numberStr){
        // An input of "-1" cannot be told apart from a failure here; the two-argument form lets
        // callers pick another default.
        int result = -1;
        try {
            result = Integer.parseInt(numberStr);
        }catch (NumberFormatException e){
            //ignore
        }
        return result;
    }

    public static int parseInt(String numberStr, int defValue){
        int result = defValue;
        try {
            result = Integer.parseInt(numberStr);
        }catch (NumberFormatException e){
            //ignore
        }
        return result;
    }
}
