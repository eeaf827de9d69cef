/*
 * Holds the framebuffer size and pixel layout that the server announces when the session starts.
 * The fields are package-private, and VNC.init fills them in directly from the stream in wire
 * order. The same instance is then passed on to the pixel stream and the decoders, and the getters
 * expose its values to callers.
 */
package utils.vnc;

public class PixelFormat {
	/**
	 * The sizes are kept as signed shorts, so a value above 32767 reads back as negative unless it
	 * is masked with 0xFFFF.
	 */
	short screenWidth, screenHeight;
	byte bitsPerPixel;
	byte depth;
	byte bigEndianFlag;
	byte trueColorFlag;
	short redMax, greenMax, blueMax;
	byte redShift, greenShift, blueShift;
	
	public short getScreenWidth() {
		return screenWidth;
	}

	public short getScreenHeight() {
		return screenHeight;
	}
	
	public byte getBitsPerPixel() {
		return bitsPerPixel;
	}

	public byte getDepth() {
		return depth;
	}

	public byte getTrueColorFlag() {
		return trueColorFlag;
	}

	public short getRedMax() {
		return redMax;
	}

	public short getGreenMax() {
		return greenMax;
	}

	public short getBlueMax() {
		return blueMax;
	}
	
	public String toString(){
		return "[PixelFormat] screenSize = "+screenWidth+","+screenHeight +"\n"
			+ "[PixelFormat] bpp = "+bitsPerPixel+"\n"
			+ "[PixelFormat] depth = "+depth+"\n"
			+ "[PixelFormat] bigEndian = "+bigEndianFlag+"\n"
			+ "[PixelFormat] trueColor = "+trueColorFlag+"\n"
			+ "[PixelFormat] rgbMax = "+redMax+","+greenMax+","+blueMax+"\n"
			+ "[PixelFormat] rgbShift = "+redShift+","+greenShift+","+blueShift;
	}

	/**
	 * Any nonzero flag means big-endian, so both 1 and 255 return true.
	 */
	public boolean isBigEndian() {
		return bigEndianFlag != 0;
	}
}
