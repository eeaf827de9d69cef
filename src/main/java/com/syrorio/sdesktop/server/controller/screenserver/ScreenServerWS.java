/*
 * Sends screen chunks to a client as JSON, encoding every chunk as a PNG and sending it at once as
 * a ScreenAsPng message rather than batching. Each send increments a packet count under
 * PACKET_COUNT_LOCK; endProcessingPixels sends the pointer location if it moved, then a
 * ScreenBatch marker only if any chunk was sent since the previous end, resets the count and
 * flushes. Every capture is cleared, so no chunk caching is used, and PNG requests by message are
 * not supported.
 */
package com.syrorio.sdesktop.server.controller.screenserver;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.screenserver.json.ScreenAsPng;
import com.syrorio.sdesktop.server.controller.screenserver.json.ScreenBatch;
import com.syrorio.sdesktop.server.controller.screenserver.json.ScreenServerPointerLocation;
import com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors.PixelProcessJob;
import com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors.PixelProcessWorkerWS;
import com.syrorio.tests.Acculog;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.google.gson.JsonElement;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import utils.swing.png.PngEncoder;
import utils.switches.LocalSwitches;
import utils.transaction.messages.TypedSerialisableMessage;

public class ScreenServerWS extends AbstractScreenServer<JsonElement>
{
	public ScreenServerWS()
	{
		super("ScreenServerWS");
	}

	@Override
	protected void send(TypedSerialisableMessage message) throws IOException
	{
		mout.write(message.toJSONElement());
	}

	@Override
	protected void handlePNGsRequest(int version, boolean largeFiltering, Rectangle requestedArea) throws IOException
	{
		// This server already sends PNGs only, so a PNG-mode request is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean clearOnEveryCapture()
	{
		return true;
	}

	@Override
	public void beginProcessingPixels(ServerGrabSpec spec) throws IOException
	{
		if (rttEchoCommand != null)
		{
			try
			{
				instance.getAsyncServer().handleRttEchoMessage(rttEchoCommand);
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
			rttEchoCommand = null;
		}
		super.beginProcessingPixels(spec);
	}

	@Override
	protected void requestProcessJob(PixelProcessJob job)
	{
		workers.addJob(job);
	}

	boolean firstScreenStart = true;
	boolean firstScreenEnd = true;

	/**
	 * Guards totalPacketCount so chunk sends and the reset-and-marker step at the end of a capture
	 * do not interleave.
	 */
	private final Object PACKET_COUNT_LOCK = new Object();
	private long totalPacketCount = 0l;

	@Override
	public void endProcessingPixels(ServerGrabSpec spec) throws IOException
	{
		// Pointer location goes out before the ScreenBatch marker, so it is part of the capture
		// the marker closes.
		sendPointerLocation();

		if (LocalSwitches.DEV_acculogSessionLaunch && firstScreenEnd)
		{
			firstScreenEnd = false;
			Acculog.log("[Session] Finished sending screen back");
		}

		synchronized (PACKET_COUNT_LOCK)
		{
			// An empty capture sends no ScreenBatch marker, only the optional pointer update and
			// flush.
			if (totalPacketCount > 0)
			{
				totalPacketCount = 0;
				send(new ScreenBatch());
			}
		}

		if (!CentralDebugging.SCR_NO_FLUSH_ALL_BUFFERS)
		{
			CentralDebugging.timerStart("Flushed Message");
			try
			{
				// Flush waits up to 5000 (the value passed); any exception from it is ignored.
				instance.flushAllBuffers(5000);
			}
			catch (Exception e)
			{
			}
			finally
			{
				CentralDebugging.timerStop("Flushed Message");
			}
		}

		super.endProcessingPixels(spec);
	}

	Point lastPoint = null;

	/**
	 * Works on a copy of currentPointerLocation so translation does not alter the shared point; a
	 * location equal to lastPoint is not resent, so a still pointer sends nothing.
	 */
	private void sendPointerLocation() throws IOException
	{
		if (mouseLocationProvider == null)
		{
			return;
		}

		Point point = new Point(currentPointerLocation);
		translateLocalToTech(point);
		if (point != null && !point.equals(lastPoint))
		{
			lastPoint = point;
			send(new ScreenServerPointerLocation(196633, requestedArea, point));
		}
	}

	private Rectangle requestedArea = null;

	private PngEncoder pngEncoder = new PngEncoder();

	@Override
	public void runServer() throws Exception
	{
		// Registers the JSON workers before super.runServer starts queuing jobs for them.
		for (int i = 0; i < WORKER_COUNT; i++)
		{
			workers.addWorker(new PixelProcessWorkerWS(ID, workers));
		}
		super.runServer();
	}

	@Override
	public void sendScreenChunk(ServerGrabSpec grabSpec, int abs_x, int abs_y, NonNativeLogicalArray newChunk, byte[] screenBytes, int screenBytesLen, Long chunkuid) throws IOException
	{
		if (CentralDebugging.SCR_VERBOSE_CHUNK_SEND)
		{
			System.out.println("sending chunk " + grabSpec.x + " " + grabSpec.y + " " + grabSpec.w + " " + grabSpec.h + " " + (screenBytesLen / 1024) + "k");
		}

		CentralDebugging.counterAdd("Bytes Per Chunk (Uncompressed)", screenBytesLen);
		CentralDebugging.counterFinish("Bytes Per Chunk (Uncompressed)");
		CentralDebugging.counterAdd("Bytes Per Screen Transfer (Uncompressed)", screenBytesLen);

		byte[] encode;
		{

			CentralDebugging.timerStart("PNG Encoding");
			try
			{
				// The chunk is encoded at the chunk's own width and height, and sent at its
				// absolute position abs_x, abs_y.
				encode = pngEncoder.encode(newChunk.getWidth(), newChunk.getHeight(), screenBytes);
			}
			finally
			{
				CentralDebugging.timerStop("PNG Encoding");
			}

		}

		CentralDebugging.timerStart("Cumulative Sending");
		try
		{
			synchronized (PACKET_COUNT_LOCK)
			{
				{

					send(new ScreenAsPng(196631, abs_x, abs_y, encode));
					// Sent and counted inside the lock, so a concurrent end of capture either sees
					// this packet in the count or runs before it is sent.
					totalPacketCount++;
				}
			}
		}
		finally
		{
			CentralDebugging.timerStop("Cumulative Sending");
		}
	}
}
