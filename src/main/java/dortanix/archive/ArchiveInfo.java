/*
 * Shared constants: three distinct int type codes, a string prefix, and one string block name.
 */
package dortanix.archive;

/**
 * Constants for Archive Contents. 
 */
public interface ArchiveInfo {   

    public static final int TYPE_FILE = 0;
    
    public static final int TYPE_FOLDER = 1;
    
    public static final int TYPE_FILE_P200 = 2;
    
    public final static String ASB_PREFIX = "jwArcSpBlock_";
    
    public static final String ASB_DIGSIG1 = "DigitalSignature1";
}
