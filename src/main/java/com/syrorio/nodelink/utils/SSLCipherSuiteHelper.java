package com.syrorio.nodelink.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.net.ssl.SSLEngine;

import utils.progtools.arrays.ArrayUtils;

public class SSLCipherSuiteHelper {

	public static final String[] DEFAULT_GOOD_CIPHERS_v1 = { 
		"SSL_RSA_WITH_RC4_128_MD5", //<-- avoid if possible
		"SSL_RSA_WITH_RC4_128_SHA", //<-- avoid if possible
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_256_CBC_SHA",
	};
	public static final String[] DEFAULT_GOOD_CIPHERS_v2 = { 
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 

		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
		
		"TLS_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_256_CBC_SHA",
		
		"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",  //right after old non-gcm variants 
		"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",  //right after old non-gcm variants
	};
	public static final String[] IOS_CIPHERS = {
	    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
	    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
	    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
	    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 
	    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 
	    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 

	    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
	    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
	    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
	    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
	    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
	};
	public static final String[] DEFAULT_GOOD_CIPHERS = 
		ArrayUtils.concat(
				IOS_CIPHERS,
				new String[] {
				"TLS_AES_128_GCM_SHA256",
				"TLS_AES_256_GCM_SHA384",
				"TLS_CHACHA20_POLY1305_SHA256",
				
				"TLS_RSA_WITH_AES_128_CBC_SHA",
				"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
				"TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
				"TLS_RSA_WITH_AES_256_CBC_SHA",
				
				"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",  //right after old non-gcm variants 
				"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",  //right after old non-gcm variants
		});
	
	public static final String[] DEFAULT_GOOD_PROTOCOLS = { 
			"SSLv2Hello", "TLSv1.2", "TLSv1.3" };

	private static String[] CURRENT_CIPHERS = null;
	private static String[] CURRENT_PROTOCOLS = null;

	public static String[] getGoodAvailableCiphers( String[] possibleCiphersToUse, SSLEngine engine ) {
		String[] supportedCiphers = engine.getSupportedCipherSuites();
		return pickOut( possibleCiphersToUse, supportedCiphers );
	}

	private static String[] pickOut( String[] possibleCiphersToUse, String[] supportedCiphers ) {
		HashSet<String> set = new LinkedHashSet<String>();
		Collections.addAll( set, possibleCiphersToUse );
		
		set.retainAll( Arrays.asList( supportedCiphers ));
		return set.toArray( new String[0] );
	}
	

	public static String[] getGoodAvailableProtocols( String[] possibleAcceptedProtocols, SSLEngine engine ) {
		String[] supportedProtocols = engine.getSupportedProtocols();
		return pickOut( possibleAcceptedProtocols, supportedProtocols );
	}

}
