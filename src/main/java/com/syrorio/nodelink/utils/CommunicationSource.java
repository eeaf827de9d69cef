package com.syrorio.nodelink.utils;

import java.net.Socket;

public class CommunicationSource {
	String generalSource = null;
	String uniqueID = null;
	String ip = "unknown";
	
	final String id;
	final String cleanId;
	
	CommunicationSource updatedSource;
	
	public CommunicationSource(String generalSource, String uniqueID, String ip) {
		this.generalSource = generalSource;
		this.uniqueID = uniqueID;
		this.ip = ip;
		
		id = generalSource + "/" + ip + "/" + uniqueID; // include the IP in the id as well
		
		cleanId = clean(id);
		
	}
	
	
	/** records the source that replaced this one; this source's own ids stay unchanged */
	public void setUpdatedSource(CommunicationSource updated) {
		this.updatedSource = updated;
	}

	
	public static void setCommSourceFor(Socket sock, CommunicationSource source) {
		if (sock == null) return;
		
		try {
			if (sock instanceof WorkingNioSocket) {
				WorkingNioSocket wsock = (WorkingNioSocket) sock;
				
				CommunicationSource oldsource = wsock.commsource;
				// The first source stays attached to the socket; later ones are only recorded as
				// updates and reported to BandwidthBreakdown.
				if (oldsource == null) {
					wsock.commsource = source;
				}else {
					oldsource.setUpdatedSource(source);
					BandwidthBreakdown.commSourceChanged(oldsource, source);
				}
				
			}else if (sock instanceof WorkingNioSslSocket) {
				// this is verbose protection for the sock
				setCommSourceFor(((VerboseSocket)sock).s, source);
				
			}else {
				if (BandwidthBreakdown.BANDWIDTH_BREAKDOWN_VERBOSE) System.out.println("[BandwidthBreakdown] socket is not a WorkingNio*Socket");
				if (BandwidthBreakdown.BANDWIDTH_BREAKDOWN_VERBOSE) new Exception("BandwidthBreakdown socket is no a WorkingNio*Socket - " + sock).printStackTrace();
			}
		}catch(Throwable t) {
			System.out.println("[BandwidthBreakdown] error setting communication source for socket - " + t);
			t.printStackTrace();
		}
	}
	
	
	public String getIdString() {
		return id;
	}
	
	
	public String getSafeID() {
		return cleanId;
	}
	
	public static String clean(String s) {
		
		char[] cs = s.toCharArray();
		
		for (int i = 0; i < cs.length; i++) {
			// '.', '>' and '-' all become '-'; spaces, letters and digits are kept; everything
			// else becomes '_'.
			if (cs[i] == '.' || cs[i] == '>' || cs[i] == '-') cs[i] = '-'; // keep the dashes and any other dash symbol
			else
			if (cs[i] == ' ') cs[i] = ' '; // keep spaces as they are
			else
			if (!Character.isLetterOrDigit(cs[i])) cs[i] = '_'; // replace all else with '_'
		}
		
		return new String(cs);
	}
}
