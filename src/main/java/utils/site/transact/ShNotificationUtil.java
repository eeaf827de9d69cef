/*
 * Sends a report of two strings to a fixed notification page and checks the reply. reportDefined
 * builds a message of type N_REPORT_DEFINED and passes it to transactCheckOK, which logs request
 * and response unless SILENT is set, and hands the message to SiteTransact.doTransaction for
 * encryption and transport. A reply whose type equals FAIL is turned into an IOException carrying
 * the reply's next string.
 */
package utils.site.transact;

import java.io.IOException;

import valriza.message.Message;

public class ShNotificationUtil {

    /**
     * Setting this also silences SiteTransact on the next transaction; clearing it does not switch
     * SiteTransact back on.
     */
    public static boolean SILENT = false;
    /**
     * Passed to toPretty when a message is logged in full.
     */
    static Class[] REFS = new Class[] {ShNotificationUtil.class};
    
    public static int OK = 0;
    public static int FAIL = 1;

    public static int N_REPORT_TRIAL_INFO = 99000;
    public static int N_REPORT_FAILED_TRIAL_LOGIN_CAPTURE = 99001;
    public static int N_REPORT_DEFINED = 99002;

    static String notificationPageUrl = "https://notifications.example/notify";
    
    String source;
    
    public ShNotificationUtil(String appName){
        source=appName;
    }
    
    /**
     * The sensitive flags choose whether only the message type or the full pretty form is logged
     * for the request and the response; reportDefined marks both sensitive.
     */
    private Message transactCheckOK(Message m,boolean sensitiveIn,boolean sensitiveOut)throws IOException{
        if(sensitiveIn){
            if(!SILENT){
                System.out.println("[ShNotify] Requesting - "+m.getType());
            }
        } else {
            if(!SILENT){
                System.out.println("[ShNotify] Requesting - "+m.toPretty(REFS));
            }
        }
        
        if(SILENT){
            SiteTransact.SILENT=true;
        }
        
        m=SiteTransact.doTransaction(notificationPageUrl,m);
        
        if(sensitiveOut){
            if(!SILENT){
                System.out.println("[ShNotify] Response - "+m.getType());
            }
        } else {
            if(!SILENT){
                System.out.println("[ShNotify] Response - "+m.toPretty(REFS));
            }
        }
        
        // Any other type counts as success and the reply is returned unchanged.
        if(m.getType()==FAIL){
            throw new IOException(m.getNextString());
        }
        
        return(m);
    }

    public void reportDefined(String extra,String data)throws IOException{
        Message m=new Message(N_REPORT_DEFINED);
        m.append(extra);
        m.append(data);
        transactCheckOK(m,true,true);
    }

}
