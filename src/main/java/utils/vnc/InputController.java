package utils.vnc;

import java.io.IOException;
import java.io.OutputStream;

import utils.stream.StreamUtils;
import utils.vnc.utils.KeySymMapper;

public class InputController {
	
	private OutputStream out;
	/**
	 * Constructor for input controller.
	 * 
	 * @param out
	 */
	public InputController(OutputStream out){
		this.out = out;
	}
	
	/**
	 * Tell the server where the mouse is pointing.
	 * 
	 * @param x
	 * @param y
	 * @param buttonMask
	 * @throws IOException
	 */
	public void setMousePointerState(int x, int y, int buttonMask) throws IOException {
		// Pointer event is 6 bytes: type 5, button mask, then x and y as 16-bit values;
		// coordinates above 65535 are truncated by the short cast.
		out.write(5);
		out.write(buttonMask);
		StreamUtils.writeShort(out,(short)x);
		StreamUtils.writeShort(out, (short)y);
		out.flush();
	}
	
	/**
	 * Send a keypress to the server.
	 * 
	 * @param isKeyPressed
	 * @param keycode
	 * @throws IOException
	 */
	public void sendKeyEvent(boolean isKeyPressed,int keycode) throws IOException {
		// Key event is 8 bytes: type 4, down flag, two padding bytes, then the 32-bit keysym.
		out.write(4);
		if(isKeyPressed){
			out.write(1);
		}else{
			out.write(0);
		}
		out.write(0); //padding
		out.write(0); //padding
		// The keycode is translated to a keysym here, so callers pass local key codes rather than
		// keysyms.
		int key = KeySymMapper.getKeySymForCode(keycode);
		StreamUtils.writeInt(out, key);
		out.flush();
	}
}
