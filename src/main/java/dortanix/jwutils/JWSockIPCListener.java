package dortanix.jwutils;

/** Told when a JWSockIPC connection closes or stops answering pings */
public interface JWSockIPCListener {

	public void ipcClosed();
}
