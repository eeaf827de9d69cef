/*
 * Groups consecutive outgoing packets into Reed-Solomon groups of 55 data shards and 20 parity
 * shards. willWriteData pads each packet to a fixed shard length, wraps it in a header and returns
 * it as a data shard. Parity is encoded and queued once the group holds 55 shards, or once the
 * group has run past 525 ms and been padded out with zero shards and a skip marker. The caller
 * collects the queued parity and skip shards with getParityShardsIfAny. A packet that does not
 * start where the previous one ended abandons the current group and opens a new one.
 */
package com.syrorio.nodelink.fec;

import com.syrorio.nodelink.NodeLink;

import java.util.ArrayList;

import utils.progtools.clock.TimingClock;
import utils.stream.ByteArrayUtils;

public class ParityWriter
{
	/**
	 * Every padded shard has exactly this length: a 4-byte length header plus up to SHARDLEN - 4
	 * data bytes.
	 */
	static final int SHARDLEN = NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE + 20; // 2 for logical length and 2 for this length for each

	final int DATA_SHARDS = 55;
	final int PARITY_SHARDS = 20;
	
	public int getMinPacketsToRetain()
	{
		// Two full groups of data shards, that is 110 packets.
		return DATA_SHARDS * 2;
	}

	static final Object cloneable_LOCK = new Object();
	static int cloneableRsData = -1;
	static int cloneableRsParity = -1;
	static ReedSolomon cloneableReedSolomon = null;

	private static ReedSolomon getReedSolomon(int data, int parity)
	{
		// Builds a template codec only when the shard counts change, and hands each caller its own
		// clone; all of this runs under one lock shared by every writer.
		synchronized (cloneable_LOCK)
		{
			if (data != cloneableRsData || parity != cloneableRsParity)
			{
				cloneableReedSolomon = ReedSolomon.create(data, parity);
				cloneableRsData = data;
				cloneableRsParity = parity;
			}
			return ReedSolomon.createClone(cloneableReedSolomon);
		}
	}

	ReedSolomon reedSolomon = null;

	final ArrayList<byte[]> list = new ArrayList<byte[]>();

	long pgstart = 0L;
	long pgend = 0L;

	long pgStartTime = TimingClock.currentTimeMillis();

	short pgid = 1;
	
	ArrayList<byte[]> parity = new ArrayList<byte[]>();

	private void reset()
	{
		// Starts a new group. pgid runs from 1 to 254 and then wraps back to 1, so it fits the
		// unsigned byte in the shard header. Queued parity shards are kept.
		pgStartTime = TimingClock.currentTimeMillis();
		pgstart = 0L;
		pgend = 0L;
		list.clear();

		pgid++;
		if (pgid == 255) pgid = 1;
	}
	
	private byte[] padDataToShardLen(byte[] data, int contentLen) throws ShardDataTooLongException
	{
		// Padded layout: content length at 0, data length at 2 and data from 4. Data longer than
		// SHARDLEN - 4 overflows the copy, which is reported as ShardDataTooLongException.
		byte[] tmp = new byte[SHARDLEN];
		ByteArrayUtils.writeShort(tmp,  0,  (short)contentLen); // content length
		ByteArrayUtils.writeShort(tmp,  2,  (short)data.length); // data contents length
		try
		{
			System.arraycopy(data, 0, tmp, 4, data.length);
		}
		catch (ArrayIndexOutOfBoundsException x)
		{
			throw new ShardDataTooLongException();
		}
		return tmp;
	}
	
	private byte[] encodeShard(byte[] shard, int index)
	{
		return encodeShard(shard, index, 0);
	}

	private byte[] encodeShard(byte[] shard, int index, int skippedShardlen)
	{
		// The shard layout matches ParityReader.decodeShard: a 14-byte header followed by the
		// padded shard. A positive skippedShardlen writes its negation as the length and adds no
		// payload.
		byte[] tmp = new byte[SHARDLEN + 22];

		ByteArrayUtils.writeLong(tmp, 0, pgstart);
		ByteArrayUtils.writeUnsignedByte(tmp, 8, DATA_SHARDS);
		ByteArrayUtils.writeUnsignedByte(tmp, 9, PARITY_SHARDS);
		ByteArrayUtils.writeUnsignedByte(tmp, 10, pgid);
		ByteArrayUtils.writeUnsignedByte(tmp, 11, index);
		
		// a negative length marks a skip shard
		if (skippedShardlen > 0)
			ByteArrayUtils.writeShort(tmp, 12, (short)-skippedShardlen);
		else
		{
			ByteArrayUtils.writeShort(tmp, 12, (short)shard.length);
			System.arraycopy(shard, 0, tmp, 14, shard.length);
		}

		return tmp;
	}

	public byte[] willWriteData(byte[] dat, long start, int contentLen) throws ShardDataTooLongException
	{
		// Returns the data shard for dat, which begins at stream position start and moves the
		// group's end forward by contentLen.
		boolean skipAndComplete = false;
		
		long Tnow = TimingClock.currentTimeMillis();

		if (list.isEmpty())
		{
			pgStartTime = Tnow;
			pgstart = start;
			pgend = start;
		}
		
		// A group open for more than 525 ms is completed early with this packet.
		if (Tnow - pgStartTime > 525L)
			skipAndComplete = true;
		
		byte[] padded = padDataToShardLen(dat, contentLen);

		if (pgend == start)
		{
			int myindex = list.size();
			list.add(padded);

			byte[] dataShard = encodeShard(padded, myindex);

			pgend += contentLen;

			byte[] skipShard = null;
			if (skipAndComplete)
			{
				// to extend to the full shard count, identical zero shards will be placed into the shard list
				
				// generate a few empty shards, and mark the # of empty shards in them,
				// so that the receiver side knows to complete immediately

				int skipped = DATA_SHARDS - list.size();
				// No skip happens when this packet already fills the group, or when it is the
				// group's only packet. Otherwise, for example, the 10th packet of a late group
				// leaves 45 slots, so the skip shard gets index 10 and 45 zero shards fill the
				// list, and the group is encoded just below.
				if (skipped == 0 || list.size() == 1)
					skipAndComplete = false;
				else
				{
					skipShard = encodeShard(new byte[0], list.size(), SHARDLEN);
					// The skip shard is queued twice here and twice more after the parity shards.
					parity.add(skipShard);
					parity.add(skipShard);
					
					for (int i=0; i<skipped; i++)
						list.add(new byte[SHARDLEN]);
				}
				
			}
			
			if (list.size() == DATA_SHARDS)
			{
				final int TOT_SHARDS = DATA_SHARDS + PARITY_SHARDS;

				byte[][] shards = new byte[TOT_SHARDS][];
				// Parity slots start as zero arrays that encodeParity overwrites.
				for (int i = 0; i < shards.length; i++)
				{
					if (i < list.size()) shards[i] = list.get(i);
					else shards[i] = new byte[SHARDLEN];
				}

				ReedSolomon rs = reedSolomon;
				// The codec is created lazily, once per writer.
				if (rs == null) rs = reedSolomon = getReedSolomon(DATA_SHARDS, PARITY_SHARDS);
				rs.encodeParity(shards, 0, SHARDLEN);

				for (int i = DATA_SHARDS; i < TOT_SHARDS; i++)
				{
					parity.add(encodeShard(shards[i], i));
				}
				
				if (skipAndComplete)
				{
					parity.add(skipShard);
					parity.add(skipShard);
				}

				reset();
			}

			return dataShard;
		}
		else
		{
			// A gap or overlap in stream positions discards the partly built group; the recursive
			// call then finds an empty list and opens a new group at start.
			reset();
			return willWriteData(dat, start, contentLen);
		}
	}

	public ArrayList<byte[]> getParityShardsIfAny()
	{
		// Hands over all queued shards and starts a fresh queue, so each shard is returned only
		// once.
		ArrayList<byte[]> ret = parity;
		parity = new ArrayList<byte[]>();
		return ret;
	}

}
