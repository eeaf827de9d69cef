/*
 * Performs one encrypted request and response exchange of a Message over HTTP. The message is
 * serialised, encrypted under a fresh 32-character salt, Base64-encoded and sent with the salt as
 * URL query parameters. The UTF-8 reply is scanned for "salt:" and "data:" lines, and the data is
 * decoded, decrypted with the reply's salt and deserialised into the returned message.
 */
package utils.site.transact;

import bcutil.BCUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import valriza.message.Message;
import valriza.message.MessageUtils;
import valriza.string.encoding.Base64;

import utils.networking.URLUtil;
import utils.stream.StreamUtils;

public class SiteTransact {
    
    public static boolean SILENT=false;

    public static Message doTransaction(String pageurl,Message m)throws IOException{
        byte[] dat=valriza.message.MessageUtils.messageToBytes(m);
    
        // A new salt per request, sent next to the data so the receiving side can decrypt it.
        String salt=BCUtil.generateBase64Salt(32);
            
        dat=BCUtil.encryptWithSecret(dat,salt,"SHARED_SECRET_PLACEHOLDER",1);
    
        String datstr=valriza.string.encoding.Base64.INSTANCE.byteArrayToBase64(dat);
    
        // Both values are URL-encoded because Base64 text can contain characters such as + / =
        // that have meaning in a query string.
        URL url=new URL(pageurl+"?salt="+URLEncoder.encode(salt)+"&data="+URLEncoder.encode(datstr));

        String ret=StreamUtils.readAllAsStringUTF8(URLUtil.openStream(url));

        String[] strings=ret.split("\n");

        String responseSalt=null;
        String datastr=null;
        
        if(!SILENT)System.out.println("Response: "+ret);
        // The response carries its own salt and the encrypted payload on "salt:" and "data:" lines
        for(String s : strings){
            // A later line with the same prefix overwrites an earlier one.
            s=s.trim();
            if(s.startsWith("salt:"))
                responseSalt=s.substring(5).trim();
            else if(s.startsWith("data:"))
                datastr=s.substring(5).trim();
        }
        
        // Only a missing data line is rejected here; a missing salt line leaves responseSalt null
        // for the decrypt call.
        if(datastr==null)throw new IOException("Transaction failed: "+ret);
        
        byte[] data=valriza.string.encoding.Base64.INSTANCE.base64ToByteArray(datastr);
        data=BCUtil.decryptWithSecret(data,responseSalt,"SHARED_SECRET_PLACEHOLDER",1);
        
        Message mret=valriza.message.MessageUtils.bytesToMessage(data);
        
        return(mret);
    }
    
    
}
