package com.syrorio.nodelink.fec;

/**
 * Multiplies input shards by rows of a coding matrix over GF(2^8), byte by byte.
 */
public interface CodingLoop
{
	/**
	 * outputs[r][offset..offset+byteCount) = sum over c of matrixRows[r][c] * inputs[c][...]
	 */
	public void codeSomeShards(byte[][] matrixRows, byte[][] inputs, int inputCount, byte[][] outputs, int outputCount, int offset, int byteCount);
}
