package utils.vnc.exceptions;

public class UnsupportedSecurityException extends Exception {

    public UnsupportedSecurityException(String message) {
        super(message);
    }
}
