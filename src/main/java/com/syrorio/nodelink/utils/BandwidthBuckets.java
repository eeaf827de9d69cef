/*
 * Formats each tracker band as a short fixed-width cell, overriding the per-band formatting of
 * TrackerIgnoringFirstMS.
 */
package com.syrorio.nodelink.utils;

/** generating a string useful to see where the bandwidth is being used*/
public class BandwidthBuckets extends TrackerIgnoringFirstMS {
	
	public BandwidthBuckets() {
		super("", 30, 1500, 1.35, "KBs ");
	}
	
	
	@Override
	protected void processBand(int idx, int kb, StringBuilder sb) {
		kb = (int) (kb/1024.0);
		if (idx == vals.length-1) {
			sb.append(">>>");
			
		}else if (kb < 10) {
			sb.append(df.format(kb)).append("|");
			
		}else if (kb > 99999) {
			String s = (int)(kb/1000.0) + "|";
			
			sb.append(s);
			
		}else if (kb > 999) {
			if (kb < 9999) {
				StringBuilder s = new StringBuilder((df.format(kb/1000.0) + "|"));
				while(s.length() < 4) s.insert(0, " ");
				
				sb.append(s);
			}else {
				StringBuilder s = new StringBuilder((int)(kb/1000.0) + "M|");
				while(s.length() < 4) s.insert(0, " ");
				
				sb.append(s);
			}
			
		}else {
			StringBuilder s = new StringBuilder("" + kb);
			if (s.length() < 3) s.append("K");
			while(s.length() < 3) s.insert(0, " ");
			
			sb.append(s).append("|");
		}
	}
	
}
