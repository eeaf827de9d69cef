/*
 * Collects per-session link counters and RTT bucket counts, renders a short text summary, and
 * packs every field into one binary record.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.RTTBuckets;

import java.io.ByteArrayOutputStream;

import utils.stream.StreamUtils;

public class NodeLinkStats {
	public long sessionStarted;    // When stats were first started
	public long diedTimes;         // How many times the NodeLink failed and was recreated
	public int  type = -1;

	public long currentTime = -1;
	public long sent = 0;
	public long received = 0;
	public double maxReadRateKB;
	
	public RTTBuckets buckets = new RTTBuckets();

  public void rttMeasured(long rtt) {
    buckets.measured(rtt);
  }
  
	public String toString() {
		return "NL Stats:"+"\n"+
		"- type: "+type+"\n"+
		"- started: "+sessionStarted+"\n"+
		"- duration: "+(currentTime-sessionStarted)+"\n"+
		"- sent: "+sent+"\n"+
		"- received: "+received;
	}
	
	/**
	 * Field order fixes the byte layout: three header values, three counters, a length-prefixed
	 * list of bucket values each cast to int, then the max read rate.
	 */
	public byte[] toBytes() {
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  try {
		  StreamUtils.writeLong(out,sessionStarted); //8
		  StreamUtils.writeLong(out,diedTimes); //8
		  StreamUtils.writeInt(out,type); //4
		  
		  StreamUtils.writeLong(out,currentTime); //8
		  StreamUtils.writeLong(out,sent); //8
		  StreamUtils.writeLong(out,received); //8
		  
		  StreamUtils.writeInt(out,buckets.vals.length);
		  for(int i=0;i<buckets.vals.length;i++) {
			  StreamUtils.writeInt(out,(int)buckets.vals[i]);
		  }
		  
		  StreamUtils.writeDouble(out,maxReadRateKB); //8
	  } catch(Exception x) {
	    // Any write failure yields null rather than a partial array, so callers must handle null.
	    return null;
	  }
	  return out.toByteArray();
	}
}
