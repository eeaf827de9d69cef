/*
 * Describes one file or directory attached to a toolbox item and builds the server URLs for
 * fetching it. toMessage and fromMessage use the same field order: id, filename, size, source
 * path, then directory flag.
 */
package com.syrorio.shelp.common.toolbox;

import com.syrorio.ServerManagement;
import com.jw.SHJWUtil;

import valriza.message.Message;

public class ToolBoxResource
{
	private String id;
	private String originalFilename;
	private long size;
	private boolean isDirectory = false;
	private String sourceFilePath = null;

	/**
	 * Protected, so outside the package and subclasses, instances come from fromMessage.
	 */
	protected ToolBoxResource()
	{
	}

	public long getSize()
	{
		return size;
	}
	
	public Message toMessage()
	{
		Message m = new Message();

		m.append( id );
		m.append( originalFilename );
		m.append( size );
		m.append( sourceFilePath );
		m.append( isDirectory );
		
		return m;
	}

	public static ToolBoxResource fromMessage( Message m )
	{
		ToolBoxResource resource = new ToolBoxResource();

		resource.id = m.getNextString();
		resource.originalFilename = m.getNextString();
		
		if( ServerManagement.isServerJVM() )
		{
		}
		
		resource.size = m.getNextLong();
		resource.sourceFilePath = m.getNextString();
		resource.isDirectory = m.getNextBoolean();
			
		return resource;
	}

	public String getFilename()
	{
		return originalFilename;
	}

	public String getID()
	{
		return id;
	}

	public String getResourceURL( String serverHostname, int serverPort, String itemID )
	{
		// With host "h", port 80, item "i" and id "r", this gives
		// "<protocol>://h:80/toolbox-resource/i/r", with the protocol taken from
		// SHJWUtil.getUpdateURLProtocol.
		return SHJWUtil.getUpdateURLProtocol() + "://" + serverHostname + ":" + serverPort + "/toolbox-resource/" + itemID + "/" + id;
	}

	public String getCatalogueURL( String serverHostname, int serverPort, String itemID )
	{
		// Appends the id again, giving for example ".../toolbox-resource/i/r/r.catalogue".
		return getResourceURL( serverHostname, serverPort, itemID ) + "/" + id + ".catalogue";
	}

	public boolean isDirectory()
	{
		return isDirectory;
	}
}
