package com.syrorio.sdesktop.interfaces;

/**
 * Receives sound data that the technician sends to the customer.
 */
public interface ProxiedSoundListener
{
	public void soundBytes(byte[] data);
}
