package com.syrorio.shelp.mdupload.fs.journal;

import java.util.Comparator;

/**
 * Orders events by comparing their toString text, so "E10" sorts before "E9".
 */
public class FSEventComparator implements Comparator<FSEvent>{
	public int compare(FSEvent arg0, FSEvent arg1) {
		return arg0.toString().compareTo(arg1.toString());
	}
}
