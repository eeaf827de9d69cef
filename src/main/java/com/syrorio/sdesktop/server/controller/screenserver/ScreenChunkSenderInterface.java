/*
 * Declares the single callback through which a compressed screen chunk at position x, y is sent;
 * failures surface as an IOException.
 */
package com.syrorio.sdesktop.server.controller.screenserver;

import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

import java.io.IOException;

public interface ScreenChunkSenderInterface {
	
	public void sendScreenChunk(ServerGrabSpec spec, int x, int y, NonNativeLogicalArray lchunkChanged, byte[] comp, int lod, Long noSkippedChunks) throws IOException;
}
