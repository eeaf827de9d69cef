/*
 * Holds one session's servers and coordinates their shutdown. Subclasses supply the concrete
 * screen, input, chat and async servers and the transport, and the shared serversList is what
 * cleanUp and restoreSettingsAndCleanUp walk. Helper methods forward to whichever server is
 * present and do nothing when its getter returns null. Shutdown has two guarded entry points:
 * died() closes sockets, waits for the links to stop and asks the controller to recheck
 * connections, while restoreSettingsAndCleanUp() kills, restores and kills again before dropping
 * the gui and controller references; each runs its body at most once.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.RunCommand;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.util.P2PSock;

import java.io.IOException;
import java.util.ArrayList;

import valriza.message.Message;

import utils.progtools.threads.ThreadUtils;
import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * Base class for a single session's set of servers (screen, input, chat, async...)
 */
public abstract class SDesktopServerInstance<T> implements ServerConnection, MouseLocationProvider
{

	protected final ConnectionSettings settings;

	private ServerUserInterfaceFetcher gui;

	protected SDesktopServerController controller;
	
	private final BasicTechUser user;

	/**
	 * Wall-clock millisecond time of construction, reported as the connection time.
	 */
	private final long started;
	
	/**
	 * Walked by cleanUp and by the restore loop; the restore loop skips null entries.
	 */
	protected ArrayList<AbstractServer<T>> serversList = new ArrayList<AbstractServer<T>>();
	
	public abstract int getMaxMeasuredReadRate(boolean direct);
	
	public abstract void closeSockets(String string);

	public abstract boolean isAlive();

	public abstract AbstractScreenServer<T> getScreenServer();
	
	public abstract InputServer<T> getInputServer();
	
	public abstract ChatServer<T> getChatServer();
	
	public abstract AsyncServer<T> getAsyncServer();
	
	public abstract void sendMessageToServer_Unencrypted(
			AbstractSerialisableMessage m, boolean flushAndWait50ms)
			throws Exception;

	
	
	public SDesktopServerInstance(ServerUserInterfaceFetcher gui, SDesktopServerController controller, 
			BasicTechUser user,
			ConnectionSettings settings) 
	{
		System.out.println("[SDesktopServerInstance] About to spin up all session servers");
		
		this.gui = gui;
		this.controller = controller;
		this.user = user;
		this.settings = settings;
		started = System.currentTimeMillis();
		
	}


	public final void notifySlowCapture() 
	{
		getAsyncServer().notifySlowCapture();
	}

	/**
	 * Calls die() on every listed server; a throw from one is swallowed so the rest are still
	 * stopped.
	 */
	public void cleanUp() 
	{
		
		for(AbstractServer server : serversList)
		{
			try 
			{
				server.die();
			} 
			catch (Throwable e) {}
		}
		
	}

	@Override
	public long getConnectionTime() { return started; }
	
	@Override
	public BasicTechUser getUser() { return user; }
	
	@Override
	public String getHost() { return settings.host; }
	
	/**
	 * No-op when there is no input server.
	 */
	public void doCAD() 
	{
		
		InputServer inputServer = getInputServer();
		if(inputServer == null) return;
		inputServer.doCAD();
		
	}

	/**
	 * Formats as username@host, e.g. username "sam" and host "pc1" give "sam@pc1".
	 */
	public String toString() {
		return user.username+"@"+getHost();
	}

	protected void log(String msg) 
	{
		
		System.out.println(msg);
	}

	public boolean isUDPConnection() { return false; }



	/**
	 * Set inside cleanup_LOCK on the first run, so later calls only log.
	 */
	private boolean cleanedUp = false;
	private final Object cleanup_LOCK = new Object();
	/**
	 * Kills all servers, restores their settings, waits and kills them again.
	 * Only runs once per instance.
	 */
	public void restoreSettingsAndCleanUp()
	{
		synchronized(cleanup_LOCK)
		{
			
		System.out.println("[ServerInstance] ["+hashCode()+"] cleaning up");
		
		try {
		
			if(!cleanedUp) 
			{
						
				cleanedUp = true;
				cleanUp();
	
				// True when the controller reports zero live connections for this instance; each
				// server receives that flag for its restore.
				boolean lastConnectionAlive = controller.getLiveConnectionCount(this) == 0;
					  
				//restore settings
				for(AbstractServer server : serversList)
				{
					if(server != null) server.restoreSettings(lastConnectionAlive);
				}
		

				
		
				// Three-second pause between the restore pass and the second die pass; the lock is
				// held throughout, so a concurrent caller blocks for that time.
				try { Thread.sleep(3000); } catch (Throwable tt) {  }
				cleanUp();
				
				// Released only after the second die pass has run.
				gui = null;
				controller = null;
				
			}

		
		} 
		catch (Exception x) { 
        	
        	x.printStackTrace(); 
        	
        }		

			
			
		}

	}

	private final Object die_LOCK = new Object();
	private boolean diedAlready = false;
	/**
	 * Only the first call proceeds; the flag is flipped under die_LOCK so concurrent callers
	 * cannot both pass.
	 */
	public void died() 
	{
		// Taken first: another server's cleanup may drop the controller while this one waits below.
		SDesktopServerController controller = this.controller;
		
		synchronized(die_LOCK)
		{
			if(diedAlready) return;
			else diedAlready = true;
		}
		
		closeSockets("SDServerInstance died");
		// The links stop on another thread; the check below counts this instance dead only once they have.
		// That cleanup also interrupts this thread, so an interrupt does not end the wait.
		boolean interrupted = false;
		// Polls isAlive every 100 ms for at most 50 rounds, so the wait is capped at about 5
		// seconds before checkConnections runs regardless.
		for (int i = 0; i < 50 && isAlive(); i++)
		{
			try { Thread.sleep(100); } catch (InterruptedException e) { interrupted = true; }
		}
		// Restores the interrupt status swallowed by the sleeps so callers higher up still see it.
		if (interrupted) Thread.currentThread().interrupt();
		try 
		{
		// Uses the copy taken at entry; any failure here is ignored.
		controller.checkConnections();
		} catch (Exception x) {}
	
	}



	/**
	 * An IOException from the async server is swallowed, so this never throws it.
	 */
	public void warnPoorConnection() {
		
		try 
		{
			AsyncServer<T> asyncServer = getAsyncServer();
			if(asyncServer != null) asyncServer.warnPoorConnection();
		}
		catch(IOException x) {  }
		
	}

	/**
	 * Unlike warnPoorConnection, IO failures propagate to the caller; with no chat server nothing
	 * is sent.
	 */
	public void broadcastMessage(Message m)
			throws IOException 
	{
		ChatServer chatServer = getChatServer();
		if(chatServer != null) chatServer.broadcastMessage(m);
	}

	public void disableTechnicianReconnects() 
	{
		
		// The lookup and the stop run on a new thread named ReconnectStopper, so the caller
		// returns without waiting for them.
		ThreadUtils.runInThread("ReconnectStopper", true, ()->
		{	AsyncServer<T> asyncServer = getAsyncServer();
			if(asyncServer != null) asyncServer.stopTechnicianReconnects(); });
		
	}

	/**
	 * This and the transport and rate methods below are no-ops or neutral values (null stats, zero
	 * rate, no flow control) in the base class.
	 */
	public void setBandwidthLimit(int kBps)
	{
		
	}

	public void reestablishNonUdpTransport(int thisType, long id) {
		
	}

	public void reestablishDirectTcpTransport(Message hosts, int remotePort, P2PSock p2p) {
		
	}

	public void reestablishUdpTransport(boolean direct, boolean allowPortScan, int maxMeasuredRate) {
		
	}

	public void clearDirectSocketReadRate() {
		
	}

	public com.syrorio.nodelink.NodeLinkStats getSessionStats() { return null; }
	
	public abstract boolean ownsSocket(NodeLink nb);

	public double getCurrentFlowRateKB() { return 0; }

	public boolean isUsingFlowControl() { return false; }

	public abstract void flushAllBuffers(int timeout) throws InterruptedException;

	/**
	 * One-shot thread per request. The mouse-mover path is taken only when elevation is asked for
	 * and a static MouseMover exists; otherwise the plain path runs with the same command,
	 * directory and elevate flag.
	 */
	static class CommandRunner extends Thread
	{
		private final RunCommand request;
		
		CommandRunner(RunCommand request)
		{
			this.request = request;
		}

		@Override
		public void run() 
		{
			if(request.elevate && MouseMover.getStaticMouseMover() != null)
			{
				System.out.println("[CommandRunner] Issuing run via mmove");
				MouseMover.runCommand(request.command, request.directory, request.elevate, true);
			}
			else
			{
				System.out.println("[CommandRunner] Issuing run without mmove");
				MouseMover.runCommand(request.command, request.directory, request.elevate, false);
			}
		}
	};
	
	/**
	 * Starts a fresh CommandRunner for every request and returns at once; nothing joins or tracks
	 * the threads.
	 */
	public void runCommand(RunCommand request) 
	{
		System.out.println("[AsyncServer] Asked to run "+request.command);
		new CommandRunner(request).start();
	}
	
	
}
