/*
 * Sends captured screen chunks to a client as Message objects, in one of three modes: PNG per
 * chunk, raw RGB bytes, or a header plus pixel bytes added to a shared ScreenDataBatch. Workers
 * receive jobs from requestProcessJob carrying the current mode flags and the batch, and call
 * sendScreenChunk for each chunk. endProcessingPixels then writes a start message, the batch
 * message and an end message carrying the pointer, flushes, and resets the batch for the next
 * capture. A forced resend sets clearCacheRequested, which immediatelyBeforeGrab consumes before
 * the next grab.
 */
package com.syrorio.sdesktop.server.controller.screenserver;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.LevelGzipOutputStream;
import com.syrorio.sdesktop.server.controller.ScreenChunkGrabber;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors.PixelProcessJob;
import com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors.PixelProcessWorker;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.tests.Acculog;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import valriza.message.Message;
import valriza.stream.OpenByteArrayOutputStream;
import valriza.string.encoding.Base64;

import utils.string.StringToAscii;
import utils.swing.png.PngEncoder;
import utils.switches.LocalSwitches;
import utils.transaction.messages.TypedSerialisableMessage;

public class ScreenServer extends AbstractScreenServer<Message>
{
	private boolean clearCacheRequested = false;

	/**
	 * Running total of batch compressed sizes, added to once per non-empty capture and never reset
	 * here.
	 */
	public long totalCompressedBatchMessageSize = 0l;
	/**
	 * When true, chunks go out as individual PNG messages instead of entering the batch; set under
	 * grab_LOCK by setSendScreenAsPngs.
	 */
	private boolean sendAsPngs = false;
	private boolean pngFormatBase64 = false;
	private boolean screenAsRGBBytes = false;

	private final OpenByteArrayOutputStream compdat = new OpenByteArrayOutputStream();
	/**
	 * Shared by every queued job and drained once per capture in endProcessingPixels.
	 */
	private final ScreenDataBatch batch = new ScreenDataBatch();
	/**
	 * Default spec. It is separate from the per-chunk spec that carries the position, size and
	 * the minimiseBandwidth and blackIsEmpty settings.
	 */
	private final GrabSpec chunkSpec = new GrabSpec();

	@Override
	public void sendScreenChunk(ServerGrabSpec spec, int abs_x, int abs_y, NonNativeLogicalArray newChunk, byte[] chunkrgbs, int chunkN, Long chunkuid) throws IOException
	{
		CentralDebugging.timerStart("Cumulative Sending");
		try
		{
			GrabSpec newSpec = new GrabSpec();
			newSpec.copyFrom(spec);
			newSpec.x = abs_x;
			newSpec.y = abs_y;
			newSpec.w = newChunk.getWidth();
			newSpec.h = newChunk.getHeight();
			sendScreenChunk(newSpec, chunkrgbs, chunkN, false, chunkuid);
		}
		finally
		{
			CentralDebugging.timerStop("Cumulative Sending");
		}
	}

	@Override
	public void runServer() throws Exception
	{
		// Workers must be registered before super.runServer starts the capture loop that queues
		// jobs for them.
		for (int i = 0; i < WORKER_COUNT; i++)
		{
			workers.addWorker(new PixelProcessWorker(ID, workers));
		}
		super.runServer();
	}

	public ScreenServer()
	{
		super("ScreenServer");
	}

	protected void send(TypedSerialisableMessage message) throws IOException
	{
		mout.write(message.toMessage());
	}

	protected void handlePNGsRequest(int type, boolean largeFiltering, Rectangle requestedArea) throws IOException
	{
		// Stored before sending so PNG positions and pointer messages are made relative to this
		// area; a null area keeps absolute coordinates.
		this.requestedArea = requestedArea;
		if (largeFiltering)
		{
			CentralDebugging.SCR_FORCE_VLARGE_CHUNKS = true;
		}
		sendScreenSize();
		clearScreenRequested = true;
		// Only message type 196630 selects Base64 PNG output; any other type sends raw PNG bytes.
		setSendScreenAsPngs(type == 196630);
	}

	@Override
	protected boolean clearOnEveryCapture()
	{
		// In PNG or RGB mode every capture is sent in full, so caching is not used;
		// handleForceResendAll relies on this to skip cache clearing.
		return sendAsPngs || screenAsRGBBytes;
	}

	private void setSendScreenAsPngs(boolean sendBase64Encoded)
	{
		// Flags and chunk alignment change together under grab_LOCK so a grab does not see PNG
		// mode without chunk-aligned grabbing.
		synchronized (grab_LOCK)
		{
			sendAsPngs = true;
			pngFormatBase64 = sendBase64Encoded;
			grabber.psgrabSingleton.alignToChunkBoundary();
		}
	}

	@Override
	protected void cleanup()
	{
		super.cleanup();
		workers.cleanup();
	}

	@Override
	public void beginProcessingPixels(ServerGrabSpec spec) throws IOException
	{
		// A pending round-trip echo is answered at the start of processing; failures are printed
		// and the command is cleared either way so it is answered at most once.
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
	public void immediatelyBeforeGrab()
	{
		if (CentralDebugging.CACHE_ALL_CHUNKS)
		{
			// The client is told first with message 196642, then the worker caches are emptied,
			// before the grab begins; the flag is cleared even if this fails, so it is attempted
			// once per request.
			if (clearCacheRequested)
			{
				try
				{
					mout.write(new Message(196642));
					workers.clearCaches();
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
				clearCacheRequested = false;
			}
		}
		super.immediatelyBeforeGrab();
	}

	@Override
	protected void requestProcessJob(PixelProcessJob job)
	{
		// Mode flags are copied into the job at queue time, so a mode change mid-capture does not
		// affect already queued jobs.
		job.sendAsPngs = sendAsPngs;
		job.screenAsRGBBytes = screenAsRGBBytes;
		job.batch = this.batch;
		workers.addJob(job);
	}

	/**
	 * Each flag makes its session-launch log line print only for the first capture.
	 */
	boolean firstScreenStart = true;
	boolean firstScreenEnd = true;

	@Override
	public void endProcessingPixels(ServerGrabSpec spec) throws IOException
	{
		if (sendAsPngs || screenAsRGBBytes)
		{
			// The point is shifted in place by the requested area origin; e.g. pointer (500,300)
			// with area at (400,200) sends (100,100). A null point yields a message with no
			// coordinates.
			Point point = currentPointerLocation;
			translateLocalToTech(point);
			Message m = new Message(196633);
			if (point != null)
			{
				if (requestedArea != null)
				{
					m.append(point.x -= requestedArea.x);
					m.append(point.y -= requestedArea.y);
				}
				else
				{
					m.append(point.x);
					m.append(point.y);
				}
			}
			mout.write(m);
		}

		// Read before reset so the end-message choice below still knows whether this capture had
		// data.
		boolean isEmpty = batch.isEmpty();
		if (isEmpty)
		{
			if (LocalSwitches.DEV_acculogPipeline)
			{
				Acculog.log("[ScreenServer] Nothing to send");
			}
		}
		else
		{
			if (LocalSwitches.DEV_acculogPipeline)
			{
				Acculog.log("[ScreenServer] Sending screen data");
			}

			if (LocalSwitches.DEV_acculogSessionLaunch && firstScreenStart)
			{
				firstScreenStart = false;
				Acculog.log("[Session] Started sending screen back");
			}

			// The start message is written only when the batch has data, immediately before the
			// batch message it opens.
			Message msg_packets_start = new Message(196610);
			mout.write(msg_packets_start);
			CentralDebugging.timerStart("Get Batch Message");
			Message towrite;
			try
			{
				towrite = batch.getBatchMessage();
				totalCompressedBatchMessageSize += batch.compressedSize();
				long t_processingTime = System.currentTimeMillis() - spec.t_created;
				processingTimeBuckets.measured(t_processingTime);
			}
			finally
			{
				CentralDebugging.timerStop("Get Batch Message");
			}
			CentralDebugging.timerStart("Write Batch Message");
			try
			{
				mout.write(towrite);
			}
			finally
			{
				CentralDebugging.timerStop("Write Batch Message");
			}
			CentralDebugging.counterAdd("Bytes Per Chunk (Compressed)", batch.compressedSize());
			CentralDebugging.counterFinish("Bytes Per Chunk (Compressed)");
			CentralDebugging.counterAdd("Bytes Per Screen Transfer (Compressed)", batch.compressedSize());

			screenSizeBuckets.measured(batch.compressedSize());
		}
		// Reset on every call, empty or not, so the next capture starts with an empty batch.
		batch.reset();
		CentralDebugging.counterFinish("Bytes Per Screen Transfer (Uncompressed)");
		CentralDebugging.counterFinish("Bytes Per Screen Transfer (Compressed)");

		CentralDebugging.counterFinish("PNG Bytes Per Screen Transfer");

		if (LocalSwitches.DEV_acculogSessionLaunch && firstScreenEnd)
		{
			firstScreenEnd = false;
			Acculog.log("[Session] Finished sending screen back");
		}

		Message msg_packets_end = new Message(196612);
		// With SCR_SEND_NOTHING_ON_NO_CHANGE set, an empty capture sends no end message and no
		// flush; otherwise an empty capture uses type 196626 instead of 196612.
		if (!CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE || !isEmpty)
		{
			if (isEmpty)
			{
				msg_packets_end = new Message(196626);
			}
			Point pointerPoint = null;
			if (grabber != null)
			{
				pointerPoint = ScreenChunkGrabber.getPointer();
			}
			if (pointerPoint != null)
			{
				// Send x,y of the pointer
				translateLocalToTech(pointerPoint);
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
				{
					// Minimal encoding packs x+1 into the high 16 bits and y+1 into the low 16;
					// the +1 keeps a pointer at (0,0) as 65537, distinct from the 0 sent below for
					// no pointer. Coordinates must fit 16 bits.
					msg_packets_end.append((pointerPoint.x + 1) << 16 | (pointerPoint.y + 1));
				}
				else
				{
					msg_packets_end.append(pointerPoint.x);
					msg_packets_end.append(pointerPoint.y);
				}
			}
			else if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
			{
				msg_packets_end.append(0);
			}
			else
			{
				msg_packets_end.append(-1);
				msg_packets_end.append(-1);
			}

			CentralDebugging.timerStart("Write Message");
			try
			{
				mout.write(msg_packets_end);
			}
			finally
			{
				CentralDebugging.timerStop("Write Message");
			}

			if (!CentralDebugging.SCR_NO_FLUSH_ALL_BUFFERS)
			{
				CentralDebugging.timerStart("Flushed Message");
				try
				{
					// Flush waits up to 5000 (the value passed); any exception from it is ignored
					// and the capture still completes.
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
		}

		super.endProcessingPixels(spec);
	}

	/**
	 * With paintNow true the bytes are gzipped and the packet is written at once with them; with
	 * paintNow false the packet carries an empty array and the raw bytes go into the batch.
	 */
	private void sendScreenChunk(GrabSpec grabSpec, byte[] screenBytes, int screenBytesLen, boolean paintNow, Long chunkUid) throws IOException
	{
		if (CentralDebugging.SCR_VERBOSE_CHUNK_SEND)
		{
			System.out.println("[ScreenServer](" + ID + ") sending chunk " + grabSpec.x + " " + grabSpec.y + " " + grabSpec.w + " " + grabSpec.h + " " + (screenBytesLen / 1024) + "k");
		}

		CentralDebugging.counterAdd("Bytes Per Chunk (Uncompressed)", screenBytesLen);
		CentralDebugging.counterFinish("Bytes Per Chunk (Uncompressed)");
		CentralDebugging.counterAdd("Bytes Per Screen Transfer (Uncompressed)", screenBytesLen);

		if (!screenAsRGBBytes)
		{
			if (sendAsPngs)
			{
				sendScreenChunkAsPNGs(grabSpec, screenBytes);
			}
			else
			{
				boolean betterCompression = grabSpec.minimiseBandwidth();
				boolean blackIsEmpty = grabSpec.isBlackIsEmpty();
				if (paintNow)
				{
					// Compression code 101 is sent with gzipped data; 100 marks uncompressed batch
					// entries.
					grabSpec.comp = 101;
					CentralDebugging.timerStart("GZIP Compression (when compressing each chunk)");
					try
					{
						compdat.reset();
						// Level 5 is used when the spec asks to minimise bandwidth, otherwise 3.
						GZIPOutputStream gzout = new LevelGzipOutputStream(compdat, betterCompression ? 5 : 3);
						gzout.write(screenBytes, 0, screenBytesLen);
						gzout.finish();
						gzout.close();
						screenBytes = compdat.getByteArray();
						screenBytesLen = compdat.size();
					}
					finally
					{
						CentralDebugging.timerStop("GZIP Compression (when compressing each chunk)");
					}
				}

				/*
				 * If paintNow == false, the chunk is not sent right away but
				 * added to the batch, which is sent at the end of processing.
				 */

				Message msg_screen_packet;
				if (paintNow)
				{
					msg_screen_packet = new Message(196616);
				}
				else
				{
					msg_screen_packet = new Message(196611);
				}

				CentralDebugging.timerStart("Cumulative Screen preparation");
				try
				{
					if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
					{
						// Position and size are packed two per int, 16 bits each; e.g. x=100, y=50
						// gives (100<<16)|50 = 6553650. Values must be 0..65535 to avoid
						// overlapping.
						int tmp = (grabSpec.x << 16) | (grabSpec.y);
						msg_screen_packet.append(tmp);
						tmp = (grabSpec.w << 16) | (grabSpec.h);
						msg_screen_packet.append(tmp);
						// Packs enc, fil-50 in two bits, one blackIsEmpty bit and a three-bit
						// compression code; e.g. enc=1, fil=51, blackIsEmpty true gives 5, then
						// 11, then 88 batched or (11<<3)|1 = 89 gzipped. fil must be 50..53 to
						// keep its two bits.
						tmp = (grabSpec.enc << 2) | (grabSpec.fil - 50);
						if (blackIsEmpty)
						{
							tmp = (tmp << 1) | 1;
						}
						else
						{
							tmp = (tmp << 1) | 0;
						}
						if (!paintNow)
						{
							tmp = (tmp << 3) | 0;
							msg_screen_packet.append(tmp);
							msg_screen_packet.append(batch.getEmpty());
						}
						else
						{
							tmp = (tmp << 3) | (grabSpec.comp - 100);
							msg_screen_packet.append(tmp);
							msg_screen_packet.append(screenBytes);
							CentralDebugging.counterAdd("Bytes Per Chunk (Compressed)", screenBytesLen);
							CentralDebugging.counterFinish("Bytes Per Chunk (Compressed)");
							CentralDebugging.counterAdd("Bytes Per Screen Transfer (Compressed)", screenBytesLen);
						}
					}
					else
					{
						msg_screen_packet.append(grabSpec.x);
						msg_screen_packet.append(grabSpec.y);

						msg_screen_packet.append(grabSpec.w);
						msg_screen_packet.append(grabSpec.h);
						msg_screen_packet.append(grabSpec.enc);
						msg_screen_packet.append(grabSpec.fil);
						msg_screen_packet.append(blackIsEmpty);
						if (!paintNow)
						{
							msg_screen_packet.append(100); // no compression
							msg_screen_packet.append(batch.getEmpty()); // "empty"
																		// byte
																		// array
						}
						else
						{
							msg_screen_packet.append(grabSpec.comp);
							msg_screen_packet.append(screenBytes);
							CentralDebugging.counterAdd("Bytes Per Chunk (Compressed)", screenBytesLen);
							CentralDebugging.counterFinish("Bytes Per Chunk (Compressed)");
							CentralDebugging.counterAdd("Bytes Per Screen Transfer (Compressed)", screenBytesLen);
						}
					}
					Point pointerPoint = null;
					if (grabber != null)
					{
					}
					if (pointerPoint != null)
					{
						// Send x,y of the pointer
						translateLocalToTech(pointerPoint);
						if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
						{
							msg_screen_packet.append((pointerPoint.x + 1) << 16 | (pointerPoint.y + 1));
						}
						else
						{
							msg_screen_packet.append(pointerPoint.x);
							msg_screen_packet.append(pointerPoint.y);
						}
					}
					else if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
					{
						msg_screen_packet.append(0);
					}
					else
					{
						msg_screen_packet.append(-1);
						msg_screen_packet.append(-1);
					}

					// With chunk caching on, the chunk uid is appended last so the client can file
					// this chunk under it.
					if (CentralDebugging.CACHE_ALL_CHUNKS)
					{
						if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE)
						{
							System.out.println("[ScreenServer](" + ID + ") batching up and caching " + chunkUid + " paintNow=" + paintNow);
						}
						msg_screen_packet.append(chunkUid);
					}
				}
				finally
				{
					CentralDebugging.timerStop("Cumulative Screen preparation");
				}

				if (!paintNow)
				{
					CentralDebugging.timerStart("Cumulative Screen batching and compression");
					try
					{
						// The packet and its pixel bytes are added together; the batch compresses
						// and sends them at endProcessingPixels.
						batch.addBlock(msg_screen_packet, screenBytes, 0, screenBytesLen);
					}
					finally
					{
						CentralDebugging.timerStop("Cumulative Screen batching and compression");
					}
				}
				else
				{
					mout.write(msg_screen_packet);
				}
			}
		}
	}

	private PngEncoder pngenc;

	/**
	 * The encoder is created on first use and reused; chunk positions are made relative to
	 * requestedArea when one is set.
	 */
	private void sendScreenChunkAsPNGs(GrabSpec grabSpec, byte[] screenBytes) throws IOException
	{
		if (pngenc == null)
		{
			pngenc = new PngEncoder();
		}

		CentralDebugging.timerStart("PNG encoding");
		byte PNG[];
		try
		{
			PNG = pngenc.encode(grabSpec.w, grabSpec.h, screenBytes);
		}
		finally
		{
			CentralDebugging.timerStop("PNG encoding");
		}

		Message m = new Message(196631);
		if (requestedArea != null)
		{
			m.append(grabSpec.x - requestedArea.x);
			m.append(grabSpec.y - requestedArea.y);
		}
		else
		{
			m.append(grabSpec.x);
			m.append(grabSpec.y);
		}
		if (pngFormatBase64)
		{
			// In Base64 mode the PNG is sent as ASCII bytes of its Base64 text rather than raw
			// binary.
			m.append(StringToAscii.stringToAsciiBytes(Base64.INSTANCE.byteArrayToBase64SB(PNG)));
		}
		else
		{
			m.append(PNG);
		}
		CentralDebugging.counterAdd("PNG Bytes Per Screen Transfer", PNG.length);
		mout.write(m);
	}

	@Override
	protected void handleForceResendAll()
	{
		super.handleForceResendAll();
		// Only modes that use caching request a cache clear; PNG and RGB modes resend everything
		// anyway.
		if (!clearOnEveryCapture())
		{
			clearCacheRequested = true;
		}
	}

}
