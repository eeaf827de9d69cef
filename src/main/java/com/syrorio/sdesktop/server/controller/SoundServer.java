/*
 * Moves audio in both directions for a session. Outgoing, a native capture callback pushes raw PCM
 * into a circular byte buffer; the encoding thread pops 3840-byte frames, Opus-encodes them and
 * hands each packet to a SoundBuffer that batches messages for the writer. Capture runs only when
 * the remote side has said it can receive audio and the technician has asked for it, and each time
 * both hold, the latest format is queued and the encoder rebuilt. Incoming sound data goes to
 * every registered listener. The newest instance is published statically so getInstanceOrWait can
 * block up to 10 seconds for it.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;
import com.syrorio.sdesktop.server.controller.requests.soundserver.SoundDataRequest;
import com.syrorio.utils.nativeutils.NativeAudioHandler;
import com.syrorio.utils.nativeutils.windows.NativeWinAudioUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import javax.sound.sampled.AudioFormat;

import valriza.message.Message;
import valriza.progtools.buffers.CircularByteBuffer;

import dortanix.proguard.Keep;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusMode;
import io.github.jaredmdobson.concentus.OpusSignal;

import utils.message.MessageWriter;
import utils.message.MessageWriterInterface;
import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.sound.encoders.opus.OpusUtils;
import utils.sound.util.SoundMessageBuffer;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * Captures system audio, encodes it with Opus and sends it on;
 * passes received sound data to the registered listeners.
 */
public class SoundServer<T> extends AbstractServer<T> 
{

	/**
	 * Set by every constructor, so it names the most recently built server.
	 */
	public static SoundServer INSTANCE;
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * Holds 204,800 bytes (800 × 256) of raw captured audio between the native callback and the
	 * encoding thread.
	 */
	private final CircularByteBuffer circularByteBuffer = new CircularByteBuffer(800 * 256);
	
	private SoundServer<T>.EncodingThread encodingThread;
	private SoundBuffer soundBuffer;
	/**
	 * Volatile because the native callback thread reads it without taking a lock.
	 */
	private volatile boolean captureAudio = false;
	/**
	 * Kept so that a format reported before capture is enabled can be sent once capture is
	 * enabled.
	 */
	private Message lastFormatMessage;
	private boolean ableToReceiveAudioFromRemoteSide = false;
	private boolean technicianRequestedAudio = false;
	private long timeOfLastAudioCapture = -1;
	
	@SuppressWarnings("unchecked")
	public SoundServer(SDesktopServerInstance<T> i, SDesktopServerController controller, AbstractTransactionReader<T> reader, AbstractTransactionWriter<T> writer) {
		
		super("SoundServer", reader, writer, controller, i);

		// notifyAll wakes any thread blocked in getInstanceOrWait.
		synchronized (INSTANCE_LOCK)
		{
			INSTANCE = this;
			INSTANCE_LOCK.notifyAll();
		}

		start();
	}

	public static SoundServer getInstanceOrWait() throws TimeoutException
	{
		synchronized (INSTANCE_LOCK)
		{
			if(INSTANCE != null)
			{
				return INSTANCE;
			}

			System.out.println("[SoundServer] Waiting 10 seconds for initialisation to complete...");

			// Waits in slices of at least 100 ms until the 10-second deadline. An interrupt stops
			// the wait with the flag restored, and a still-missing instance then gives
			// TimeoutException.
			long timeout = System.currentTimeMillis() + 10000;
			while(INSTANCE == null && System.currentTimeMillis() < timeout)
			{
				try
				{
					long diff = timeout - System.currentTimeMillis();
					INSTANCE_LOCK.wait(Math.max(100, diff));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}

			if(INSTANCE == null)
				throw new TimeoutException();

			System.out.println("[SoundServer] Initialisation complete.");

			return INSTANCE;
		}
	}

	public void setAudioCaptureAllowed()
	{
		// Runs its body only once; later calls return at once.
		if(ableToReceiveAudioFromRemoteSide)
			return;

		ableToReceiveAudioFromRemoteSide = true;
		
		// Start stream if necessary
		// Note: Only start stream capture (and NativeWinAudioUtils) if on windows vista or above
		if(OS.isWindows() && OSWin.isWindowsVistaOrAbove() 
				&& CentralDebugging.ENABLE_SYSTEM_AUDIO_CAPTURE)
		{
			// The buffer is sized as 2000 ms and writes through the server's writer; native
			// capture is then initialised with this server's handler.
			soundBuffer = new SoundBuffer(2000, (MessageWriter) mout);
			NativeWinAudioUtils.getInstance().initialise(soundCaptureHandler);
			decideWhetherToCaptureAudio();
		}
	}

	public void setCaptureAudio(boolean captureAudio)
	{
		this.technicianRequestedAudio = captureAudio;
		
		decideWhetherToCaptureAudio();
	}

	private void decideWhetherToCaptureAudio() 
	{
		
		// With both flags set, the stored format is queued and the encoder rebuilt first; if that
		// throws, capture stays off and the flag assignment below is skipped.
		if(ableToReceiveAudioFromRemoteSide && technicianRequestedAudio)
		{
			try 
			{
				
				sendFormatMessage();
			}
			catch(Throwable tt)
			{
				tt.printStackTrace();
				captureAudio = false;
				return;
			}
		}
		
		captureAudio = ableToReceiveAudioFromRemoteSide && technicianRequestedAudio;
		
	}



	private void sendFormatMessage() 
	{
		
		// Nothing happens until the native side has reported a format.
		if(lastFormatMessage != null)
		{
			System.out.println("[SoundServer] Format message is "+lastFormatMessage);
			soundBuffer.addFormatToBuffer(lastFormatMessage);
			
			// Each call builds a new encoder, replacing any previous one.
			encodingThread.setChannelCount();
		}
		
	}

	public void runServer() throws Exception 
	{
		
		//initialise opus objects
		try
		{
			// The encoding thread starts inside its constructor, before the base server loop; if
			// construction fails, the server runs on without it.
			encodingThread = new EncodingThread();
		}
		catch (Throwable t)
		{
			System.out.println("[SoundServer] [ERROR] Unable to initialise SoundServer");
			t.printStackTrace();
		}


		super.runServer();
	}

	/**
	 * Ends the buffer's sending thread along with the server.
	 */
	@Override
	protected void cleanup()
	{
		if(soundBuffer != null)
			soundBuffer.interrupt();
	}

	@Override
	public void handleMessage(final AbstractTypedSerialisableMessage m) 
	{
		// The lock is held for the whole dispatch, so listener handling is serialised. Any throw
		// is printed, and the server keeps handling later messages.
		synchronized (listeners_LOCK)
		{
			try
			{
				int type = m.getType();
				// One numeric type turns on the remote permission and another carries sound data
				// for the listeners; anything else is only logged.
				if(type == 655367)
				{
					setAudioCaptureAllowed();
				}
				else if(type == 655361)
				{
					handleRequest((SoundDataRequest) m);
				}
				else
				{
					System.out.println("unrecognised sound server message " + m);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	private void handleRequest(SoundDataRequest m) 
	{
		
		byte[] dat = m.data;
		
		// Incoming bytes are passed on unchanged, and only when this direction is enabled.
		if(CentralDebugging.ENABLE_AUDIO_TECH_TO_CUST)
		{
			if(CentralDebugging.PRINT_AUDIO_DEBUG)
				System.out.println("[SoundServer] Received " + dat.length + " bytes...");
			for (ProxiedSoundListener listener : listeners)
				listener.soundBytes(dat);
		}
		
	}

	private final Object listeners_LOCK = new Object();
	private final ArrayList<ProxiedSoundListener> listeners = new ArrayList<ProxiedSoundListener>();

	private void sendFormat(int sampleRate, int sampleSizeBits, int channels) {
		// Values go in the order rate, sample size, channels, which is the order
		// SoundBuffer.getAudioFormat reads at indices 0, 1 and 2.
		synchronized (this) {
			lastFormatMessage = new Message(655365);

			lastFormatMessage.append(sampleRate);
			lastFormatMessage.append(sampleSizeBits);
			lastFormatMessage.append(channels);
		}

		// Sent straight away only while capture is on; otherwise it waits in lastFormatMessage for
		// decideWhetherToCaptureAudio.
		if(CentralDebugging.ENABLE_SYSTEM_AUDIO_CAPTURE)
		if(captureAudio)
		{
			if(CentralDebugging.PRINT_AUDIO_DEBUG)
				System.out.println("[SoundServer] Sending format sampleRate:" + sampleRate + " sampleSizeBits:" + sampleSizeBits + " channels:" + channels);

			sendFormatMessage();
		}



	}

	private final SoundCaptureHandler soundCaptureHandler = new SoundCaptureHandler();

	@Keep 
	public class SoundCaptureHandler implements NativeAudioHandler {
		
		/**
		 * Will be called when the format for a line changes
		 */
		public void SetFormat(int sampleRate, int sampleSizeBits, int channels) {
			if(CentralDebugging.PRINT_AUDIO_DEBUG)
				System.out.println("[SoundServer] Format details are sampleRate:" + sampleRate + " sampleSizeInBits:" + sampleSizeBits + " channels:" + channels);
			sendFormat(sampleRate, sampleSizeBits, channels);
		}
		
		
		public void SetData(byte[] byteArray, int length) 
		{
			
			// Drops everything while capture is off, so nothing accumulates in the circular
			// buffer.
			if(!captureAudio) return;
			
			// An array whose every byte is 0, 1 or -1 counts as silence and is dropped.
			boolean allOnesAndZeros = true;
			for (byte b : byteArray)
			{
				if(b != 1 && b != -1 && b != 0)
				{
					allOnesAndZeros = false;
					break;
				}
			}
			if(allOnesAndZeros)
			{
				System.out.println("[SoundServer] Silence detected... ");
				return;
			}

			try
			{
				if(CentralDebugging.PRINT_AUDIO_DEBUG)
					System.out.println("[SoundServer] Capture has collected " + length + " bytes...");
				
				timeOfLastAudioCapture = System.currentTimeMillis();
				
				// Only the first length bytes are pushed.
				circularByteBuffer.push(byteArray, 0, length);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		
	}

	public static class SoundBuffer extends SoundMessageBuffer
	{

		public SoundBuffer(long sizeInMS, MessageWriterInterface messageWriter) 
		{
			super(sizeInMS, messageWriter);
		}
		
		@Override
		protected AudioFormat getAudioFormat(Message m)
		{
			
			// Builds signed, little-endian PCM from the rate, sample size and channels stored by
			// sendFormat.
			return new AudioFormat(m.getAsInt(0), 
					m.getAsInt(1), m.getAsInt(2), true, false);
			
		}


		@Override
		protected void startBatch() 
		{
			// Each batch starts a fresh message; batch appends to it and endBatch returns it, so
			// the field holds only the batch in progress.
			batchMessage = new Message(655368);
		}

		@Override
		protected void batch(Message message) 
		{
			batchMessage.append(message);
		}

		@Override
		protected Message endBatch() 
		{
			return batchMessage;
		}
		
		Message batchMessage;

		
	}

	public class EncodingThread extends Thread 
	{

		private OpusEncoder encoder;

		/**
		 * This constructs an opus encoding thread, though it doesn't initialise/allocate the underlying opus stuff
		 * it can be constructed whatever
		 */
		public EncodingThread() {
			// Starts running immediately; the encoder stays null until setChannelCount is called.
			super("OpusEncoding");
			start();
		}

		public void setChannelCount() 
		{
			
			try 
			{

				System.out.println("[SoundServer] Initialising encoder ("+OpusConfig.bitRate+")");
				
				// The encoder is fixed at 48 kHz stereo input, CELT-only and forced mono, with the
				// configured bitrate; the reported format does not change these settings.
				encoder = new OpusEncoder(48000, 2, OpusApplication.OPUS_APPLICATION_AUDIO);
				encoder.setBitrate(OpusConfig.bitRate);

				encoder.setForceMode(OpusMode.MODE_CELT_ONLY);
				encoder.setForceChannels(1); // mono
				encoder.setSignalType(OpusSignal.OPUS_SIGNAL_AUTO);

			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void run() 
		{

			int read = 0;

			// 3840 bytes is 960 stereo frames of 16-bit samples, i.e. 1920 shorts, matching the
			// 960-sample frame passed to encode: 20 ms at 48 kHz.
			byte[] sample = new byte[3840];
			short[] pcmData = new short[sample.length / 2];

			try
			{
				// Start of the current whole second; totals are logged and reset once the clock
				// passes one second beyond it.
				long timestamp = System.currentTimeMillis() - (System.currentTimeMillis() % 1000);
				long totalSourceBytes = 0;
				long totalTargetBytes = 0;
				
				while (read != -1)
				{
					// The loop ends when this returns -1; the whole array is converted whatever
					// count was read.
					read = circularByteBuffer.popFillBuffer(sample, 0, sample.length);
					OpusUtils.BytesToShorts(sample, 0, sample.length, pcmData);
					
					// 1275 bytes is the largest single Opus frame, so any encoded frame fits.
					byte[] data_packet = new byte[1275];
					Message m = new Message(655366);
					
					try 
					{
						int bytesEncoded = encoder.encode(pcmData, 0, 960, data_packet, 0,
								1275);
						
						// log totals once a second
						if(System.currentTimeMillis() > timestamp + 1000)
						{
							System.out.println("[SoundServer] Encoded totalSource:"+totalSourceBytes +
									" -> totalTarget:"+totalTargetBytes);
							
							timestamp = System.currentTimeMillis() - (System.currentTimeMillis() % 1000);
							totalSourceBytes = 0;
							totalTargetBytes = 0;
						}
						
						{
							totalSourceBytes += read;
							totalTargetBytes += bytesEncoded;
						}
						
						if(CentralDebugging.PRINT_AUDIO_DEBUG)
							System.out.println("[SoundServer] Encoded " + sample.length + " bytes to " + bytesEncoded);
						m.append(data_packet, 0, bytesEncoded);
						// Each packet is queued with its playback length from OpusConfig.
						soundBuffer.addDataToBuffer(m, OpusConfig.getOpusEncodedSampleLength(bytesEncoded));
					}
					catch (OpusException ex) {
						ex.printStackTrace();
					}
				}

			}
			catch (Throwable t) {
				t.printStackTrace();
			}

		}

	}

}
