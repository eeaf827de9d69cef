package com.dortanix;

/**
 * Outcome of a code signature check: whether it is valid, who signed, and the status message.
 */
public class SignatureResult {

    public final boolean valid;
    public final String signer;
    public final String message;

    public SignatureResult(boolean valid, String signer, String message) {
        this.valid = valid;
        this.signer = signer;
        this.message = message;
    }

    @Override
    public String toString() {
        return "SignatureResult[valid=" + valid + ", signer=" + signer + ", message=" + message + "]";
    }
}
