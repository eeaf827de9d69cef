/*
 * Receives the shards that ParityWriter produces, returns each data shard's payload at once, and
 * keeps every shard per group so lost packets can be rebuilt later. decodeShard parses the 14-byte
 * header, finds or creates the group in the paritys cache under its group id, and stores the
 * padded shard there. recreate later scans the cached groups and lets each one run Reed-Solomon
 * reconstruction once enough shards have arrived. It then walks that group's data shards by
 * logical length to find the one that starts at the requested stream position. A skip shard tells
 * a group that its remaining data slots are zero-filled.
 */
package com.syrorio.nodelink.fec;

import java.util.ArrayList;

import utils.progtools.Cache;
import utils.progtools.clock.TimingClock;
import utils.stream.ByteArrayUtils;

public class ParityReader
{
	/**
	 * Group ids serve directly as cache keys, boxed to Integer.
	 */
	private Integer getParityGroupKey(int pgid)
	{
		return pgid;
	}
	
	/**
	 * Strips the 4-byte padding header: bytes 2-3 hold the data length and the data starts at
	 * offset 4. It returns null when the array is shorter than the header, or when the length is
	 * negative or runs past the end; for example, a 100-byte array allows at most 96 data bytes.
	 */
	private byte[] unpadShardToData(byte[] padded)
	{
		if (padded == null || padded.length < 4)
			return null;
		ByteArrayUtils.readShort(padded, 0);
		int datlen = ByteArrayUtils.readShort(padded, 2);
		if (datlen < 0 || datlen > padded.length - 4)
			return null;
		byte[] tmp = new byte[datlen];
		System.arraycopy(padded, 4, tmp, 0, tmp.length);
		return tmp;
	}
	
	/**
	 * Returns the actual size of the packet's content data
	 */
	private int getUnpaddedLogicalLen(byte[] padded)
	{
		// Bytes 0-1 of a padded shard hold the content length that the writer added to its stream
		// position, and getPacketAt uses it to step from one data shard to the next.
		return ByteArrayUtils.readShort(padded, 0);
	}
	
	/**
	 * Returns true if all shards already stored in the group have the given length.
	 */
	private boolean matchesShardLen(ParityGroup pg, int len)
	{
		// Null slots are ignored, so a group with no shards yet matches any length; decodeMissing
		// is run with a single shard length for the whole array.
		for (byte[] s : pg.shards)
		{
			if (s != null && s.length != len)
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the data carried by a data shard. Returns null for parity and skip shards.
	 */
	public byte[] decodeShard(byte[] shard)
	{
		// The header is 14 bytes: group start as a long (0-7), data and parity counts (8, 9),
		// group id (10), shard index (11) and a signed 16-bit length (12-13). The padded shard
		// follows it.
		if (shard == null || shard.length < 14)
			return null;
		long groupStart = ByteArrayUtils.readLong(shard, 0);
		int dataCount = ByteArrayUtils.readUnsignedByte(shard, 8);
		int parityCount = ByteArrayUtils.readUnsignedByte(shard, 9);
		int pgid = ByteArrayUtils.readUnsignedByte(shard, 10);
		int shardIndex = ByteArrayUtils.readUnsignedByte(shard, 11);
		int datlen = ByteArrayUtils.readShort(shard, 12);
		
		// A non-negative length must cover the 4-byte padding header and fit in the bytes after
		// the header. A negative length marks a skip shard; its magnitude is the group's shard
		// length and must also be at least 4.
		if (datlen >= 0 && (datlen < 4 || datlen > shard.length - 14))
			return null;
		if (datlen < 0 && -datlen < 4)
			return null;
		
		Integer pgkey = getParityGroupKey(pgid);
		
		// The first shard seen for a group id creates the group and fixes its counts and start;
		// later shards with the same id reuse that group whatever header values they carry.
		ParityGroup pg = paritys.get(pgkey);
		if (pg == null)
		{
			if (dataCount <= 0)
				return null;
			
			pg = new ParityGroup();
			paritys.add(pgkey, pg);
			pg.pgid = pgkey;
			pg.groupStart = groupStart;
			pg.dataCount = dataCount;
			pg.parityCount = parityCount;
			
			pg.validDataCount = dataCount;
			
			// One slot per data and parity shard, for example 55 + 20 = 75 with the writer's
			// counts.
			pg.shards = new byte[dataCount + parityCount][];
		}
		// Indexes are read as unsigned bytes, so only the upper bound needs checking.
		if (shardIndex >= pg.shards.length)
			return null;
		if (datlen < 0)
		{
			int SHARDLEN = -datlen;
			
			// A skip shard's index is the first skipped data slot, so it may not exceed dataCount.
			// The skipped slots get zero arrays of the group's shard length, the same content the
			// writer encoded in their place, so parity decoding stays consistent. For example, a
			// skip shard at index 10 of a 55-shard group fills slots 10-54 and leaves 10 real
			// packets.
			if (shardIndex > pg.dataCount || !matchesShardLen(pg, SHARDLEN))
				return null;
			
			// the remaining data shards of this group were skipped
			for (int k=shardIndex; k<pg.dataCount; k++)
				pg.shards[k] = new byte[SHARDLEN];
			
			pg.validDataCount = shardIndex;
			return null;
		}
		
		// A shard whose length disagrees with those already stored is dropped.
		if (!matchesShardLen(pg, datlen))
			return null;
		
		byte[] padded = new byte[datlen];
		System.arraycopy(shard, 14, padded, 0, datlen);
		
		pg.shards[shardIndex] = padded;
		
		// Indexes at or past dataCount are parity shards, which are stored only for reconstruction
		// and give the caller nothing.
		if (shardIndex >= pg.dataCount)
			return null;
		
		// data shard, deliver its payload
		return unpadShardToData(padded);
	}
	
	/**
	 * Groups are cached by group id, and recreate reads every cached group.
	 */
	final Cache<Integer, ParityGroup> paritys = new Cache<Integer, ParityGroup>("NodelinkParityGroups", 15);
	
	public byte[] recreate(long start)
	{
		return recreate(start, false);
	}

	/**
	 * Returns the payload of the packet that began at stream position start, or null if no cached
	 * group can supply it. Only groups starting at or before start are tried, and canRecreate may
	 * run a decode as a side effect.
	 */
	public byte[] recreate(long start, boolean verbose)
	{
		boolean allTooOld = true;
		
		boolean printState = false;
		
		if (printState)
			System.out.println("[NL Parity] Request for packet at " + start);
		
		ArrayList<ParityGroup> cachedGroups = paritys.getAllCacheObjects();
		
		if (printState)
			System.out.println("[NL Parity] " + cachedGroups.size() + " total ParityGroups");
		
		for (ParityGroup pg : cachedGroups)
		{
			if (pg.groupStart <= start)
			{
				allTooOld = false;
				if (pg.canRecreate())
				{
					if (printState)
						System.out.println("[NL Parity] Checking ParityGroup " + pg.pgid + " / " + pg.groupStart +"+ (will search...)");
					
					if (printState)
						System.out.println("[NL Parity] ParityGroup " + pg.pgid + " / " + pg.groupStart +" has enough shards, will search...");
					
					byte[] attempt = pg.getPacketAt(start);
					if (attempt != null)
					{
						if (printState)
							System.out.println("[NL Parity] ParityGroup " + pg.pgid + " / " + pg.groupStart +"+ was able to recreate packet " + start);
						return attempt;
					}
				}
				else
				{
					if (printState)
						System.out.println("[NL Parity] Checking ParityGroup " + pg.pgid + " / " + pg.groupStart +"+ (does not have enough shards)");
					if (printState)
						pg.dumpValidShards();
				}
			}
			else
			{
				if (printState)
					System.out.println("[NL Parity] Checking ParityGroup " + pg.pgid + " / " + pg.groupStart +"+ (too new)");
			}
		}
			
		// allTooOld stays true only when every cached group starts after start, or when no group
		// is cached.
		if (verbose && allTooOld)
			System.out.println("***pg cache too short");
		
		return null;
	}
	
	class ParityGroup
	{
		final long created = TimingClock.currentTimeMillis();
		
		Object pgid;
		
		long groupStart;
		int dataCount;
		int parityCount;
		
		// validDataCount < dataCount if the sender skipped the remaining data shards
		int validDataCount;
		
		byte[][] shards;
		
		/**
		 * Set by canRecreate to the number of present shards and shown in the dump output.
		 */
		int validShards;
		
		/**
		 * Once true, the shard array is complete and canRecreate returns at once.
		 */
		boolean recreated = false;
		
		public void dumpValidShards()
		{
			boolean canRecreate = canRecreate();
			System.out.println("[NL Parity] ParityGroup " + pgid + " canRecreate=" + canRecreate + " validShards="+validShards+" / " + (dataCount+parityCount));
			for (int i=0; i<shards.length; i++)
			{
				if (shards[i] != null)
				{
					System.out.println("[NL Parity] -- ParityGroup " + pgid + " checking shard " + i + "="+(shards[i].length));
				}
				else
				{
					System.out.println("[NL Parity] -- ParityGroup " + pgid + " shard " + i + "=empty");
				}
			}
		}
		
		/**
		 * Tries to re-create the missing shards if possible and returns true if all shards are available afterwards.
		 */
		public boolean canRecreate()
		{
			if (recreated) return true;
			
			int shardlen = 0;
			int valid = 0;
			for (int i=0; i<shards.length; i++)
			{
				if (shards[i] != null)
				{
					shardlen = shards[i].length;
					valid++;
				}
			}
			
			this.validShards = valid;
			
			// If every shard is present, there is nothing to rebuild.
			if (valid == shards.length)
			{
				recreated = true;
				return true;
			}
			
			// With at least dataCount shards present the group can be decoded; for example, 60 of
			// 75 lets the 15 missing ones be rebuilt. Missing slots are filled with zero arrays as
			// long as the last present shard and flagged absent, then decodeMissing fills them in
			// place.
			if (valid >= dataCount)
			{
				ReedSolomon reedSolomon;
				 {
					 reedSolomon = ReedSolomon.create(dataCount, shards.length - dataCount);
				 }
				 
				boolean[] shardsPresent = new boolean[shards.length];
				for (int i=0; i<shards.length; i++)
				{
					if (shards[i] == null)
					{
						shards[i] = new byte[shardlen];
						shardsPresent[i] = false;
					}
					else
					{
						shardsPresent[i] = true;
					}
				}
				reedSolomon.decodeMissing(shards, shardsPresent, 0, shardlen);
				
				recreated = true;
				return true;
			}
			
			return false;
		}

		public byte[] getPacketAt(long start)
		{
			long Twaited = TimingClock.currentTimeMillis() - this.created;
			long shardStart = groupStart;
			
			// Walks only the real data shards and adds each one's logical length to find where the
			// next one starts. For example, a group at 1000 whose first shard holds 300 content
			// bytes gives the second shard a start of 1300. Returns null when no data shard starts
			// exactly at start.
			for (int i=0; i<validDataCount; i++)
			{
				if (start == shardStart)
					return unpadShardToData(shards[i]);
				
				int len = getUnpaddedLogicalLen(shards[i]);
				shardStart += len;
			}
			
			return null;
		}
		
	}

}
