/*
 * Turns one screen chunk into packed RGB bytes by passing each pixel's red, green and blue
 * channels through the spec's byte lookup table, then hands the buffer and its filled length to
 * the job's chunk sender. There is no chunk caching, palette packing or black-is-empty step here,
 * so every chunk is sent in full and with a null chunk UID.
 */
package com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.grab.ChunkIterator;
import com.syrorio.sdesktop.server.controller.screenserver.GrabSpec;
import com.syrorio.sdesktop.server.controller.screenserver.ScreenChunkSenderInterface;
import com.syrorio.utils.logicalarray.LogicalArray;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

import java.awt.Dimension;
import java.io.IOException;

public class PixelProcessWorkerWS extends AbstractPixelProcessWorker {
	/**
	 * Reused between calls; it grows to the largest chunk seen and never shrinks, so only the
	 * first chunkN bytes belong to the current chunk.
	 */
	private byte[] chunkrgbs = new byte[0];
	private int chunkN = 0;
	private final GrabSpec chunkSpec = new GrabSpec();
	
	public PixelProcessWorkerWS(int ID, PixelProcessWorkers pixelProcessWorkers) {
		super (ID, pixelProcessWorkers);
	}
	
	@Override
	protected void sendPixels(ServerGrabSpec spec, NonNativeLogicalArray newChunk, Long newChunkHash, LogicalArray existingChunk, int abs_x, int abs_y, Dimension screenSize, ChunkIterator.ChunkRectangle chunk, PixelProcessJob job) throws IOException {
		ScreenChunkSenderInterface screenChunkSenderInterface = job.screenChunkSenderInterface;
		
		
		if (super.amSimulating())
			newChunk = getSimulatedScreenData(newChunk.getWidth(), newChunk.getHeight());

		Long chunkUid = null; //important, this should be by-default NULL, otherwise you will get WAY too many messages sent!

		
		CentralDebugging.timerStart("Cumulative Screen Modding and Copying");
		try {
			// Three bytes per pixel, e.g. a 64x64 chunk needs 64*64*3 = 12288 bytes.
			int reqSize = newChunk.getWidth()*newChunk.getHeight()*3;
			chunkN = 0;
			if (chunkrgbs.length < reqSize) {
				chunkrgbs = new byte[reqSize];
			}
			
			byte[] byteModderRef = spec.getByteModder().ref;
			
			//save the mod'd colours only (no black is empty)
				CentralDebugging.timerStart("Cumulative Mod Only Pixel Processing");
				try {
					int newCol; 
					for (int dy = 0; dy < newChunk.getHeight() ; dy++) {
						int d_yoffset = newChunk.getYOffset(dy);
						for (int dx = 0; dx < newChunk.getWidth() ; dx++) {
							newCol = newChunk.source[d_yoffset+dx];
							// Each channel is masked to 0..255 and used as an index into the
							// lookup table, so bytes come out in red, green, blue order and the
							// top eight bits of the pixel are ignored.
							chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol>>>16)];
							chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol>>>8)];
							chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol)];
						}
					}
				}catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				} finally {
					CentralDebugging.timerStop("Cumulative Mod Only Pixel Processing");
				}
		} finally {
			CentralDebugging.timerStop("Cumulative Screen Modding and Copying");
		}
		
		
		// chunkN, not the buffer length, tells the sender how many bytes are valid.
		screenChunkSenderInterface.sendScreenChunk(spec, abs_x, abs_y, newChunk, chunkrgbs, chunkN, chunkUid);
	}
}
