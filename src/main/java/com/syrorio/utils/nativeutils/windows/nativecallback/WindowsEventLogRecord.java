/*
 * Holds one Windows event log entry and derives readable views of it: the bit fields packed into
 * eventID, a name for eventType, a domain-qualified user name, and a message that falls back to
 * the insertion strings. toString combines these into a multi-line summary.
 */
package com.syrorio.utils.nativeutils.windows.nativecallback;

public class WindowsEventLogRecord {
    /**
     Read flags
     */
    public static final int EVENTLOG_SEEK_READ = 0x0002;
    public static final int EVENTLOG_SEQUENTIAL_READ = 0x0001;
    public static final int EVENTLOG_FORWARDS_READ = 0x0004;
    public static final int EVENTLOG_BACKWARDS_READ = 0x0008;

    /**
     * These are the eventType values recognised by getEventTypeName; each is a distinct single
     * bit.
     */
    public static final int EVENTLOG_ERROR_TYPE = 0x0001;
    public static final int EVENTLOG_AUDIT_FAILURE =0x0010;
    public static final int EVENTLOG_AUDIT_SUCCESS = 0x0008;
    public static final int EVENTLOG_INFORMATION_TYPE = 0x0004;
    public static final int EVENTLOG_WARNING_TYPE = 0x0002;


    public static final int CUSTOMER_BIT_SYSTEM = 0;
    public static final int CUSTOMER_BIT_CUSTOMER = 1;

    /**
     * Values 0 to 3 of getEventIDSeverity, the only ones its two-bit mask allows.
     */
    public static final int EVENT_ID_SEVERITY_SUCCESS = 0;
    public static final int EVENT_ID_SEVERITY_INFORMATION = 1;
    public static final int EVENT_ID_SEVERITY_WARNING = 2;
    public static final int EVENT_ID_SEVERITY_ERROR = 3;

    /**
     * The fields are package-private with no setters in this class; only the getters at the end
     * and the derived methods expose them.
     */
    long recordNumber;

    long timeGenerated;
    long timeWritten;

    /**
     * <p>0-15 : Code</p>
     * <p>16-27 : Facility Code</p>
     * <p>29 : Customer bit</p>
     * <p>30-31: Severity</p>
     */
    long eventID;

    int eventType;
    int numStrings;
    int eventCategory;

    String[] strings;

    String message;
    String userName;
    String domainName;
    String computerName;
    String source;


    public WindowsEventLogRecord() {

    }

    /**
     * For eventID 0xC0010005 the four getters give code 5, facility 1, customer bit 0 and severity
     * 3. Each one shifts the long right and masks it, so no sign extension reaches the result.
     */
    public int getEventIDStatusCode() {
        return (int)(eventID & 0xFFFF);
    }

    public int getEventIDFacilityCode() {
        return (int)(eventID >> 16 & 0xFFF);
    }

    public int getEventIDCustomerBitString() {
        return (int)(eventID >> 29 & 0x1);
    }

    public int getEventIDSeverity() {
        return (int)(eventID >> 30 & 0x3);
    }

    /**
     * Matches eventType exactly, so a combined value such as 0x0003 is not named and falls back to
     * its decimal text.
     */
    public String getEventTypeName() {
        switch (eventType){
            case EVENTLOG_ERROR_TYPE: return "Error";
            case EVENTLOG_WARNING_TYPE: return "Warning";
            case EVENTLOG_INFORMATION_TYPE: return "Information";
            case EVENTLOG_AUDIT_SUCCESS: return "Audit Success";
            case EVENTLOG_AUDIT_FAILURE: return "Audit Failure";
            default: return Integer.toString(eventType);
        }
    }

    /**
     * Gives userName alone when domainName is null or empty; otherwise it joins domainName and
     * userName with a backslash.
     */
    public String getQualifiedUsername() {
        if(domainName == null || domainName.length() == 0) return userName;
        return domainName+"\\"+userName;
    }

    /**
     * A non-empty message wins. Otherwise the strings are joined with newlines, a single string is
     * returned as is, and a null array gives an empty string.
     */
    public String getMessage() {
        if(message != null && message.length() > 0) return message;

        if(strings != null) {
            if(strings.length == 1) return strings[0];
            StringBuilder buffer = new StringBuilder();
            for(int i=0; i< strings.length; i++) {
                if(i > 0) buffer.append("\n");
                buffer.append(strings[i]);
            }
            return buffer.toString();
        }
        return "";
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("Windows Event #").append(recordNumber).append(" User:").append(getQualifiedUsername()).append(" Generated:").append(timeGenerated).append(" Written:").append(timeWritten).append("\n");
        buffer.append("\tComputer: ").append(computerName).append(" Source: ").append(source).append("\n");
        buffer.append("\tEventID:").append(eventID).append(" (EventType:").append(getEventTypeName()).append(", EventCategory:").append(eventCategory).append(")").append("\n");
        buffer.append("\tEventIDCode:").append(getEventIDStatusCode()).append(" EventIDFacility:").append(getEventIDFacilityCode()).append(" CustomerBit:").append(getEventIDCustomerBitString()).append(" Severity:").append(getEventIDSeverity());

        String message = getMessage();
        if(message != null) buffer.append("\n\tMessageJW: ").append(message);

        return buffer.toString();
    }

    public String getComputerName() {
        return computerName;
    }

    public String getSource() {
        return source;
    }

    public int getEventType() {
        return eventType;
    }
}
