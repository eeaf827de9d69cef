package com.syrorio.shelp.util;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.tests.Acculog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import utils.progtools.time.TimeHierarchy;
import utils.stream.StreamUtils;
import utils.switches.LocalSwitches;

/**
 * Establishes a shell NL in the background and uses it to patch a connection
 * through to a direct socket via a forwarding ID.
 */
public class SHelpNodelinkPatcher implements Runnable {

	/**
	 * Timings for the background connect; the stats are printed once run() finishes, whether it
	 * succeeds or fails.
	 */
	TimeHierarchy innerTimer = new TimeHierarchy();
	
	String host;
	int port;
	Thread th;
	NodeLink nonudp;
	
	/**
	 * Failure from run(), kept here because a Runnable cannot throw; finishPatch rethrows it after
	 * joining the thread.
	 */
	Exception x;
	
	/**
	 * Uses a new thread to establish a shell NL.
	 */
	private SHelpNodelinkPatcher(String host, int port) {
		this.host = host;
		this.port = port;
		
		// The thread starts inside the constructor, so run() may already be using host and port
		// before establishConnection returns.
		th = new Thread(this, "SHelpNodelinkPatcher-getNewNlConnection");
		th.start();
	}
	
	/**
	 * Establish a connection that will be used to patch the proxy
	 */
	public static SHelpNodelinkPatcher establishConnection(String host, int port) {
		return new SHelpNodelinkPatcher(host, port);
	}
	
	@Override
	public void run() {
		innerTimer.start("SHelpNodelinkPatcher.run()");
		
		try {
			// Establish pre-init NL
			innerTimer.start("GetSpecificConnection");
			nonudp = SHelpNodelinkConnector.getSpecificConnection(-1, host, port, null, innerTimer);
			innerTimer.stop("GetSpecificConnection");
			
			innerTimer.start("FriendlyName");
			System.out.println("[SHelpNlPatcher] Got shell NL ready for patch " + nonudp);
			nonudp.setFriendlyName("Shell NL for Patch");
			innerTimer.stop("FriendlyName");
			
			innerTimer.start("Tell the server");
			OutputStream out = nonudp.getOutputStream();
			// Handshake: both sides send the same patch magic build date. A server that echoes a
			// different value counts as incompatible.
			StreamUtils.writeLong(out, BuildDateUtil.getPatchMagicBuildDate());
			out.flush();
			innerTimer.stop("Tell the server");
			
			innerTimer.start("Hear back");
			InputStream in = nonudp.getInputStream();
			// Any read failure, including a stream that ends early, is reported as the same
			// incompatible-server IOException.
			try {
				long echoed = StreamUtils.readLong(in);
				if(BuildDateUtil.getPatchMagicBuildDate() != echoed) {
					throw new Exception();
				}
			} catch(Exception x) {
				throw new IOException("Server does not appear to be a SimpleHelp server or is an incompatible version");
			}
			innerTimer.stop("Hear back");
			
			// Caller of this class will do the patch request and wait afterwards
			
		} catch(Exception x) {
			// nonudp stays null if getSpecificConnection threw. The resulting exception is
			// swallowed so that the original failure is the one recorded.
			try {
				nonudp.stop("initial shell NL closed by patcher due to some failure " + x);
			} catch (Exception x2) {
			}
			
			this.x = x;
		} finally {
			innerTimer.stop("SHelpNodelinkPatcher.run()");
			System.out.println(innerTimer.dumpStats());
		}
	}
	
	/**
	 * The write order below is the wire format the server reads: long patch ID, int fwd ID, int
	 * conversation ID, UTF-8 node UID, boolean base-patch flag.
	 */
	public static void issuePatchRequestAndWait(NodeLink nonudp, long patchID, int fwdID, NodeLink directSocket, Node associate, boolean isBasePatch) throws Exception {
		OutputStream serverOut = nonudp.getOutputStream();
		
		// The reply conversation is opened before the request is sent, so a fast server
		// notification has somewhere to land.
		NodeLinkConversation notifyC = new NodeLinkConversation(fwdID);
		nonudp.getMyNode().setConversationOpen(notifyC, 50000l);
		
		// Sends patch ID, fwd ID, requested old conv ID, the NODE UID for the targets (loopback) and the base patch flag
		StreamUtils.writeLong(serverOut, patchID);
		StreamUtils.writeInt(serverOut, fwdID);
		if(directSocket!=null) {
			StreamUtils.writeInt(serverOut, directSocket.getConversation());
		} else {
			// With no direct socket, the request names the session key the next NodeLink will
			// take. That is presumably the one created after the patch.
			StreamUtils.writeInt(serverOut, NodeLink.peekNextSessionKey());
		}
		StreamUtils.writeStringUTF8(serverOut, associate.getUID());
		StreamUtils.writeBoolean(serverOut, isBasePatch);
		serverOut.flush();
		
		System.out.println("[NL Patch] Waiting for patch setup notification from server ("+fwdID+")");
		// Waits up to 40 s for the server's notification on the fwdID conversation.
		byte[] dat = nonudp.getMyNode().nextPacketFromSpecific(notifyC, 40000l); // Wait for server to tell us it finished the patch
		System.out.println("[NL Patch] Patch "+fwdID+" is ready ("+dat.length+" = 123?)");
	}
	
	/**
	 * Use this if you just want to create a new tunnel socket to the other side (without direct conn) <br>
	 * (Sync in / out streams are used to ensure client, server of this method is on the same remote address)
	 */
	public NodeLink finishPatch(boolean server, int patchID, NodeLink directSocket, InputStream syncIn, OutputStream syncOut, Node associate, boolean isBasePatch) throws Exception {
		return finishPatch(server, patchID, directSocket, null, syncIn, syncOut, associate, isBasePatch);
	}

	/**
	 * Interrupts the socket / tunneling and replaces it with a raw socket or data tunnel.
	 * ENSURE WITHIN A TRY/FINALLY THAT closes or reopens the streams after.
	 */
	private NodeLink finishPatch(boolean server, int patchID, NodeLink directSocket, GenericSync gsync, InputStream syncIn, OutputStream syncOut, Node associate, boolean isBasePatch) throws Exception {
		TimeHierarchy timer = new TimeHierarchy();
		timer.start("finishPatch");
		timer.start("Random");
		// The key that pairs the suppress and unsuppress calls. The finally block must release the
		// same key even on failure.
		long suppressID = new Random().nextLong();
		timer.stop("Random");
		
		try {
			
			// Suppress finish messages while the streams are temporarily disconnected
			timer.start("NodeLink.suppressFinishMessages");
			NodeLink.suppressFinishMessages(suppressID, true);
			timer.stop("NodeLink.suppressFinishMessages");
			
			// Make sure we have our system NL connection for the patch connection
			if(LocalSwitches.DEV_acculogSessionLaunch) {
				Acculog.log("[NL] Patch requested, waiting for NL connection to work with");
			}
			
			timer.start("Join");
			// Blocks until run() has finished, so nonudp is set or x holds the reason it is not.
			th.join();
			timer.stop("Join");
			
			if(LocalSwitches.DEV_acculogSessionLaunch) {
				Acculog.log("[NL] Got NL connection for patching");
			}
			
			if(x != null) {
				throw x;
			}
					
			timer.start("SecureRandom");
			// fwdID identifies this patch to the server and is later handed to useForwardingID. It
			// can be any int, including a negative one.
			int fwdID = BCUtil.getSecureRandom().nextInt();
			timer.stop("SecureRandom");
			
			// Stream established. Anounce our new conversation ID
			nonudp.getMyNode().setConversationOpen(new NodeLinkConversation(-1000000000));
			
			timer.start("issuePatchRequestAndWait");
			issuePatchRequestAndWait(nonudp, patchID, fwdID, directSocket, associate, isBasePatch);
			timer.stop("issuePatchRequestAndWait");
			
			// If we were borrowing the sockets for tunneling, we now need a real socket
			timer.start("directSocket");
			// Only when no direct socket was supplied is the shell NL torn down and replaced by a
			// forwarded NodeLink.
			if(directSocket==null) {				
				System.out.println("[NL Patch] Establishing a direct socket from new");
				
				timer.start("gettingNodes");
				Node	myhome = nonudp.getMyNode(),
						mytarget = nonudp.getTargetNode();
				timer.stop("gettingNodes");
				
				timer.start("Killing new socket");
				System.out.println("[NL Patch] Killing new socket");
				// A failure while stopping the shell is ignored; the replacement socket is built
				// from the nodes saved just above.
				try {
					if(LocalSwitches.DEV_acculogSessionLaunch) {
						Acculog.log("[NL] Clearing and stopping Node");
					}
					// Totally clear Nodelink shell
					nonudp.clearNodeAndStop("direct shell NL closed after patch");
					
				} catch(Throwable t) {
				}
				timer.stop("Killing new socket");
				
				// Make it a direct socket!
				timer.start("useForwardingID");
				System.out.println("[NL Patch] Using fwd ID " + fwdID);
				myhome.useForwardingID(fwdID);
				timer.stop("useForwardingID");
				
				if(LocalSwitches.DEV_acculogSessionLaunch) {
					Acculog.log("[NL] Syncing with remote");
				}
				
				// Both sides must get past this sync before either builds its NodeLink. The gsync
				// path and the stream handshake play the same role.
				if(gsync!=null) {
					timer.start("syncWithRemoteNow");
					gsync.syncWithRemoteNow();
					timer.stop("syncWithRemoteNow");
				} else {
					timer.start("syncWithRemoteNow2");
					StreamUtils.writeBoolean(syncOut, true);
					syncOut.flush();
					StreamUtils.readBoolean(syncIn);
					timer.stop("syncWithRemoteNow2");
				}
				
				if(LocalSwitches.DEV_acculogSessionLaunch) {
					Acculog.log("[NL] Establishing new line to remote using fwd ID (ProxyServer will forward NL packets rather than 2x NL)");
				}
				
				// Go via proxy server using the forwarding ID
				timer.start("Creating NodeLink");
				
				System.out.println("[NL Patch] Trying to establish new socket from " + myhome + " to " + mytarget + " using fwd ID");
				
				// The server side waits for an incoming link, while the client side connects to
				// mytarget. The arguments are a 40000 value and a 180 s value.
				if(server) {
					directSocket = new NodeLink(myhome, 40000, 180000l, false, false);
				} else {
					directSocket = new NodeLink(myhome, mytarget, 40000, 180000l, false, false);
				}
								
				if(LocalSwitches.DEV_acculogSessionLaunch) {
					Acculog.log("[NL] Patch finished");
				}
				
				// Carry over the connection type from the shell NL
				directSocket.getStats().type = nonudp.getStats().type;
				timer.stop("Creating NodeLink");
			}
			
			timer.stop("directSocket");
			
			return directSocket;
			
		} catch(Exception e) {
			try {
				nonudp.stop("shell NL closed by patcher due to some failure " + e);
			} catch (Exception x2) {
			}
			throw e;
		} finally {
			NodeLink.suppressFinishMessages(suppressID, false);
			
			timer.stop("finishPatch");
			System.out.println(timer.dumpStats());
		}
	}

}
