package utils.vnc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import utils.stream.StreamUtils;
import utils.vnc.authentication.ARDAuthentication;
import utils.vnc.authentication.SecurityTypes;
import utils.vnc.authentication.VNCAuthentication;
import utils.vnc.encoders.Encodings;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.exceptions.FailedSecurityException;
import utils.vnc.exceptions.UnsupportedSecurityException;
import utils.vnc.ui.ImageChangeListener;
import utils.vnc.utils.PixelInputStream;

public class VNC  {
	/** Debug the VNC encoders(PRINTS A LOT OF OUTPUT) **/
	public static boolean VNC_DEBUG_ENCODINGS = false;
	
	/** Debug the messages we recieve from the server(PRINTS A LOT OF OUTPUT) **/
	public static boolean VNC_DEBUG_SERVER_MESSAGES = false;
	
	private int securityType;
	private int[] preferredEncodings;
	private Socket socket;
	private InputStream socketIn;
	private OutputStream socketOut;
	private PixelInputStream in;
	private InputController input;
	private ServerMessageHandler smh;
	/**
	 * Created once and filled in by init(); the handler and pixel stream share this same instance.
	 */
	private PixelFormat format=new PixelFormat();
	private boolean connectedLocally = false;
	private String serverVersion;
	private boolean isARD;
	
	/**
	 * Set the connected locally flag for this instance.
	 * 
	 * @param connectedLocally
	 */
	public void setConnectedLocally(boolean connectedLocally) {
		if (connectedLocally) {
			System.out.println("[VNC] Established a local VNC connection");
		} else {
			System.out.println("[VNC] Established a non-local VNC connection");
		}
		this.connectedLocally = connectedLocally;
	}

	/**
	 * Checks if the remote endpoint is determined as local
	 * 
	 * @return connectedLocally
	 */
	public boolean isConnectedLocally() {
		return connectedLocally;
	}

	/**
	 * Method to handle the pre-security handshake
	 * 
	 * @throws IOException, FailedSecurityException, UnsupportedSecurityException
	 */
	public void preSecurityHandshake() throws IOException, FailedSecurityException, UnsupportedSecurityException {
		// Must run after connect() opened the socket; the chosen type is kept for
		// securityHandshake.
		securityType=handshakePreSecurity();
	}
	
	/**
	 * Method to handle the post-security handshake
	 * 
	 * @throws IOException, FailedSecurityException
	 */
	public void postSecurityHandshare() throws IOException, FailedSecurityException {
		 // Order matters: the security result must be read before ServerInit, and input is only
		 // set up once the connection is initialised.
		 handshakePostSecurity(securityType);
		 init();
		 initInput();
	}
	
	/**
	 * Sets the image data interface(frame buffer)
	 * 
	 * @param listener
	 * @param image
	 * @throws IOException
	 */
	public void setDataInterface(ImageChangeListener listener,ImageDataInterface image) throws IOException {
		// The handler thread is started before encodings are sent, so replies are read as soon as
		// they arrive.
		initMessageHandler(listener,image);
		requestEncodings(preferredEncodings);
	}
	
	/**
	 * Updates the mouse pointer location.
	 * @param x
	 * @param y
	 * @param buttonMask
	 * @throws IOException
	 */
	public void setMousePointerState(int x, int y, byte buttonMask) throws IOException {
		if(input != null){
			input.setMousePointerState(x, y, buttonMask);
		}
	}
	
	/**
	 * Sends a keypress to the server.
	 * 
	 * @param isKeyPressed
	 * @param keycode
	 * @throws IOException
	 */
	public void sendKey(boolean isKeyPressed,int keycode) throws IOException {
		if(input != null){
			input.sendKeyEvent(isKeyPressed, keycode);
		}
	}
	
	/**
	 * Sets up the input controller on the connection.
	 */
	private void initInput(){
		input = new InputController(socketOut);
	}

	/**
	 * @return the current pixel format specified by the server.
	 */
	public PixelFormat getCurrentPixelFormat() {
		return format;
	}
	
	/**
	 * Requests the VNC server to use the specified encodings.
	 * 
	 * @param preferredEncodings
	 * 		Array of encoding IDs to specify.
	 * 
	 * @throws IOException
	 */
	private void requestEncodings(int[] preferredEncodings) throws IOException {
		// SetEncodings: type 2, one padding byte, 16-bit count, then 32-bit ids; not flushed here,
		// so it goes out with the next flush.
		socketOut.write(2);
		socketOut.write(0);
		StreamUtils.writeShort(socketOut,(short)preferredEncodings.length);
		for (int preferredEncoding : preferredEncodings) {
			StreamUtils.writeInt(socketOut, preferredEncoding);
		}
	}
	/**
	 * Sends a sendFramebufferUpdateRequest to server. Reviced data will be sent to the {@link ImageChangeListener} provided to {code setDataInterface}
	 * 
	 * @param incremental
	 * 		If we want a full refresh of the framebuffer(0) or want to include all the changes(1)
	 * @throws IOException
	 */
	public void sendFramebufferUpdateRequest(int incremental,int x, int y, int width, int height) throws IOException {
		// Request is 10 bytes: type, incremental flag, then x, y, width and height as 16-bit
		// values.
		socketOut.write(3);
		socketOut.write(incremental);
		StreamUtils.writeShort(socketOut,(short)x);
		StreamUtils.writeShort(socketOut,(short)y);
		StreamUtils.writeShort(socketOut,(short)width);
		StreamUtils.writeShort(socketOut,(short)height);
		socketOut.flush();
	}
	/**
	 * Creates a {@link ServerMessageHandler} to process the messages sent by the VNC server.
	 * 
	 * @param handler
	 * @param image
	 */
	private void initMessageHandler(ImageChangeListener handler,ImageDataInterface image) {
		smh = new ServerMessageHandler(format,in,image);
		smh.addImageChangeListener(handler);
		smh.start();
	}
	
	/**
	 * Initalisation method, reads the handshake requests.
	 * 
	 * @throws IOException
	 */
	private void init() throws IOException {
		byte clientInit = 0x01;
		// ClientInit with shared flag 1, asking the server to allow other clients to stay
		// connected.
		socketOut.write(clientInit);
		format.screenWidth = StreamUtils.readShort(socketIn);
		format.screenHeight = StreamUtils.readShort(socketIn);
		format.bitsPerPixel = (byte) socketIn.read();
		format.depth = (byte) socketIn.read();
		format.bigEndianFlag = (byte) socketIn.read();
		format.trueColorFlag = (byte) socketIn.read();
		format.redMax = StreamUtils.readShort(socketIn);
		format.greenMax = StreamUtils.readShort(socketIn);
		format.blueMax = StreamUtils.readShort(socketIn);
		format.redShift = (byte) socketIn.read();
		format.greenShift = (byte) socketIn.read();
		format.blueShift = (byte) socketIn.read();
		// ServerInit pixel format ends with three padding bytes before the name length.
		for(int i=0;i<3;i++) socketIn.read(); //padding
		int nameLength = StreamUtils.readInt(socketIn);
		String name = new String(readLengthBytes(socketIn,nameLength),StandardCharsets.US_ASCII);
		in = new PixelInputStream(format, socketIn);
		socketIn = null;
		System.out.println("[VNC] Remote Machine Name = "+name);
		System.out.println(format);
	}
	
	/**
	 * First handshake step.
	 * 
	 * @return
	 * @throws IOException
	 * @throws UnsupportedSecurityException
	 */
	private int handshakePreSecurity() throws IOException, UnsupportedSecurityException {
		// The server version is always 12 bytes, such as "RFB 003.008\n".
		serverVersion = new String(StreamUtils.readBytes(socketIn,12),StandardCharsets.US_ASCII);
		System.out.println("[VNC] Server declared protocol "+serverVersion);
		// The client always answers with 3.8, whatever the server declared.
		socketOut.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
		isARD = serverVersion.equals("RFB 003.889\n");
		// Starts at 30 and is replaced by either branch below.
		int securityType = 30;
		if(is37OrLater()){
			// Version 3.7 and later send a count and a list of types; a zero count is followed by
			// a failure reason.
			int numberOfSecurityTypes = socketIn.read();
			if(numberOfSecurityTypes==0){
				String reason = readFailureText();
				throw new IOException("Connection failed during security handshake ("+reason+")");
			}
			System.out.println("[VNC] Expecting "+numberOfSecurityTypes+" security types");
			ArrayList<Integer> allServerSecurityTypes = new ArrayList<Integer>();
			for(int i=0;i<numberOfSecurityTypes;i++){
				// Each read returns -1 at end of stream, which would be added as a type.
				int type = socketIn.read();
				System.out.println("[VNC] Supports security type "+type);
				allServerSecurityTypes.add(type);
			}
			securityType = SecurityTypes.pickSecurityType(allServerSecurityTypes);
			System.out.println("[VNC] Selected security type "+securityType);
		}else{
			// Before 3.7 the server picks the type itself as a 32-bit value; the check throws if
			// it is unsupported.
			securityType = StreamUtils.readInt(socketIn);
			isSupportedSecurityType(securityType);
		}
		System.out.println("[VNC] Chosen security type "+securityType);
		// Only the low byte of the type is written, and only when the client chose it.
		if(is37OrLater()){
			socketOut.write(securityType);
		}
		return securityType;
	}

	/**
	 *  Last handshake step.
	 * @param securityType
	 * @throws IOException
	 */
	public void handshakePostSecurity(int securityType) throws IOException {
		int securityResult = StreamUtils.readInt(socketIn);
		System.out.println("[VNC] Security result is "+securityResult);
		// Only result 1 is treated as failure; other nonzero values pass.
		if(securityResult == 1){
			String reason = readFailureText();
			throw new IOException("Connection failed during security handshake ("+reason+")");
		}
	}
	
	/**
	 * Checks if the provided security type is supported
	 * 
	 * @param type
	 * @throws UnsupportedSecurityException
	 */
	public void isSupportedSecurityType(int type) throws UnsupportedSecurityException{
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(type);
		SecurityTypes.pickSecurityType(list);
		
	}

	/**
	 * Reads the description supplied by the server for a connection failure.
	 * 
	 * @return
	 * @throws IOException
	 */
	private String readFailureText() throws IOException {
		int responseLength = StreamUtils.readInt(socketIn);
		byte[] response = readLengthBytes(socketIn,responseLength);
		return new String(response,StandardCharsets.US_ASCII);
	}
	
	/**
	 * Reads a server-declared number of bytes, growing the buffer only as data arrives.
	 */
	private static byte[] readLengthBytes(InputStream stream, int length) throws IOException {
		if(length < 0){
			throw new IOException("Invalid length: "+length);
		}
		// The initial capacity is capped so an oversized declared length grows memory only as
		// bytes actually arrive.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while(remaining > 0){
			int n = stream.read(chunk, 0, Math.min(chunk.length, remaining));
			if(n < 0){
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
	
	/**
	 *  Authenticates with chosen security method.
	 * 
	 * @param credentials
	 * @throws FailedSecurityException
	 */
	public void securityHandshake(String[] credentials) throws FailedSecurityException {
		// credentials[1] is the password for both schemes; credentials[0] is the user name, used
		// only for ARD, which needs type 30 and a 3.889 server.
		if(securityType == 2){
			VNCAuthentication.authenticate(socketIn, socketOut,credentials[1]);
		}else if(securityType == 30 && isARD){
			ARDAuthentication.authenticate(socketIn, socketOut, credentials[0], credentials[1]);
		}
	}
	
	/**
	 * Returns true if the VNC version string declares to be 3.7 or later
	 * (returns true by default when the version has no dot)
	 * 
	 * @return
	 */
	private boolean is37OrLater(){
		// "RFB 003.008" becomes "003.008", giving 3 and 8, so 3.7 or later; a non-numeric part
		// throws NumberFormatException.
		String ver = serverVersion.trim();
		if(ver.startsWith("RFB ")){
			ver = ver.substring("RFB ".length());
		}
		int dot = ver.indexOf('.');
		if(dot>-1){
			String first = ver.substring(0,dot);
			String second = ver.substring(dot+1);
			int firstInt = Integer.parseInt(first);
			if(firstInt < 3) return false;
			if(firstInt > 3) return true;
			//firstInt==3
			int secondInt = Integer.parseInt(second);
			if(secondInt>=7) return true;
			return false;
		}
		return true;
	}

	/**
	 * Connect to the VNC server using already saved settings
	 * 
	 * @param settings
	 * @throws IOException
	 * @throws FailedSecurityException
	 * @throws UnsupportedSecurityException
	 */
	public void connect(VNCSessionSettings settings) throws IOException, FailedSecurityException, UnsupportedSecurityException {
		connect(settings,Encodings.ALL_ENCODINGS_ORDERED);
	}
	
	/**
	 * 
	 * @param settings
	 * @param preferredEncodings
	 * @throws IOException
	 * @throws FailedSecurityException
	 * @throws UnsupportedSecurityException
	 */
	public void connect(VNCSessionSettings settings, int[] preferredEncodings) throws IOException, FailedSecurityException, UnsupportedSecurityException {
		this.preferredEncodings=preferredEncodings;
		socket = new Socket(settings.getHostname(), settings.getPort());
		socketOut = socket.getOutputStream();
		// Buffered so the many single-byte reads of the handshake do not each hit the socket.
		socketIn = new BufferedInputStream(socket.getInputStream());
		preSecurityHandshake();
	}

	/**
	 * Terminate connection safely
	 */
	public void disconnect() {
		// Closing the socket also unblocks the handler thread's pending read so it can see die.
		input = null;
		if (smh != null) {
			smh.die();
		}
		smh = null;
		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;
		} catch (Throwable t) {
		}
		try {
			if (socketIn != null) {
				socketIn.close();
			}
			socketIn = null;
		} catch (Throwable t) {
		}
		try {
			if (socketOut != null) {
				socketOut.close();
			}
			socketOut = null;
		} catch (Throwable t) {
		}
	}

	/**
	 * Log into the Server
	 * 
	 * @param credentials
	 * @throws IOException
	 * @throws FailedSecurityException
	 * @throws UnsupportedSecurityException
	 */
	public void login(String[] credentials) throws IOException, FailedSecurityException, UnsupportedSecurityException {
		System.out.println("[VNC] Logging in");
		securityHandshake(credentials);
		postSecurityHandshare();
	}
	
	/**
	 * @return security type
	 */
	public int getChosenSecurityType() {
		return securityType;
	}
}
