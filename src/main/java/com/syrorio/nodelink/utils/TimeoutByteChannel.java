package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Objects;

import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;

class TimeoutByteChannel implements ByteChannel, TimeoutMapListener<TimeoutByteChannel,TimeoutByteChannel>  {
	private static final TimeoutMap<TimeoutByteChannel,TimeoutByteChannel> timeouts = new TimeoutMap<>("WorkingNioSslSocket-Timeouts", 1000);
	private final VerboseSocket socket;
	final ByteChannel channel;

	public TimeoutByteChannel(VerboseSocket socket, ByteChannel channel) {
		this.socket = socket;
		this.channel = channel;
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		return channel.write(src);
	}
	long lastTimeoutAdd = 0;
	long lastTimeoutValue = 0;
	volatile Thread readThread = null;
	
	boolean timedOut = false;
	
	@Override
	public int read(ByteBuffer dst) throws IOException {
		long timeout = socket.getSoTimeout();
		long T = System.currentTimeMillis();
		if( timeout > 0 || lastTimeoutValue != timeout ) {
			lastTimeoutAdd = T;
			lastTimeoutValue = timeout;

			if( timeout > 0 ) 
				timeouts.put( this, this, socket.getSoTimeout(), this );
			else
				timeouts.remove( this );
		}
		if( timeout > 0 )
			this.readThread = Thread.currentThread();
		else
			this.readThread = null;
		boolean done = false;
		try {
			int n = channel.read(dst);
			done = true;
			return n;
		} finally {
			synchronized( this ) {
				this.readThread = null;
				if( timedOut ) {
					timedOut = false;
					if( done )
						Thread.interrupted();
					else
						throw socket.new SocketTimeoutException("Timed out while reading from socket "+socket.s+" ("+(System.currentTimeMillis()-T)+" > "+socket.s.getSoTimeout()+")");
				}
			}
		}
	}
	@Override
	public boolean isOpen() {return channel.isOpen();}
	@Override
	public void close() throws IOException {channel.close();}
	
	@Override
	public synchronized void objectTimedOut(TimeoutByteChannel key, TimeoutByteChannel val) {
		Thread target = this.readThread;
		if( target != null ) { 
			this.timedOut = true;
			target.interrupt();

		}
	}
}
