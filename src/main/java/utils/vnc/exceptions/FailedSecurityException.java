package utils.vnc.exceptions;

public class FailedSecurityException extends Exception {

    public FailedSecurityException(Throwable cause) {
        super(cause);
    }
}
