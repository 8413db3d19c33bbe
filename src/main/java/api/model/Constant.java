/*
 * Shared string keys: settings identifiers and the HTTP authorization header name.
 */
package api.model;

public class Constant {

    //设备唯一id
    public static final String DEVICE_ID = "device_id";

    //语言
    public static final String SP_LANGUAGE = "language";

    //国家
    public static final String SP_COUNTRY = "country";

    /**
     * Standard HTTP header name for sending credentials.
     */
    public static final String AUTH_HEADER = "Authorization";
}
