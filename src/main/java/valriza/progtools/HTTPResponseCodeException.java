package valriza.progtools;

import java.io.IOException;

/** The server answered with an HTTP status other than success */
public class HTTPResponseCodeException extends IOException {
	public final int responseCode;

	public HTTPResponseCodeException(int responseCode, String message) {
		super("HTTP " + responseCode + " " + message);
		this.responseCode = responseCode;
	}
}
