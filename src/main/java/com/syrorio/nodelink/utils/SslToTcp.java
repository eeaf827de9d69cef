package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import utils.networking.URLUtil;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;
import utils.progtools.net.DummyTrustManager;
import utils.progtools.threads.ThreadManager;
import utils.stream.StreamUtils;

public class SslToTcp {

	public static boolean LOCAL_SOCKET_CREATE_VERBOSE = false;
	public static boolean ACCEPT_ONLY_SSL_CONNECTIONS = false;
	
	static class SocketClose implements TimeoutMapListener<String,Socket> {
		@Override
		public void objectTimedOut(String key, Socket socket) {
			try {
				socket.close();
			} catch( Throwable t ) { }
		}
	}

	final static TimeoutMap.TimeoutSet<Socket> shutdown = new TimeoutMap.TimeoutSet<Socket>("SslToTcp-Shutdown", 5000);
	static final SocketClose shutdownHandler = new SocketClose();
	static final Object pool_LOCK = new Object();
	private static final TimeoutHandler handler = new TimeoutHandler();
	private static final TimeoutMap<Socket,Socket> timeout = new TimeoutMap<Socket,Socket>("SslToTcp");

	static class TimeoutHandler implements TimeoutMapListener<Socket,Socket> {
		@Override
		public void objectTimedOut(Socket sock, Socket val) {
			try {
				if( SslToTcp.LOCAL_SOCKET_CREATE_VERBOSE )
					System.out.println("[SSLTT] "+sock+" timed out, closing");
				sock.close();
			} catch( Throwable t ) {
				t.printStackTrace();
			}
		}
	}

	static final Object pack_LOCK = new Object();
	public static final ThreadManager packCleanupThreadManager = new ThreadManager("SocketPackCleanup", 1);
	
	private static boolean GRAB_UNDERLYING_TCP_SOCKETS = true;
	
	private static String[] possibleAcceptedCiphers = null;
	private static String[] enabledCiphers = null;
	private static String[] possibleAcceptedProtocols = null;
	private static String[] enabledProtocols = null;

	public static Socket createSslMappedTcpSocket( String host, int port ) throws IOException {
		try {
			setupSslAndHttpsToAcceptAllCerts();
		}catch( Exception x ) {
			x.printStackTrace();
		}
		
		String url = 
				"https://"+host+":"+port+"/"+
				"---nl---sh---connect---XXX";
		
		HttpsURLConnection conn = (HttpsURLConnection) URLUtil.getURLConnection(new URL(url));
		conn.setHostnameVerifier( trustAllHosts ); //Accept all hostnames

		final IntrospectingSSLSocketFactory factory = new IntrospectingSSLSocketFactory( ssc.getSocketFactory() );
		conn.setSSLSocketFactory( factory );
		conn.connect();
		conn.getInputStream().read();
		
		Socket mysock = factory.latestSslSock;
		System.out.println( "[SslTcpClient] Client got socket "+mysock);
		
		
			writeMarker( mysock.getOutputStream() );
			readUntilReady("[SslTcpClient] ", mysock.getInputStream() );

			boolean supported = StreamUtils.readBoolean( mysock.getInputStream() );
			if( supported ) {

				SocketsRef ref = new SocketsRef();
				ref.conn = conn;
				ref.sslsock = factory.latestSslSock;
				ref.tcpsock = new WeakReference<Socket>(factory.latestTcpSock);
				sslrefs.add(ref);
				
				for( int i=0; i<sslrefs.size(); i++ ) {
					SocketsRef test = sslrefs.get(i);
					if( test.tcpsock.get() == null ) {
						sslrefs.remove(i--);
					}
				}
				
				
				StreamUtils.writeBoolean( mysock.getOutputStream(), true);
				mysock.getOutputStream().flush();
				
				mysock = factory.latestTcpSock;
				readUntilReady("[SslTcpClient] ", mysock.getInputStream() );
				writeCrud( mysock.getOutputStream() );

				StreamUtils.readBoolean( mysock.getInputStream() );

				// detach the SSL socket from the underlying socket implementation
				try {
					Field field = Socket.class.getDeclaredField("impl");
					field.setAccessible(true);
					field.set( factory.latestSslSock, null );
				} catch( Throwable t ) {
					t.printStackTrace();
				}
				
				writeMarker( mysock.getOutputStream() );
				return mysock;
			} else {
				
				StreamUtils.writeBoolean( mysock.getOutputStream(), true);
				mysock.getOutputStream().flush();
				return mysock;
			}
	}
	
	private static class SocketsRef {
		Object conn;
		Object sslsock;
		WeakReference<Socket> tcpsock;
	}
	

	final static ArrayList<SocketsRef> sslrefs = new ArrayList<SocketsRef>();
	public static final KeystoreConfig KEYSTORE = new KeystoreConfig();

	private static void writeCrud( OutputStream out ) throws IOException {
		for( int i=0; i<5000; i++ ) {
			out.write('%');
			if( i%100 == 0 ) out.flush();
		}
		out.flush();
	}

	private static void writeMarker( OutputStream out ) throws IOException {
		for( int i=0; i<1000; i++ ) {
			out.write('$');
			if( i%100 == 0 ) out.flush();
		}
		out.flush();
		
		for( int i=0; i<50; i++ )
			out.write('-');
		out.flush();
	}
	

	
	private static void readUntilReady( String name, InputStream in ) throws IOException {
		int count = 0;
		int n=in.read();
		while( n != -1 ) {
			
			if( n == '$' ) {
				count++;
			} else {
				count = 0;
			}
			n=in.read();

			if( count == 50 ) 
				break;
		}
		count = 0;
		while( n != -1 ) {
			if( n == '-' ) {
				count++;
			} else {
				count = 0;
			}
			if( count == 50 ) 
				break;
			n=in.read();
		}
	}
	
	public static String[] getPossibleAcceptedCiphers() {
		if( possibleAcceptedCiphers == null ) {
			possibleAcceptedCiphers = SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS; 
		}
		return possibleAcceptedCiphers;
	}
	
	public static String[] getPossibleAcceptedProtocols() {
		if( possibleAcceptedProtocols == null ) {
			possibleAcceptedProtocols = SSLCipherSuiteHelper.DEFAULT_GOOD_PROTOCOLS;
		}
		return possibleAcceptedProtocols;
	}

	final static Object SSL_LOCK = new Object();
	static boolean SSL_LOADED = false;

	static SSLContext ssc;
	public static SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
		setupSslAndHttpsToAcceptAllCerts();
		return ssc;
	}
	private static void setupSslAndHttpsToAcceptAllCerts() throws NoSuchAlgorithmException, KeyManagementException {
		synchronized( SSL_LOCK ) {
		
			if( !SSL_LOADED ) {
				ssc = SSLContext.getInstance("SSL");
				final KeyManagerFactory keyManagerFactory = KEYSTORE.load();

				if( keyManagerFactory != null )
					ssc.init( keyManagerFactory.getKeyManagers(), trustAllCerts, new SecureRandom()); //Don't worry about validating certs
				else
					ssc.init( null, trustAllCerts, new SecureRandom() ); //Don't worry about validating certs

				SSL_LOADED = true;
			}
		}
	}
	
	private static final HostnameVerifier trustAllHosts = (host, session) -> {
		if( !host.equals(session.getPeerHost()) ) {
		}
		return true;
	};
	private static final TrustManager[] trustAllCerts 
	= new TrustManager [] { new DummyTrustManager() };

	public static class IntrospectingSSLSocketFactory extends SSLSocketFactory {
		final SSLSocketFactory factory;
		
		public IntrospectingSSLSocketFactory(SSLSocketFactory factory) {
			this.factory = factory;
		}
		
		Socket latestSslSock;
		Socket latestTcpSock;
		
		private void setup(Socket s) {
			final String[] suites=((SSLSocket)s).getSupportedCipherSuites();
			((SSLSocket)s).setEnabledCipherSuites(suites);
			
	        ((SSLSocket) s).setWantClientAuth( false );
	        ((SSLSocket) s).setNeedClientAuth( false );
		}

		@Override
		public Socket createSocket(Socket s, final String host,
				final int port, final boolean autoClose)
				throws IOException {
			Socket s2 = factory.createSocket(s, host, port, true);
			setup(s2);
			latestTcpSock = s;
			latestSslSock = s2;
			return s2;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return createSocket(host,port,null,-1);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return createSocket(host.getHostAddress(),port,null,-1);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localaddr,
				int localport) throws IOException {
			
			if( !GRAB_UNDERLYING_TCP_SOCKETS ) {
				Socket s = factory.createSocket();
				setup(s);
				if( localaddr != null )
					s.bind(new InetSocketAddress(localaddr, localport));
				s.connect(new InetSocketAddress(host, port));
				latestSslSock = s;
				return s;
			} else {
				Socket s;
				if( localaddr != null )
					s = new Socket(host,port,localaddr,localport);
				else
					s = new Socket(host,port);
				
				return createSocket(s, host, port, true);
			}
		}

		@Override
		public Socket createSocket(InetAddress host, int port,
				InetAddress localHost, int localPort) throws IOException {
			return createSocket(host.getHostAddress(),port,localHost,localPort);
		}
	}

}
