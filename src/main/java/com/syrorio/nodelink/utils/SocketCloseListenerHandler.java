package com.syrorio.nodelink.utils;

import java.net.Socket;

import utils.centraldebugging.AbstractCentralDebugging;
import utils.progtools.SocketCloseTimeoutMap;

public class SocketCloseListenerHandler implements SocketCloseTimeoutMap.SocketTimeoutMapListener {

	public static final SocketCloseListenerHandler INSTANCE = new SocketCloseListenerHandler();
	
	private SocketCloseListenerHandler() {
		
	}
	
	@Override
	public void socketClosedAll(String name, Socket key, String reason) {
		if( AbstractCentralDebugging.VERBOSE_SOCKET_CLOSURES )
			System.out.println("[SocketCloseMap "+name+"] Socket closed ("+reason+"): "+key);
	}
}
