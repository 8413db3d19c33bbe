/*
 * Parses decimal integer strings, returning a caller-chosen fallback, or -1 by default, when
 * parsing fails instead of throwing.
 */
package cm.utils;

public class NumberUtil {

    public static int parseInt(String numberStr){
        return parseInt(numberStr, -1);
    }

    public static int parseInt(String numberStr, int errorCallback){
        int number = errorCallback;
        try {
            number = Integer.parseInt(numberStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return number;
    }
}
