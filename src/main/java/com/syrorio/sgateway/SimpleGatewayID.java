/*
 * Reads a numeric gateway ID from an encrypted file. loadOnlyID prepares the file for reading,
 * wraps it in a Rijndael decryption stream, skips a leading int and returns the long after it; the
 * stringID field only feeds toString.
 */
package com.syrorio.sgateway;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import valriza.encryption.aes.RijndaelDecryptionStream;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.stream.StreamUtils;

public class SimpleGatewayID {
    String stringID;

    @Override
    public String toString(){
        return stringID;
    }

    
    public static long loadOnlyID(File sgid) throws IOException{
        String KEY = "SGID_KEY_PLACEHOLDER";
        if ( sgid.exists()){
            FileInputStream fin = null;
            AtomicFileOutputStream.prepareForReading(sgid);
            fin = new FileInputStream(sgid);
            RijndaelDecryptionStream bfin = new RijndaelDecryptionStream(new BufferedInputStream(fin), KEY);
            try{
                // The leading int is read and dropped so that the next read lines up on the stored
                // ID.
                StreamUtils.readInt(bfin);
                return StreamUtils.readLong(bfin);
            }finally{
                // Only the raw file stream is closed, which releases the file handle under the
                // decryption stream.
                FileUtil.robustClose(fin);
            }
        }else{
            // A missing file is an error here, not a default ID.
            throw new IOException("Unable to load SGID from "+sgid);
        }
    }
    
    
    private static final Object static_LOCK = new Object();
}
