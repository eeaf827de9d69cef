/*
 * Checked exception raised when packet data does not fit into one padded shard.
 */
package com.syrorio.nodelink.fec;

public class ShardDataTooLongException extends Exception
{

	public ShardDataTooLongException()
	{
		super();
	}

}
