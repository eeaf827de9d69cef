package utils.sound.util;

import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;

import valriza.message.Message;

import utils.message.MessageWriterInterface;
import utils.progtools.clock.TimingClock;

/**
 * This class provides common functionality for writing a single message for a
 * a short section of audio.
 */
public abstract class SoundMessageBuffer extends Thread {

	private AudioFormat formatOfNewPackets = null; // the format of the newest packets
	private AudioFormat formatOfOldestPackets = null;

	private long currentBufferSizeInMS = 0;
	private long maxBufferSizeInMS = 0;
	private MessageWriterInterface messageWriter;


	private final Object LOCK = new Object();
	private boolean die = false;
	private LinkedList<AudioMessage> buffer = new LinkedList<>();

	/**
	 * A buffer entry is either an audio data message with a play time, or a format message whose
	 * play time stays 0.
	 */
	private class AudioMessage {
		boolean isDataMessage;
		long audioTimeMS;
		Message source;

		public AudioMessage(Message message, boolean isDataMessage) {
			source = message;
			this.isDataMessage = isDataMessage;
		}
	}

	protected abstract AudioFormat getAudioFormat(Message source);



	/**
	 * Create a Sound Stream Buffer.
	 * @param sizeInMS The biggest permissable batch of audio in milliseconds
	 * @param messageWriter Optionally define a messageWriter for reading from the buffer rather than handling it yourself with subclassed methods. Pass null to ignore.
	 */
	public SoundMessageBuffer(long sizeInMS, MessageWriterInterface messageWriter) {
		maxBufferSizeInMS = sizeInMS;
		this.messageWriter = messageWriter;
		if (messageWriter != null) {
			start();
		}
	}

	/**
	 * Add a Message to the Buffer, making sure that its size does not go
	 * above the biggest permissable batch size;
	 * @param m
	 * @param audioTimeMS The time in MS it will take to play this message
	 */
	public void addDataToBuffer(Message m, long audioTimeMS) {

		// Audio that arrives before any format message is dropped, since it could not be decoded.
		if (formatOfNewPackets == null) {
			return;
		}

		AudioMessage audioMessage = new AudioMessage(m, true);
		audioMessage.audioTimeMS = audioTimeMS;
		

		synchronized (LOCK) {

			buffer.add(audioMessage);

			currentBufferSizeInMS += audioMessage.audioTimeMS;
			// This is true when the head is a format message, so the head is
			// kept in place and trimming starts at index 1.
			boolean headIsAudioFormatMessage = buffer.size() > 0 && !buffer.getFirst().isDataMessage;

			// Trims the oldest audio until the buffered play time fits maxBufferSizeInMS, keeping
			// format messages so that later audio can still be decoded.
			while (currentBufferSizeInMS > maxBufferSizeInMS) {

				int index = 0;

				if (headIsAudioFormatMessage) {
					index = 1;
					if (buffer.size() <= 1) {
						break;
					}
				} else {
					if (buffer.size() == 0) {
						break;
					}
				}
				AudioMessage oldMessage = buffer.get(index);

				if (oldMessage.isDataMessage) {
					oldMessage = buffer.remove(index);
					currentBufferSizeInMS -= oldMessage.audioTimeMS;
				} else {
					if (headIsAudioFormatMessage) {
						buffer.removeFirst();
						// When the head is removed, the next entry becomes the head and its format
						// is taken as the oldest format.
						formatOfOldestPackets = getAudioFormat(buffer.getFirst().source);
					} else { // header should be deleted
						// The first format message met is left in place, and the next format
						// message found at index 1 replaces it.
						headIsAudioFormatMessage = true;
					}
				}
			}

			// Wakes run(), which waits on LOCK while the buffer is empty.
			LOCK.notify();
		}

	}

	/**
	 * Add a Format Message to the Buffer
	 * @param m
	 */
	public void addFormatToBuffer(Message m) {
		AudioFormat format = getAudioFormat(m);
		synchronized (LOCK) {
			formatOfNewPackets = format;
			if (formatOfOldestPackets == null) {
				formatOfOldestPackets = format;
			}
			buffer.add(new AudioMessage(m, false));

			LOCK.notify();
		}
	}

	/**
	 * Called before a number of batches are written to the buffer
	 */
	protected abstract void startBatch();

	/**
	 * 
	 * @param m Add this Message to the batch
	 */
	protected abstract void batch(Message m);

	/**
	 * Called when the buffer is empty, the audio limit has been reached, or the timelimit is over.
	 * End the batch, return the appropriate Message for sending/handling
	 * @return the Message to send
	 */
	protected abstract Message endBatch();

	/**
	 * Catch all messages from the encoder and send out/deal with them as appropriate
	 */
	public void run() {
		while (!die) {
			startBatch();

			boolean empty;

			Message messageToSend;

			synchronized (LOCK) {

				// notify() from an add method ends the wait; an interrupt ends the thread.
				while (buffer.size() == 0) {
					try {
						LOCK.wait();
					} catch (InterruptedException e) {
						return;
					}
				}

				long batchBufferTimeMS = 0;
				long startBatchTime = TimingClock.currentTimeMillis();

				while (buffer.size() > 0) {
					AudioMessage message = buffer.removeFirst();
					currentBufferSizeInMS -= message.audioTimeMS;
					batch(message.source);
					batchBufferTimeMS += message.audioTimeMS;
				}

				// A batch keeps collecting until it holds 75 ms of audio or 75 ms of wall time has
				// passed, whichever comes first. For example, three 20 ms packets give 60 ms, so
				// it waits up to the rest of the 75 ms for more.
				final long BATCH_TIMELIMIT = 75;
				while (batchBufferTimeMS < BATCH_TIMELIMIT && TimingClock.currentTimeMillis() - startBatchTime < BATCH_TIMELIMIT) {
					try {
						long timeout = BATCH_TIMELIMIT - (TimingClock.currentTimeMillis() - startBatchTime);
						// The remaining time can reach 0 or less between the loop check and this
						// point, and wait(0) would block with no time limit.
						if (timeout > 0) {
							LOCK.wait(timeout);
						}
					} catch (InterruptedException e) {
						// This batch is still sent, then the thread ends.
						die = true;
					}
					while (buffer.size() > 0){
						AudioMessage message = buffer.removeFirst();
						currentBufferSizeInMS -= message.audioTimeMS;
						batch(message.source);
						batchBufferTimeMS += message.audioTimeMS;
					}
				}

				// Calling this inside the lock means a backlog is detected; then writeNoFlush lets
				// the next batch follow without a flush.
				empty = buffer.size() == 0;

				messageToSend = endBatch();
			}


			try {
				if (empty) {
					messageWriter.write(messageToSend);
				} else {
					messageWriter.writeNoFlush(messageToSend);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}
	}


}
