package face.liveness;

/**
 * 活体异常; code is the detection library's error code, 0 when the exception carries a message.
 */
public class LiveException extends Exception {
    public final int code;

    public LiveException(String message) {
        super(message);
        this.code = 0;
    }

    public LiveException(int code) {
        super("live detect error: " + code);
        this.code = code;
    }
}
