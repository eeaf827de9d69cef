package com.syrorio.sdesktop.interfaces;

import com.syrorio.shelp.proxy.config.BasicTechUser;

/**
 * One technician connection held by the customer side.
 */
public interface ServerConnection
{
	public boolean isAlive();

	public void cleanUp();

	public BasicTechUser getUser();

	public String getHost();

	/**
	 * Wall-clock time the connection was made.
	 */
	public long getConnectionTime();
}
