// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): an error with code and message.
package owt.base;

public class OwtError {
    public final int errorCode;
    public final String errorMessage;

    public OwtError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public OwtError(String errorMessage) {
        this(0, errorMessage);
    }

    @Override
    public String toString() {
        return "OwtError(" + errorCode + ", " + errorMessage + ")";
    }
}
