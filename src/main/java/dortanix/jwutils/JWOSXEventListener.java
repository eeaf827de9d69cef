package dortanix.jwutils;

/** Told of macOS application events, such as a URL of a registered scheme being opened */
public interface JWOSXEventListener {

	public void openURL(String url);
}
