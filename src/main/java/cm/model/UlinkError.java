package cm.model;

/**
 * Failure handed to FunCallback.onFailure: a numeric code (an HTTP, ECM or EMCU code, or
 * UNKNOWN_CODE when only a text is known) and a message.
 */
public class UlinkError {
    public static final int UNKNOWN_CODE = -1;

    public final int errorCode;
    public final String errorMessage;

    public UlinkError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public UlinkError(String errorMessage) {
        this(UNKNOWN_CODE, errorMessage);
    }

    @Override
    public String toString() {
        return "UlinkError{" + errorCode + ", " + errorMessage + "}";
    }
}
