package com.syrorio.sdesktop.common;

/**
 * Settings of the Opus encoder the sound server uses: 48 kHz input, 960 samples (20 ms) a frame.
 */
public class OpusConfig
{
	/**
	 * Bits per second; the technician may change it when asking for audio.
	 */
	public static int bitRate = 32000;

	public static final int FRAME_MS = 20;

	/**
	 * Milliseconds of audio in one encoded frame of the given size.
	 */
	public static long getOpusEncodedSampleLength(int bytesEncoded)
	{
		return bytesEncoded > 0 ? FRAME_MS : 0;
	}
}
