package com.syrorio.sdesktop.util.ui;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

import utils.ostools.osx.OSMac;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.images.ImageHelper;

/**
 * A static class has a map from the ID of a technician to his or her avatar.
 */
public class AvatarMap {
  
  /**
   * mapping from tech ID to avatar, if it exists
   */
  private static final HashMap<Integer, BufferedImage> techIDToImageMap = new HashMap<Integer, BufferedImage>();
  
  /**
   * Width of one avatar circle
   */
  public static final int AVATAR_WIDTH = SimpleHelpLookAndFeel.scale(48);
  
  /**
   * Height of one avatar circle
   */
  public static final int AVATAR_HEIGHT = SimpleHelpLookAndFeel.scale(48);
  
  
  /**
   * @param technicianID
   * @return an image of the avatar of the technician whose ID is technicianID; null if
   * an image corresponding to the ID does not exist
   */
  public static BufferedImage getAvatarFor(int technicianID) {
    // The map is shared by every caller, so reads and writes lock on it; a HashMap gives no
    // guarantee under concurrent access.
    synchronized(techIDToImageMap) {
      return techIDToImageMap.get(technicianID);
    }
  }
  
  /**
   * Sets the technician ID technicianID to use avatar image avatar
   * @param avatar New image to use
   * @return Old image stored for technicianID or null if none
   */
  public static BufferedImage setAvatar(int technicianID, BufferedImage avatar) {
    System.out.println("[AvatarMap] Registering " + technicianID + " avatar:" + (avatar != null));
    synchronized(techIDToImageMap) {
      // Storing null keeps the key but makes getAvatarFor return null, the same as an ID that was
      // never registered.
      return techIDToImageMap.put(technicianID, avatar);
    }
  }

  /**
   * Like getAvatarFor, but returns an ImageIcon instead of a BufferedImage
   * 
   * @param technicianID
   * @return an icon of the avatar, or null if none is stored
   */
  public static ImageIcon getAvatarIconFor(int technicianID) {
    BufferedImage image = getAvatarFor(technicianID);
    if(image!=null) {
      return new ImageIcon(image);
    } else {
      return null;
    }
  }

  /**
   * Given an input image, this function returns an image that fits in an avatar
   * space.  Images larger than the avatar bounds (doubled on retina systems) are
   * scaled down to fit inside them; smaller images are returned unchanged.
   * 
   * @param image Input image to scale
   * @return image scaled properly
   */
  public static BufferedImage createScaledAvatar(BufferedImage image) {
    int factor = 1;
    // Retina displays draw at twice the pixel density, so the bound doubles to keep the avatar
    // sharp there.
    if ( OSMac.isOSXRetina() ) factor = 2;
    
    int iw = image.getWidth(null);
    int ih = image.getHeight(null);

    // Two pixels come off each side of the bound; at a scale of 1, 48 gives a bound of 46, or 92
    // on retina.
    int widthBound = factor * (AVATAR_WIDTH-2);
    int heightBound = factor * (AVATAR_HEIGHT-2);
    widthBound = Math.max(0, widthBound);
    heightBound = Math.max(0, heightBound);
    
    // A scaled avatar size of 2 or less leaves no room to scale into, so the input is returned as
    // is.
    if ( widthBound == 0 || heightBound == 0) return image;
    // Images already inside the bound are never enlarged.
    if ( widthBound >= iw && heightBound >= ih) return image;
    
    image = ImageHelper.scaleDownToFitInside(image, widthBound, heightBound, true);
    
    return image;
  }
  
}
