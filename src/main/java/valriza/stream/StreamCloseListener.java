package valriza.stream;

public interface StreamCloseListener {
	/** Called once, when the watched stream pair is found closed or silent */
	public void streamClosed(String reason);
}
