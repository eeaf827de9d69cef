package utils.swing.images;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageHelper extends valriza.swing.images.ImageHelper
{
	/** left-justifiedificationanator definition for drawShadowString. 
	 * @see #drawShadowString 
	 * @see #CENTER
	 * @see #RIGHT
	 * */
	public static float LEFT=0;	/** centred-justifiedificationanator definition for drawShadowString. 
	 * @see #drawShadowString 
	 * @see #LEFT
	 * @see #RIGHT
	 * */
	public static float CENTER=0.5f;	/** right-justifiedificationanator definition for drawShadowString. 
	 * @see #drawShadowString 
	 * @see #CENTER
	 * @see #LEFT
	 * */
	public static float RIGHT=1;
	
	
	
	
	/** Given the bytes of an image, creat a jpg byte array for a new smaller version that will not exceed the width or hight or original aspect ratio.
	 * 
	 * @param sourceImage The bytes of the original
	 * @param width Max width of resulting image
	 * @param height Max height of resulting image
	 * @param highQuality Whether to scale in high quality
	 * @return the bytes of the scaled jpg image
	 * @throws IOException if the image can't be read or written
	 */
	public static byte[] scaleDownToFitInside(byte[] sourceImage,int width,int height,boolean highQuality) throws IOException
	{
		// ImageIO.read returns null for bytes it cannot decode, and that null is passed straight
		// on to the scaling method.
		BufferedImage image=ImageIO.read(new ByteArrayInputStream(sourceImage));
		BufferedImage result=scaleDownToFitInside(image,width,height,highQuality);
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		// JPEG holds no alpha, so ImageIO may write nothing for an image with transparency and
		// return an empty array.
		ImageIO.write(result, "jpg", bout);
		return bout.toByteArray();
	}
	
	
	
	public static void applyRGBFilter(BufferedImage img,Rectangle bounds,RGBImageFilter filter)
	{
		// The subimage shares pixels with img, and bounds must lie inside img or getSubimage
		// throws.
		BufferedImage bimg = img.getSubimage(bounds.x, bounds.y, bounds.width, bounds.height);
		Image grayImage=Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(bimg.getSource(), filter));
		// The filtered copy is drawn back over the same region; an image that has not finished
		// loading may draw nothing.
		Graphics g=img.getGraphics();
		g.drawImage(grayImage, bounds.x, bounds.y, null);
		g.dispose();
	}
	
	public static byte[] imageToBytes(Image image,String format) throws IOException
	{
		// getWidth(null) gives -1 for an image that has not finished loading, and then the
		// BufferedImage constructor throws.
		BufferedImage newImage = new BufferedImage(image.getWidth(null), image.getHeight(null),  BufferedImage.TYPE_INT_ARGB);
	    Graphics g = newImage.createGraphics();
	    try {
	        g.drawImage(image, 0, 0, null);
	    }
	    finally {
	        // Disposed in finally so the graphics context is released even if drawing throws.
	        g.dispose();
	    }
	    
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    // The format name must match a writer ImageIO knows; otherwise write returns false and the
	    // array is empty.
	    ImageIO.write(newImage, format, bout);
	    return bout.toByteArray();
		
	}
	
	
}
