/*
 * Posts a request body over HttpURLConnection and returns the response stream, with one instance
 * acting as both factory and client. doPost opens the connection and retries when setup throws an
 * IllegalArgumentException whose message names a protocol from the https.protocols system
 * property. Before the next attempt, it removes that protocol from the property. It writes an
 * initial block followed by chunks taken from a blocking queue, and it keeps the connection and
 * response stream so close can release them. Because newClient returns this, every client shares
 * that state.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.http.extend.HttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import utils.files.FileUtil;
import utils.networking.URLUtil;
import utils.progtools.net.DummyTrustManager;

public class DefaultHttpClientFactory implements HttpClientFactory, HttpRequestPoster
{
	static
	{
		// Sets default connect and read timeouts of 15000 ms for URL connections, once, when the
		// class loads.
		System.setProperty("sun.net.client.defaultConnectTimeout", "15000");
		System.setProperty("sun.net.client.defaultReadTimeout", "15000");
	}
	
	public static String MIME_IMAGE="image/png";
	public static String MIME_AUDIO="audio/x-wav";
	public static String MIME_PLAINTEXT="text/plain";
	public static String MIME_HTML="text/html";
	/**
	 * Content-Type sent with each post; setting it to null omits the header.
	 */
	public static String MIME_TYPE = "application/octet-stream";
	
	@Override
	public HttpRequestPoster newClient()
	{
		// Returns the same instance, so every client it hands out shares the stored connection and
		// stream.
		return this;
	}
	
	private HttpURLConnection lastconn;
	private boolean acceptAnySslCert = false;
	
	/**
	 * Specify true to accept all certificates without verification in https:// URLs.
	 * This is an insecure connection that can be set for dev use. 
	 */
	public void setAcceptAnySslCert(boolean b)
	{
		this.acceptAnySslCert = b;
	}

	private static ArrayList<String> getSupportedProtocolsList()
	{
		// Splits the https.protocols property on commas and trims each entry; the list is empty
		// when the property is unset.
		ArrayList<String> supportedProtocols = new ArrayList<>();
		String property = System.getProperty("https.protocols");
		if (property != null)
		{
			String[] protocols = property.split(",");
			for (String s : protocols)
			{
				supportedProtocols.add(s.trim());
			}
		}
		return supportedProtocols;
	}

	private static void handlePossibleDowngradeException(ArrayList<String> supportedProtocols, java.lang.IllegalArgumentException ex)
	{
		String message = ex.getMessage();
		
		// A downgrade is recognised only when the message equals one of the listed protocols,
		// ignoring case. For example, with https.protocols set to "TLSv1.3, TLSv1.2" and the
		// message TLSv1.3, the property becomes "TLSv1.2" and the caller retries.
		if (message != null && !supportedProtocols.isEmpty())
		{
			System.out.println("[DefaultHttpClientFactory] Failed with " + ex.getClass().getName() + ": " + message);
			String match = null;
			for (String protocol : supportedProtocols)
			{
				if (protocol.equalsIgnoreCase(message))
				{
					match = protocol;
					break;
				}
			}
			if (match != null && supportedProtocols.remove(match))
			{
				// Remove protocol from property value and set it back to System actually, making it attempt to revert to lower protocols
				StringBuilder newProperty = new StringBuilder();
				for (int i = 0; i < supportedProtocols.size(); i++)
				{
					if (i > 0) newProperty.append(",");
					newProperty.append(supportedProtocols.get(i));
				}
				System.setProperty("https.protocols", newProperty.toString());
				return;
			}
		}
		// Re-throw previous exception if we couldn't detect downgrade
		throw ex;
	}

	@Override
	public InputStream doPost(URL url, byte[] initialPost, int contentLen, BlockingObjectInputStream<byte[]> tosend) throws Exception
	{
		ArrayList<String> supportedProtocolsList = getSupportedProtocolsList();
		boolean success = false;
		
		HttpURLConnection conn = null;
		// Allows one attempt per listed protocol plus one, for example three for two protocols;
		// each IllegalArgumentException uses up one attempt.
		int maxTries = 1;
		if (supportedProtocolsList != null)
		{
			maxTries = supportedProtocolsList.size() + 1;
		}
		while (!success)
		{
			try
			{
				
				conn = (HttpURLConnection) URLUtil.getURLConnection(url);
				conn.setUseCaches(false);
				// With acceptAnySslCert set, https connections get a hostname verifier that
				// returns true for any host and a socket factory built on DummyTrustManager. If
				// building that context fails, the error is ignored and the default factory stays.
				if (conn instanceof HttpsURLConnection && acceptAnySslCert)
				{
					((HttpsURLConnection) conn).setHostnameVerifier((rserver, sses) -> true);
					try
					{

						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, new TrustManager[] { new DummyTrustManager() }, new SecureRandom());
						((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
					}
					catch (Exception x)
					{
					}
				}
				
				// With a positive contentLen, the total length including the initial block is
				// declared up front, so the bytes written must add up to exactly that.
				if (contentLen > 0) conn.setFixedLengthStreamingMode(contentLen + initialPost.length);
				conn.setDoOutput(true);
				if (MIME_TYPE != null)
				{
					conn.setRequestProperty("Content-Type", MIME_TYPE);
				}
				conn.connect();
				success = true;
			}
			catch (java.lang.IllegalArgumentException ex)
			{
				// Rethrows once the retries are used up
				if (--maxTries <= 0) throw ex;
				handlePossibleDowngradeException(supportedProtocolsList, ex);
			}
			
		}
		// The request body is the initial block followed by chunks from tosend, and the output
		// stream is closed whether or not the writing fails.
		OutputStream outputStreamToClose = conn.getOutputStream();
		try
		{
			outputStreamToClose.write(initialPost);
			outputStreamToClose.flush();
			if (contentLen > 0)
			{
				int N = 0;
				while (N != -1)
				{
					byte[] dat = tosend.next();
					outputStreamToClose.write(dat);
					outputStreamToClose.flush();
				}
			}
		}
		finally
		{
			FileUtil.robustClose(outputStreamToClose);
		}
		
		// Kept so that close can release the response stream and disconnect.
		lastconn = conn;
		inputStreamToClose = conn.getInputStream();
		return inputStreamToClose;
	}

	InputStream inputStreamToClose;
	
	@Override
	public void close()
	{
		try
		{
			// Any Throwable here, such as one from a null lastconn, is swallowed so the disconnect
			// below still runs.
			FileUtil.robustClose(inputStreamToClose);
			inputStreamToClose = null;

			this.lastconn.setFixedLengthStreamingMode(0);
		}
		catch (Throwable t)
		{
		}
		try
		{
			if (lastconn != null)
			{
				
				try
				{
					lastconn.disconnect();
				}
				finally
				{
					// Cleared even if disconnect throws, so a later close skips the disconnect.
					lastconn = null;
				}
			}
		}
		catch (Throwable t)
		{
		}
	}
}
