package api.model;

/**
 * Standard VMS answer envelope: {"code":0,"message":"..","data":..,"sessionId":".."}. Code 0 means
 * success; data depends on the endpoint. sessionId is only sent by the login answer.
 */
public class Result<T> {
    private int code;
    private String message;
    private T data;
    private String sessionId;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public String getSessionId() {
        return sessionId;
    }
}
