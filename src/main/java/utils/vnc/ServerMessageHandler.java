package utils.vnc;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import utils.stream.StreamUtils;
import utils.vnc.encoders.CoRREDecoder;
import utils.vnc.encoders.CopyRectDecoder;
import utils.vnc.encoders.RREDecoder;
import utils.vnc.encoders.RawDecoder;
import utils.vnc.encoders.ZRLEDecoder;
import utils.vnc.encoders.ZlibDecoder;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.ui.ImageChangeListener;
import utils.vnc.utils.PixelInputStream;

/**
 * Thread handler for the server sent messages.
 */
public class ServerMessageHandler extends Thread {
	private PixelInputStream in;
	private PixelFormat format;
	private ArrayList<ImageChangeListener> listeners = new ArrayList<ImageChangeListener>();
	/**
	 * The ZRLE and zlib decoders are kept per handler rather than created per rectangle, since
	 * those encodings keep compression state across rectangles.
	 */
	private ZRLEDecoder zrleDecoder = new ZRLEDecoder();
	private ZlibDecoder zlibDecoder = new ZlibDecoder();
	private ImageDataInterface image;
	private boolean die = false;
	
	
	/**
	 * Constructor for server message handler class.
	 * 
	 * @param format
	 * 		The colour format of the graphics data.
	 * 
	 * @param in
	 * 		The stream to recieve the images from.
	 * 
	 * @param target
	 * 		The interface to write the decoded data to.
	 */
	public ServerMessageHandler(PixelFormat format,PixelInputStream in,ImageDataInterface target) {
		super("ServerMessageHandler");
		this.in = in;
		this.format = format;
		image = target;
	}
	
	/**
	 * Change listeners to be updated when data is decoded.
	 * 
	 * @param listener
	 * 		{@link ImageChangeListener} to be updated about graphical changes.
	 */
	public void addImageChangeListener(ImageChangeListener listener){
		if(listener != null){
			listeners.add(listener);
		}
	}
	
	/**
	 * Notifies the listeners that new information has been decoded and is available.
	 */
	public void notiftyImageChangeListeners(){
		// Called once per framebuffer update, after all its rectangles are decoded, not once per
		// rectangle.
		for (ImageChangeListener listener : listeners) {
			listener.imageChanged();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run(){
		// die is only checked between messages, so a thread blocked reading keeps waiting until
		// the socket is closed or data arrives.
		while(!die){
			try {
				int messageID = in.readUnsignedByte();
				if(VNC.VNC_DEBUG_SERVER_MESSAGES) System.out.println("[ServerMessageHandler] Got message type: "+messageID);
				switch(messageID){
				case 0: {
					// Framebuffer update: one padding byte, then a 16-bit rectangle count.
					in.read(); //padding
					// The count is read through readShort and masked to its unsigned 16-bit
					// value, so a count above 32767 is read in full.
					int numRectangles = StreamUtils.readShort(in) & 0xFFFF;
					if(VNC.VNC_DEBUG_SERVER_MESSAGES) System.out.println("[ServerMessageHandler] Got "+numRectangles+" rectangles");
					for(int i=0;i<numRectangles;i++){
						int xpos = in.readUnsignedShort();
						int ypos = in.readUnsignedShort();
						int width = in.readUnsignedShort();
						int height = in.readUnsignedShort();
						// Encoding is a signed 32-bit id; the branches below cover 0, 1, 2, 4, 6
						// and 16.
						int encoding = StreamUtils.readInt(in);
						
						if(VNC.VNC_DEBUG_SERVER_MESSAGES){
							System.out.println("[ServerMessageHandler] Got rectangle "+i+"/"+numRectangles);
							System.out.println("\txpos="+xpos);
							System.out.println("\typos="+ypos);
							System.out.println("\twidth="+width);
							System.out.println("\theight="+height);
							System.out.println("\tencoding="+encoding);
						}
						
						if(encoding == 0){
							RawDecoder.doRawDecoding(in, xpos, ypos, width, height, image, format);
						}else if(encoding == 1){
							CopyRectDecoder.doDecoding(in, xpos, ypos, width, height, image, format);
						}else if(encoding == 2){
							RREDecoder.doDecoding(in, xpos, ypos, width, height, image, format);
						}else if(encoding == 4){
							CoRREDecoder.doDecoding(in, xpos, ypos, width, height, image, format);
						}else if(encoding == 16){
							zrleDecoder.doDecoding(in, xpos, ypos, width, height, image, format);
						}else if(encoding == 6){
							zlibDecoder.doDecoding(in, xpos, ypos, width, height, image, format);
						}else{
							// An unknown encoding leaves the stream out of step because its
							// payload length is unknown, so the thread stops instead of skipping
							// the rectangle.
							new Exception("Unrecognised encoding: "+encoding).printStackTrace();
							return;
						}
					}
					notiftyImageChangeListeners();
					break;
				}
					
				case 1: {
					in.read(); //padding
					StreamUtils.readShort(in); //first colour index
					// Each colour map entry is three 16-bit values, 6 bytes; all are consumed so
					// the next message starts aligned.
					int noOfColours = StreamUtils.readShort(in) & 0xFFFF;
					// colour map entries are read and discarded
					for(int i=0;i<noOfColours;i++){
						StreamUtils.readShort(in);
						StreamUtils.readShort(in);
						StreamUtils.readShort(in);
					}
					break;
				}
					
				// Bell message has no payload beyond its type byte.
				case 2: {
					//ignore
					break;
				}
				// Server cut text: three padding bytes, a 32-bit length, then that many text
				// bytes, all skipped.
				case 3: {
					//ignore
					in.read();
					in.read();
					in.read();
					int len = StreamUtils.readInt(in);
					discardBytes(len);
					break;
				}
					
				case 0x96: {
					//server disableContinuousUpdates
					if(VNC.VNC_DEBUG_SERVER_MESSAGES) System.out.println("[ServerMessageHandler] Server has disabled continuous updates.");
					break;
				}
					
				default: {
					// Unknown types have no known length, so reading continues at the next byte
					// and may misread the stream.
					System.out.println("Unrecognised message type: "+messageID);
					break;
				}
					
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		
	}
	
	/**
	 * Reads and discards a server-declared number of bytes.
	 */
	private void discardBytes(int length) throws IOException {
		if(length < 0){
			throw new IOException("Invalid length: "+length);
		}
		// The buffer is capped at 8192 bytes so a large declared length does not allocate a large
		// array up front; zero length allocates nothing and reads nothing.
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while(remaining > 0){
			// read may return fewer bytes than asked for, so the loop counts what was actually
			// consumed.
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if(n < 0){
				throw new EOFException();
			}
			remaining -= n;
		}
	}
	
	/**
	 * Set the die boolean true to kill the loop.
	 */
	public void die(){
		die = true;
	}
}
