/*
 * Grab specification with server-side extras: the last mouse position, the creation time and a
 * lazily built ByteModder. snapGrabRect widens the rectangle onto the chunk lattice and then
 * clamps it to the screen.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.screenserver.GrabSpec;
import com.syrorio.shelp.util.colormodder.ByteModder;

import java.awt.Dimension;
import java.awt.Point;

public class ServerGrabSpec extends GrabSpec
{

	public transient Point lastKnownMousePos;
	
	public ServerGrabSpec(
			int x, int y, int w, int h, int enc, int filt, int compression, int coldepth, long suggestedDelay,
			Point lastKnownMousePos
	)
	{
		
		super(x, y, w, h, enc, filt, compression, coldepth, suggestedDelay);
		this.lastKnownMousePos = lastKnownMousePos;
		
		t_created = System.currentTimeMillis();
		
	}

	
	public transient long t_created;
	

	
	/**
	 * The no-arg form leaves t_created at 0 and the mouse position null.
	 */
	public ServerGrabSpec() 
	{
		
	}
	
	@Override
	public void copyFrom(GrabSpec spec) 
	{
		super.copyFrom(spec);

		// The extras are copied only from another ServerGrabSpec; from a plain GrabSpec they keep
		// their old values. The ByteModder is shared, not rebuilt.
		if(spec instanceof ServerGrabSpec)
		{
			ServerGrabSpec s = (ServerGrabSpec)spec;
			lastKnownMousePos = s.lastKnownMousePos;
			byteModder = s.byteModder;
			
			t_created = s.t_created;
		}
	
	}
	
	private transient ByteModder byteModder;
	/**
	 * Built from coldepth on first use and reused after that, so a later coldepth change does not
	 * reach an existing instance.
	 */
	public ByteModder getByteModder() 
	{
		if(byteModder == null)
		{
			byteModder = new ByteModder(coldepth);
		}
		
		return byteModder;
		
	}

	
	/* enclosed grab area must match chunk size lattice */
	public void snapGrabRect(
			Dimension screen_size)
    {

    	// Example with chunkSize 64, x 70 and w 100: x drops to 64 and w grows to 106, then rounds
    	// up to 128, covering 64–192, which contains the old 70–170. Clamping then keeps x within
    	// the screen width and w within what remains.
    	final int chunkSize = getChunkSize();

		int diff = x % chunkSize;
						
		if(diff != 0)
		{
			
			x -= diff;
			w += diff;
			
		}
		
		diff = y % chunkSize;
										
		if(diff != 0)
		{
			
			y -= diff;
			h += diff;
							
		}				
										
			
		diff = w % chunkSize;
		
		if(diff != 0)
		{
			w += (chunkSize-diff);
		}
		
		diff = h % chunkSize;
		
		if(diff != 0)
		{
			h += (chunkSize-diff);
		}
		
		
        //bounds checking
        x = Math.max(0, x);
        x = Math.min(screen_size.width, x);
        y = Math.max(0, y);
        y = Math.min(screen_size.height, y);
         
        w = Math.max(1, w);
        w = Math.min(screen_size.width-x, w);
        h = Math.max(1, h);
        h = Math.min(screen_size.height-y, h);
        
    }	

	
}
