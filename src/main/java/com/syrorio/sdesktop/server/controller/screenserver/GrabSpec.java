/*
 * Describes a screen grab: the rectangle plus encoding, filter, compression, colour depth and
 * delay values. loadFromMessage fills it either from three packed ints or from a list of separate
 * ints, chosen by a global debugging flag. The other methods derive chunk size, colour and
 * bandwidth behaviour from fil and enc.
 */
package com.syrorio.sdesktop.server.controller.screenserver;

import com.syrorio.CentralDebugging;

import java.awt.Rectangle;

import valriza.message.Message;

public class GrabSpec {

	public int x;
	public int y;
	public int w;
	public int h;
	public int enc;
	public int fil;
	public int comp;
	public int coldepth;
	public long suggested_delay;
	
	public GrabSpec() {}
	
	public GrabSpec(int x, int y, int w, int h, int enc, int fil, int comp, int coldepth, long suggestedDelay) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.enc = enc;
		this.fil = fil;
		this.comp = comp;
		this.coldepth = coldepth;
		this.suggested_delay = suggestedDelay;
	}
	
	public void loadFromMessage(Message m) {
		if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
			// fields are packed into three ints
			int tmp;

			// The upper 16 bits give x and the lower 16 give y, each unsigned. For example,
			// 0x00640032 gives x=100 and y=50; the next int splits the same way into w and h.
			tmp = (Integer) m.get(0);
			x = (0xffff & ((tmp>>>16)));
			y = (0xffff & (tmp));

			tmp = (Integer) m.get(1);

			w = (0xffff & ((tmp>>>16)));
			h = (0xffff & (tmp));

			tmp = (Integer) m.get(2);

			// After masking and shifting, fil ranges over 50..53, comp over 100..107, coldepth
			// over 0..255 and delay over 0..16383. The six widths add up to exactly 32 bits.
			enc  = tmp>>>29; 										// 3 bits
			fil  = 50+((tmp & 0x1fffffff)>>>27); 					// 2 bits
			comp = 100+((tmp & 0x7ffffff)>>>24); 					// 3 bits
			int scal = 150+((tmp & 0xffffff)>>>22);                 // 2 bits
			coldepth = (tmp & 0x3fffff)>>>14;						// 8 bits
			suggested_delay = (tmp & 0x3fff); 						// 14 bits
		} else {
			x   = (Integer) m.get(0);
			y   = (Integer) m.get(1);
			w = (Integer) m.get(2);
			h  = (Integer) m.get(3);
			enc = (Integer) m.get(4);
			fil = (Integer) m.get(5);
			comp = (Integer) m.get(6);

			int scale = (Integer) m.get(7); // skip scaling

			// When a shorter message has no index 8, coldepth defaults to 256. Without index 9,
			// suggested_delay keeps whatever value it already had.
			coldepth = 256;
			if (m.length()>8) {
				coldepth = (Integer) m.get(8);
			}

			if (m.length()>9) {
				// Accepts any Number here, truncating it to int.
				suggested_delay = ((Number) m.get(9)).intValue();
			}
		}
	}
	
	public boolean minimiseBandwidth() {
		return fil == 52;
	}

	public boolean isBlackIsEmpty() {
		return fil == 52;
	}

	public boolean isColour() {
		return enc != 5;
	}
	
	public void copyFrom(GrabSpec spec) {
		
		x = spec.x;
		y = spec.y;
		w = spec.w;
		h = spec.h;
		enc = spec.enc;
		fil = spec.fil;
		comp = spec.comp;
		coldepth = spec.coldepth;
		suggested_delay = spec.suggested_delay;
		
	}
	
	public Rectangle getGrabArea() {
		return new Rectangle(x, y, w, h);
	}
	
	public String toString() {
StringBuilder sb = new StringBuilder();
		
		sb.append(x);
		sb.append(",");
		sb.append(y);
		sb.append(" -> ");
		sb.append(x + w);
		sb.append(",");
		sb.append(y + h);
		
		sb.append(" w:");
		sb.append(w);
		sb.append(" h:");
		sb.append(h);
		
		sb.append(" [ enc:");
		sb.append(enc);
		sb.append(" fil:");
		sb.append(fil);
		sb.append(" comp:");
		sb.append(comp);
		sb.append(" coldepth:");
		sb.append(coldepth);
		sb.append(" delay:");
		sb.append(suggested_delay);
		sb.append("]");
		
		return sb.toString();
	}
	
	public int getChunkSize() {
		// The debug flags are checked first, and the large one wins if both are set. Otherwise fil
		// 52 gives 32, fil 53 gives 128, and anything else gives 64.
		if (CentralDebugging.SCR_FORCE_LARGE_CHUNKS) return 256;
		if (CentralDebugging.SCR_FORCE_VLARGE_CHUNKS) return 512;
		if (fil == 52) return 32;
		if (fil == 53) return 128;
		return 64;
	}
	
}
