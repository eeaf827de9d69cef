/*
 * Builds a KeyManagerFactory for an HTTPS server from one of two sources: a file named "keystore"
 * under parentDirectory, tried as JKS and then PKCS12, or an empty in-memory keystore of the
 * platform's default type. Both paths end in KeystoreSettings.load, which obtains the first
 * available key manager algorithm, initialises it with keyPassword, and records whether the store
 * holds a self-signed certificate. The outer load chooses the source from type. A missing file or
 * any failure is printed and yields null instead of an exception.
 */
package com.syrorio.nodelink.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;

/**
 * This contains details for creating a HTTPS keystore.
 */
public class KeystoreConfig {
	
	public static class KeystoreSettings {
		String keyPassword = "changeit";
		String storePassword = "changeit";
		/**
		 * Set as a side effect of load; false until a load succeeds.
		 */
		boolean isSelfSigned;
		
		protected KeyManagerFactory load(KeyStore keyStore) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException{
			
			KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
			
			keyManagerFactory.init(keyStore, keyPassword.toCharArray());
			
			this.isSelfSigned = isSelfSigned(keyStore);
			
			return keyManagerFactory;
		}
		
		/**
		 * Only the first alias whose chain is exactly one X509 certificate decides the result;
		 * aliases with longer or absent chains are skipped, and false is returned if none qualify.
		 */
		private boolean isSelfSigned(KeyStore keyStore) throws KeyStoreException{
			Enumeration<String> aliases = keyStore.aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				Certificate[] certificateChain = keyStore.getCertificateChain(alias);
				if(certificateChain != null && certificateChain.length == 1 && certificateChain[0] instanceof X509Certificate){
					return isSelfSignedCertificate((X509Certificate)certificateChain[0]);
				}
			}
			return false;
		}
	}
	
	/**
	 * Non-static, so it reads parentDirectory from the enclosing KeystoreConfig at load time.
	 */
	public class KeystoreFileSettings
			extends KeystoreSettings{
		
		final String keystoreFilename;
		
		public KeystoreFileSettings(String keystoreFilename){
			this.keystoreFilename = keystoreFilename;
		}
		
		/**
		 * If JKS loading fails for any reason, the file is opened again and read as PKCS12;
		 * exceptions from that second attempt propagate to load(). With a null storePassword the
		 * store is loaded without a password.
		 */
		private KeyStore loadKeystoreFromFile() throws Exception{
			File location = new File(parentDirectory, keystoreFilename);
			if(!location.exists()){
				return null;
			}
			
			KeyStore keyStore;
			try{
				FileInputStream fin = new FileInputStream(location);
				try{
					keyStore = KeyStore.getInstance("JKS");
					keyStore.load(fin, storePassword != null ? storePassword.toCharArray() : null);
				} finally{
					try{
						fin.close();
					} catch(Throwable tt){
					}
				}
			} catch(Exception ex){
				// A fresh stream is needed because the first one was consumed and closed in the
				// JKS attempt.
				FileInputStream fin = new FileInputStream(location);
				try{
					keyStore = KeyStore.getInstance("PKCS12");
					if(keyStore != null){
						keyStore.load(fin, storePassword != null ? storePassword.toCharArray() : null);
					}
				} finally{
					try{
						fin.close();
					} catch(Throwable tt){
					}
				}
			}
			
			return keyStore;
		}
		
		private KeyManagerFactory load(){
			System.out.println("[KeystoreConfig] Trying to load SSL Keystore");
			try{
				KeyStore keyStore = loadKeystoreFromFile();
				
				if(keyStore == null){
					return null;
				}
				
				KeyManagerFactory keyManagerFactory = load(keyStore);
				System.out.println("[KeystoreConfig] SSL Keystore loaded.");
				return keyManagerFactory;
			} catch(Throwable t){
				t.printStackTrace();
				System.out.println("[KeystoreConfig] Unable to load keystore ("+t+")");
				return null;
			}
		}
	}
	
	public static class InMemoryKeystoreSettings
			extends KeystoreSettings{
		
		private KeyStore staticCertKeyStore;
		
		
		public InMemoryKeystoreSettings(){
			try{
				// Creates an empty store; if this fails, staticCertKeyStore stays null and load
				// returns null.
				staticCertKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				staticCertKeyStore.load(null, storePassword.toCharArray());
			} catch(Throwable t){
				t.printStackTrace();
			}
		}
		
		private KeyManagerFactory load(){
			System.out.println("[KeystoreConfig] Trying to load static SSL Keystore");
			try{
				if(staticCertKeyStore == null){
					return null;
				}
				KeyManagerFactory keyManagerFactory = InMemoryKeystoreSettings.super.load(staticCertKeyStore);
				System.out.println("[KeystoreConfig] Static SSL Keystore loaded.");
				return keyManagerFactory;
			} catch(Throwable t){
				System.out.println("[KeystoreConfig] Unable to load static keystore ("+t+")");
				return null;
			}
		}
	}
	
	private enum SelectedKeystore{
		KEYSTORE, STATIC_KEYSTORE
	}
	
	/**
	 * Created during field initialisation while parentDirectory is still null; a null parent makes
	 * new File resolve the name against the working directory.
	 */
	private final KeystoreFileSettings fileKeystore = new KeystoreFileSettings("keystore");
	private final InMemoryKeystoreSettings inMemoryKeystore = new InMemoryKeystoreSettings();
	private SelectedKeystore type = SelectedKeystore.KEYSTORE;
	private File parentDirectory;
	
	
	/**
	 * Load the currently selected keystore (file based or in-memory)
	 */
	public KeyManagerFactory load(){
		if(type == SelectedKeystore.KEYSTORE){
			return fileKeystore.load();
		}
		return inMemoryKeystore.load();
	}
	
	/**
	 * Tries the named algorithms in order and falls back to the platform default; only that last
	 * call can throw NoSuchAlgorithmException.
	 */
	public static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException{
		try{
			return KeyManagerFactory.getInstance("SunX509");
		} catch(Throwable t){
			System.out.println("[SSLCertificate] No Sun SSL Provider found.");
		}
		try{
			return KeyManagerFactory.getInstance("IbmX509");
		} catch(Throwable t){
			System.out.println("[SSLCertificate] No IBM SSL Provider found.");
		}
		try{
			return KeyManagerFactory.getInstance("X.509");
		} catch(Throwable t){
			System.out.println("[SSLCertificate] No Generic X.509 Provider found.");
		}
		return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	}
	
	/**
	 * True when the certificate names itself as issuer and its signature verifies with its own
	 * public key.
	 */
	public static boolean isSelfSignedCertificate(X509Certificate cert){
		return signedBy(cert, cert);
	}
	
	/**
	 * The cheap name comparison runs first; any exception from verify counts as not signed.
	 */
	public static boolean signedBy(X509Certificate end, X509Certificate ca){
		if(!ca.getSubjectX500Principal().equals(end.getIssuerX500Principal())){
			return false;
		}
		try{
			end.verify(ca.getPublicKey());
			return true;
		} catch(Exception e){
			return false;
		}
	}
}
