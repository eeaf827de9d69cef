/*
 * Sets up and runs an encrypted, authenticated message channel between a client and a server. Keys
 * come from one of three sources: a handshake in which both sides contribute 96 random bytes (the
 * client's half sent under RSA-OAEP), a password stretched with PBKDF2, or state restored by
 * readBCUtil. Each of these builds the per-direction AES-based SICBlockCipherDTLS and HMAC
 * objects, so one of them must run before wrap, unwrap, writeBCUtil or randomiseCounter. wrap and
 * unwrap frame each message as a clear counter, a length and an encrypted body carrying an HMAC of
 * the data. Per-instance locks serialise each direction, while the SecureRandom and the CPU
 * semaphore are static and shared by every instance.
 */
package bcutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Semaphore;

import valriza.bcutil.SICBlockCipherDTLS;
import valriza.stream.OpenByteArrayOutputStream;
import valriza.string.encoding.Base64;
import valriza.string.encoding.HexData;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.ShortenedDigest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.Arrays;

public class BCUtil
{
	/**
	 * When true, wrap reuses one stream pair per instance, reset at the start of each call,
	 * instead of allocating new streams for every message.
	 */
	public static boolean CACHE_ENCODING_BUFFERS = true;
	/**
	 * Gates the per-stage timing prints in handshake; the final "Handshake complete" line is
	 * printed whether or not this is set.
	 */
	public static boolean DEBUG_TIMING = false;
	
	final public static BCUtilImageDumper DEBUG_IMAGE_DUMPER = null;
	
	/**
	 * Reset to false at the start of handshake. On the server it is true from just after the
	 * public key is sent until the client's premaster length and any recovery exchange have been
	 * read, so it stays true if a step in that window throws.
	 */
	boolean failedDuringRsaCheck = false;
	/**
	 * When false, the client accepts any server public key, and neither the hash provider's result
	 * nor recovery decides the outcome.
	 */
	boolean validHashRequired = true;
	public void setValidHashRequired(boolean b) { validHashRequired = b; }
	
	
	/**
	 * Both handshake sides write this first and compare it with the peer's value; it is also the
	 * first int written by writeBCUtil.
	 */
	final int protocolVersion = 0xBC550001;
	
	/**
	 * When true, the server's RSA private-key decryption in handshake runs only while it holds a
	 * permit from cpu_bound_SEM.
	 */
	static boolean cpuBounding = true;
	
	/**
	 * Permits are half the processor count, but at least one: 8 processors give 4 concurrent
	 * server decryptions, and 1 processor gives max(1, 0) = 1. The fair flag hands permits out in
	 * arrival order across all instances.
	 */
	final static Semaphore cpu_bound_SEM = new Semaphore(Math.max(1, (Runtime.getRuntime().availableProcessors() / 2)), true);
	
	/**
	 * Guards lazy creation of the static SecureRandom that every instance shares.
	 */
	final static Object sr_LOCK = new Object();
	static SecureRandom sr;
	
	/**
	 * Each array is blockSize bytes (16 for AES): the IV, cipher key and HMAC key for the sending
	 * direction, with dec* holding the receiving counterparts.
	 */
	byte[] encIv, encKey, encMac;
	BlockCipher block;
	/**
	 * Null until initCiphersFromKeys runs, so calling wrap, writeBCUtil or randomiseCounter first
	 * fails with a NullPointerException.
	 */
	SICBlockCipherDTLS encCipher;
	
	/**
	 * Serialises wrap calls on this instance, because they share encCipher, encHmac, encMacBuf
	 * and, when caching is on, the cached buffer.
	 */
	final Object wrap_LOCK = new Object();
	
	SICBlockCipherDTLS decCipher;
	/**
	 * Serialises the decrypt-and-verify part of both unwrap variants, which share decCipher,
	 * decHmac and the MAC buffers.
	 */
	final Object unwrap_LOCK = new Object();
	
	private final Object HANDSHAKE_LOCK = new Object();
	/**
	 * handshake, readBCUtil and initFromSecret each set this flag to true and notify one waiter
	 * under HANDSHAKE_LOCK.
	 */
	boolean handshakeComplete = false;
	
	/**
	 * Set only when the client accepted the server through a successful recovery challenge instead
	 * of a matching key hash.
	 */
	boolean hadToRecover = false;
	
	byte[] decIv, decKey, decMac;
	HMac encHmac, decHmac;
	
	int blockSize;
	/**
	 * Matches the 32-byte output of HMAC over SHA-512 shortened to 32 bytes, as built in
	 * initCiphersFromKeys.
	 */
	final int macSize = 32;
	
	// salt used when deriving the recovery encryption keys
	private static final String recPrimer = "ugxxxxi5dyzGePZfBoySaw1CtZmpHp8vJMRdZqxfEfT0bfthH7vdSabPG2G0Mhth0XffW1YE8rTwm3daqTmNDI9gxiAPNPECs3Pe";
	
	/**
	 * Encrypts with the client's own recovery key as the secret, recPrimer as salt and 200 PBKDF2
	 * iterations. The server can read the result only if buildClientRecoveryKeyFrom yields the
	 * same secret for this client's ID.
	 */
	private byte[] clientEncryptRecovery(byte[] plaintext) throws IOException
	{
		return encryptWithSecret(plaintext, recPrimer, clientRecoveryUniqueKey, 200);
	}
	
	private byte[] clientDecryptRecovery(byte[] encrypted) throws IOException
	{
		return decryptWithSecret(encrypted, recPrimer, clientRecoveryUniqueKey, 200);
	}
	
	/**
	 * Derives the per-client key from the global key and the ID the client sent. A null result
	 * means no global key was configured.
	 */
	private byte[] serverDecryptRecovery(String clientID, byte[] encrypted) throws IOException
	{
		String clientRecoveryKey = buildClientRecoveryKeyFrom(clientID);
		if (clientRecoveryKey == null) throw new IOException("Unable to decrypt, client (and therefore global) recovery key is null");
		return decryptWithSecret(encrypted, recPrimer, clientRecoveryKey, 200);
	}
	
	private byte[] serverEncryptRecovery(String clientID, byte[] plaintext) throws IOException
	{
		String clientRecoveryKey = buildClientRecoveryKeyFrom(clientID);
		if (clientRecoveryKey == null) throw new IOException("Unable to decrypt, client (and therefore global) recovery key is null");
		return encryptWithSecret(plaintext, recPrimer, clientRecoveryKey, 200);
	}
	
	
	/**
	 * 
	 * Creates a new BCUtil
	 * 
	 */
	public BCUtil()
	{
		// The shared generator is created at most once across all instances. Key arrays start
		// zero-filled and sized to the AES block; no cipher exists until keys are installed.
		synchronized (sr_LOCK)
		{
			if (sr == null) sr = new SecureRandom();
		}
		
		block = new AESFastEngine();
		blockSize = block.getBlockSize();

		encIv  = new byte[blockSize];
		encKey = new byte[blockSize];
		encMac = new byte[blockSize];
		decIv  = new byte[blockSize];
		decKey = new byte[blockSize];
		decMac = new byte[blockSize];
	}
	
	
	/** 
	 * 
	 * Clones the BCUtil using writeBCUtil(OutputStream) and readBCUtil(InputStream)
	 * 
	 */
	@Override
	public BCUtil clone()
	{
		// Round-trips the key state through the serialised form and gives the copy its own random
		// sending counter. If writing or reading throws, the trace is printed and null is
		// returned.
		OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
		try
		{
			writeBCUtil(bout);
			
			BCUtil cloned = new BCUtil();
			cloned.readBCUtil(new ByteArrayInputStream(bout.getByteArray()));
			cloned.randomiseCounter();
			
			return cloned;
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		return null;
	}
	

	/**
	 * 
	 * Writes encryption and decryption keys, and IVs to the supplied OutputStream, followed by the encode cipher's counter.
	 * 
	 */
	public void writeBCUtil(OutputStream out) throws IOException
	{
		// Layout: an int version, then six int-length-prefixed arrays in the order encIv, encMac,
		// encKey, decIv, decMac, decKey, then the current sending counter. readBCUtil must read
		// them back in this same order.
		DataOutputStream dout = new DataOutputStream(out);
		
		dout.writeInt(protocolVersion);
		dout.writeInt(encIv.length);
		dout.write(encIv);
		dout.writeInt(encMac.length);
		dout.write(encMac);
		dout.writeInt(encKey.length);
		dout.write(encKey);
		dout.writeInt(decIv.length);
		dout.write(decIv);
		dout.writeInt(decMac.length);
		dout.write(decMac);
		dout.writeInt(decKey.length);
		dout.write(decKey);
		
		byte[] counter = encCipher.getCounter();
		dout.writeInt(counter.length);
		dout.write(counter);
		
		// The stream is flushed but not closed, so the caller can keep writing to it.
		dout.flush();
	}
	
	
	/**
	 * 
	 * Reads a length-prefixed byte array, rejecting negative lengths or lengths above max.
	 * 
	 */	
	private byte[] safeReadByteArray(DataInputStream din, int max) throws IOException
	{
		// The bounds are checked before allocating, so a corrupt length can't force a huge array.
		// A length of 0 yields an empty array.
		int size = din.readInt();
		if (size > max) throw new IOException("Attempting to load a corrupt BCUtil (size: " + size + " > " + max + ")");
		if (size < 0) throw new IOException("Attempting to load a corrupt BCUtil (size: " + size + ")");
		
		byte[] data = new byte[size];
		din.readFully(data);
		return data;
	}
	
	
	/**
	 * 
	 * Reads len bytes from the stream, growing the buffer only as data actually arrives.
	 * 
	 */
	private static byte[] readExactly(DataInputStream din, int len) throws IOException
	{
		// Reads in chunks of at most 64 KiB. For example, len 200000 uses a 65536-byte buffer and
		// needs at least 4 reads, and a stream that ends early throws EOFException before the full
		// declared size is held in memory.
		if (len < 0) throw new IOException("Bad message size");
		int chunk = Math.min(len, 65536);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0)
		{
			int n = din.read(buf, 0, Math.min(buf.length, remaining));
			if (n == -1) throw new EOFException();
			bout.write(buf, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}
	
	
	/**
	 * 
	 * Reads a BCUtil from the supplied InputStream. See {@link #writeBCUtil(OutputStream)}.
	 * 
	 */
	public void readBCUtil(InputStream in) throws IOException
	{
		// The try-with-resources block closes din and, with it, the supplied stream.
		try (DataInputStream din = new DataInputStream(in);)
		{
			// protocol version, not checked
			din.readInt();
			
			// Caps each stored array at 100000 bytes.
			int max = 100000;
			encIv  = safeReadByteArray(din, max);
			encMac = safeReadByteArray(din, max);
			encKey = safeReadByteArray(din, max);
			decIv  = safeReadByteArray(din, max);
			decMac = safeReadByteArray(din, max);
			decKey = safeReadByteArray(din, max);

			// the stored counter is skipped, a fresh one is randomised on init
			safeReadByteArray(din, max);
		}
		
		// Builds fresh ciphers from the keys just read, which also randomises the sending counter.
		initCiphersFromKeys();
		
		synchronized (HANDSHAKE_LOCK)
		{
			handshakeComplete = true;
			HANDSHAKE_LOCK.notify();
		}
	}

	
	/**
	 * 
	 * Randomises the internal encode cipher counter.
	 * 
	 */
	public void randomiseCounter()
	{
		// Only the sending counter is randomised; unwrap sets the receiving counter from each
		// incoming frame. encCipher must already exist.
		byte[] counter = encCipher.getCounter();
		sr.nextBytes(counter);
		encCipher.setCounter(counter);
	}
	
	String savedPublicKeyAuthHash;
	
	/**
	 * With a null ID and key, a client whose key-hash check fails throws
	 * ServerAuthenticityException instead of attempting recovery.
	 */
	public void setClientRsaKeyPairHashNoRecovery(PublicKeyHashProvider hashProvider)
	{
		setClientRsaKeyPairHash(hashProvider, null, null);
	}
	
	public void setClientRsaKeyPairHash(PublicKeyHashProvider hashProvider, String uniqueID, String recoveryKey)
	{
		// The provider is iterated during the client handshake, and its strings are compared with
		// equals against getHashOfRsaPublicKey output, so they must use that exact format.
		clientPublicKeyAuthHashProvider = hashProvider;
		clientRecoveryUniqueID = uniqueID;
		clientRecoveryUniqueKey = recoveryKey;
	}
	
	AsymmetricCipherKeyPair serverRsaKeys;

	/** The server side of the handshake sends this key pair's public half; the global key answers recovery requests (may be null). */
	public void setServerRsaKeys(AsymmetricCipherKeyPair keys, byte[] globalRecoveryKey)
	{
		serverRsaKeys = keys;
		serverGlobalRecoveryKey = globalRecoveryKey;
	}
	PublicKeyHashProvider clientPublicKeyAuthHashProvider;
	String clientRecoveryUniqueID;
	String clientRecoveryUniqueKey;
	byte[] serverGlobalRecoveryKey;
	
	/**
	 * Returns 128 hex characters (the 64-byte paired hash), or null when no global key is set. The
	 * same ID and global key always give the same string.
	 */
	public String buildClientRecoveryKeyFrom(String uniqueID)
	{
		if (serverGlobalRecoveryKey == null) return null;
		
		// creates a key unique to the client, based on the global recovery key
		// if this key is ever compromised (and access is had via the clients local machine), it will not
		// expose the key to any other client
		String s = "PLAIN:[" + uniqueID + "]SECRET:[" + HexData.byteArrayToHexString(serverGlobalRecoveryKey) + "]";
		byte[] dat = s.getBytes(StandardCharsets.UTF_8);
		return HexData.byteArrayToHexString(getSha256Sha3HashOf(dat));
	}
	
	
	
	/**
	 * Reads an int length and modulus bytes, then an int length and exponent bytes, as written by
	 * serialiseKey. readExactly rejects negative lengths. BigInteger(byte[]) reads two's
	 * complement, so the sign byte that toByteArray adds round-trips correctly.
	 */
	public static RSAKeyParameters deserialiseKey(boolean isPrivate, byte[] dat) throws IOException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		DataInputStream din = new DataInputStream(bin);
		
		int len = din.readInt();
		byte[] modulusBytes = readExactly(din, len);
		BigInteger modulus = new BigInteger(modulusBytes);
		
		int exponentLen = din.readInt();
		byte[] exponentBytes = readExactly(din, exponentLen);
		BigInteger exponent = new BigInteger(exponentBytes);
		
		return new RSAKeyParameters(isPrivate, modulus, exponent);
	}
	
	/**
	 * Writes the modulus and then the exponent, each as an int length followed by toByteArray
	 * bytes.
	 */
	public static byte[] serialiseKey(RSAKeyParameters publicKey) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		
		byte[] modulusBytes = publicKey.getModulus().toByteArray();
		dout.writeInt(modulusBytes.length);
		dout.write(modulusBytes);
		
		byte[] exponentBytes = publicKey.getExponent().toByteArray();
		dout.writeInt(exponentBytes.length);
		dout.write(exponentBytes);
		
		dout.flush();
		
		return bout.toByteArray();
	}
	
	/**
	 * Returns 64 bytes: the SHA-256 hash in bytes 0 to 31, followed by the Keccak-256 hash in
	 * bytes 32 to 63.
	 */
	public static byte[] getSha256Sha3HashOf(byte[] dat)
	{
		// concatenates the SHA-256 and Keccak-256 hashes of the data, so a weakness found in one
		// hash function alone does not break the pair
		Digest sha256 = new SHA256Digest();
		Digest keccak = new KeccakDigest(256);
		if (sha256.getDigestSize() != keccak.getDigestSize()) throw new Error("Paired digests do not match (size)");
		
		for (byte b : dat)
		{
			sha256.update(b);
			keccak.update(b);
		}

		byte[] sha256Hash = new byte[sha256.getDigestSize()];
		sha256.doFinal(sha256Hash, 0);

		byte[] keccakHash = new byte[keccak.getDigestSize()];
		keccak.doFinal(keccakHash, 0);
		
		byte[] tmp = new byte[sha256Hash.length + keccakHash.length];
		System.arraycopy(sha256Hash, 0, tmp, 0, sha256Hash.length);
		System.arraycopy(keccakHash, 0, tmp, sha256Hash.length, keccakHash.length);
		
		return tmp;
	}
	
	/**
	 * Hashes the exponent bytes and then the modulus bytes into both digests. The result is each
	 * 32-byte hash as lowercase hex with leading zeros dropped, so a hash whose top bits are zero
	 * yields fewer than 128 characters.
	 */
	public static String getHashOfRsaPublicKey(RSAKeyParameters publicKey)
	{
		// concatenates the shortened SHA-512 and Keccak-256 hashes of the key, so a weakness found in one
		// hash function alone does not break the pair
		Digest sha512Short = new ShortenedDigest(new SHA512Digest(), 32);
		Digest keccak = new KeccakDigest(256);
		
		byte[] exponentBytes = publicKey.getExponent().toByteArray();
		byte[] modulusBytes = publicKey.getModulus().toByteArray();
		
		if (sha512Short.getDigestSize() != keccak.getDigestSize()) throw new Error("Paired digests do not match (size)");
		
		for (byte b : exponentBytes)
		{
			sha512Short.update(b);
			keccak.update(b);
		}

		for (byte b : modulusBytes)
		{
			sha512Short.update(b);
			keccak.update(b);
		}

		byte[] sha512ShortHash = new byte[sha512Short.getDigestSize()];
		sha512Short.doFinal(sha512ShortHash, 0);
		
		byte[] keccakHash = new byte[keccak.getDigestSize()];
		keccak.doFinal(keccakHash, 0);
		
		return String.format("%x%x", new BigInteger(1, sha512ShortHash), new BigInteger(1, keccakHash));
	}
	
	public static class ServerAuthenticityException extends Exception
	{
		public ServerAuthenticityException(String msg) { super(msg); }
	}
	
	public static long getNextAbsID()
	{
		// Draws a long from the shared generator and returns its absolute value.
		return Math.abs(getSecureRandom().nextLong());
	}
	
	public static SecureRandom getSecureRandom()
	{
		synchronized (sr_LOCK)
		{
			if (sr == null) sr = new SecureRandom();
		}
		return sr;
	}
	
	public static class ProtocolMismatchException extends Exception
	{
		public ProtocolMismatchException(String message) { super(message); }
	}
	
	
	/**
	 * Both sides send the version and check the peer's. The server sends its public key, and the
	 * client checks the key's hash against the provider (or runs recovery), then sends its
	 * premaster under OAEP. The server sends its premaster in clear and decrypts the client's.
	 * Both sides XOR the two premasters and slice the result into keys. Messenger hooks, when
	 * given, run at fixed points between these reads and writes.
	 */
	public void handshake(InputStream in, OutputStream out, boolean client, BCUtilHandshakeMessenger msg) throws IOException, ServerAuthenticityException, ProtocolMismatchException
	{
		failedDuringRsaCheck = false;
		
		DataOutputStream dout = new DataOutputStream(out);
		DataInputStream din = new DataInputStream(in);
		
		dout.writeInt(protocolVersion);
		dout.flush();
		
		long timer = System.currentTimeMillis();
		
		if (client && msg != null) msg.clientSendAndReceive();
		if (DEBUG_TIMING)
		{
			timer = System.currentTimeMillis()-timer;
			System.out.println("[BCUtil] Client get pubkey took " + timer + "ms");
		}
		
		timer = System.currentTimeMillis();
		
		if (!client && msg != null) msg.serverReceive();
		if (DEBUG_TIMING)
		{
			timer = System.currentTimeMillis()-timer;
			System.out.println("[BCUtil] Server get protocol took " + timer + "ms");
		}
		
		int protocol = din.readInt();
		if (protocol != protocolVersion)
		{
			System.out.println("[BCUtil] Protocol mismatch detected (" + protocol + " vs " + protocolVersion + ")");
			throw new ProtocolMismatchException("Not a BCUtil connection");
		}
		
		long handshakeStart = System.currentTimeMillis();
		
		// generate premaster
		byte[] premaster = new byte[6*blockSize];
		
		timer = System.currentTimeMillis();
		
		synchronized (sr_LOCK)
		{
			if (sr == null) sr = new SecureRandom();
			sr.nextBytes(premaster);
		}
		
		if (DEBUG_TIMING)
		{
			timer = System.currentTimeMillis()-timer;
			System.out.println("[BCUtil] Premaster took " + timer + "ms");
		}
		
	
		// client or server code
		byte[] remoteRandom = new byte[premaster.length];
		
		if (client)
		{
			// The server's serialised public key arrives as an int length and then that many
			// bytes.
			int pklen = din.readInt();
			byte[] pkdat = readExactly(din, pklen);

			RSAKeyParameters serverPublicKey = deserialiseKey(false, pkdat);

			String receivedKeyHash = getHashOfRsaPublicKey(serverPublicKey);
			// The received hash is kept even when validation then fails.
			savedPublicKeyAuthHash = receivedKeyHash;
			
			int iterationsToDo = 100;
			boolean publicKeyIsValid = false;
			
			if (!validHashRequired) publicKeyIsValid = true;
			
			String clientPublicKeyAuthHash = null;
			if (clientPublicKeyAuthHashProvider != null)
			{
				// There is no early break, so every stored hash is compared.
				for (String hash : clientPublicKeyAuthHashProvider)
				{
					// step through all client key hashes; the remaining iterations are spent on dummy comparisons
					// below, so timing does not reveal how many hashes are stored
					iterationsToDo--;
					
					if (hash.equals(receivedKeyHash)) { clientPublicKeyAuthHash = hash; publicKeyIsValid = true; }
				}
			}
			
			boolean dummy = false;
			// This tops the comparison count up to 100. If the provider holds more than 100
			// hashes, iterationsToDo is negative and this loop is skipped.
			for (int i=0; i<iterationsToDo; i++)
			{
				String randomHash1 = RANDOM_KEY_HASHES[i % RANDOM_KEY_HASHES.length];
				String randomHash2 = RANDOM_KEY_HASHES[(i+1) % RANDOM_KEY_HASHES.length];
				dummy = randomHash1.equals(randomHash2);
			}
			
			if (!publicKeyIsValid)
			{
				// recovery if public key doesn't validate
				
				boolean recoveredOK = false;
				
				// Recovery needs both an ID and a key; without them, control goes straight to the
				// throw below.
				if (clientRecoveryUniqueKey != null
						&& clientRecoveryUniqueID != null
						)
				{
					// -99 is sent where the encrypted premaster length would go, and the server
					// checks for this value.
					dout.writeInt(-99);
					String random = sr.nextLong() + "" + sr.nextLong() + "" + sr.nextLong() + "" + sr.nextLong();
					String challenge = "Recover1:" + random + "";
					// This must match the string the server builds: the random text in brackets,
					// twice.
					String expectedResponse = "PleaseRecover1:[" + random + "]PleaseRecover1:[" + random + "]";
					
					byte[] challengeEnc = clientEncryptRecovery(challenge.getBytes(StandardCharsets.UTF_8));

					dout.writeUTF(clientRecoveryUniqueID);
					dout.writeUTF(Base64.INSTANCE.byteArrayToBase64(challengeEnc));
					if (client && msg != null) try { msg.clientSendAndReceive(); } catch (IOException x) { throw new ServerAuthenticityException("Unable to verify server authenticity, recovery failed: " + x); }
					
					byte[] responseEnc = Base64.INSTANCE.base64ToByteArray(din.readUTF());
					// An empty response fails here. A response that fails the HMAC check throws
					// IOException from unwrap instead of ServerAuthenticityException.
					if (responseEnc.length == 0) throw new ServerAuthenticityException("Unable to verify server authenticity, recovery failed");
					String response = new String(clientDecryptRecovery(responseEnc), StandardCharsets.UTF_8);
					
					if (response.equals(expectedResponse))
					{
						recoveredOK = true;
						hadToRecover = true;
					}
				}
				if (!recoveredOK) throw new ServerAuthenticityException("Unable to verify server authenticity");
			}
			
			
			timer = System.currentTimeMillis();

			// Encrypts the 96-byte premaster with the server public key, drawing OAEP padding
			// randomness from the shared generator.
			OAEPEncoding enc = new OAEPEncoding(new RSABlindedEngine());
			enc.init(true, new ParametersWithRandom(serverPublicKey, sr));
			try
			{
				byte[] encPremaster = enc.processBlock(premaster, 0, premaster.length);

				if (DEBUG_TIMING)
				{
					timer = System.currentTimeMillis()-timer;
					System.out.println("[BCUtil] Client encrypt premaster took " + timer + "ms (" + dummy + ")");
				}
				
				dout.writeInt(encPremaster.length);
				dout.write(encPremaster);
				dout.flush();
			}
			catch (InvalidCipherTextException x) { throw new IOException("" + x); }
			if (msg != null) msg.clientSendAndReceive();

			// The server's premaster arrives unencrypted, exactly 96 bytes.
			din.readFully(remoteRandom);
		}
		else
		{
			// send server public key
			RSAKeyParameters myPublicKey = (RSAKeyParameters) serverRsaKeys.getPublic();
			byte[] publicKeys = serialiseKey(myPublicKey);
			dout.writeInt(publicKeys.length);
			dout.write(publicKeys);
			dout.flush();
			
			timer = System.currentTimeMillis();

			if (msg != null) msg.serverRespond();
			failedDuringRsaCheck = true;
			if (msg != null) msg.serverReceive();

			if (DEBUG_TIMING)
			{
				timer = System.currentTimeMillis()-timer;
				System.out.println("[BCUtil] Server pubkey send, premaster receive took " + timer + "ms");
			}
			
			int encPremasterLen = din.readInt();
			
			// -99 marks a recovery request in place of a premaster length.
			if (encPremasterLen == -99)
			{
				String clientID = din.readUTF();
				byte[] challengeEnc = Base64.INSTANCE.base64ToByteArray(din.readUTF());
				
				String challenge = new String(serverDecryptRecovery(clientID, challengeEnc), StandardCharsets.UTF_8);
				String REC1 = "Recover1:";
				// If the decrypted challenge lacks the prefix, no reply is written and
				// encPremasterLen stays -99, so readExactly below throws "Bad message size".
				if (challenge.startsWith(REC1))
				{
					String random = challenge.substring(REC1.length());
					String response = "PleaseRecover1:[" + random + "]PleaseRecover1:[" + random + "]";
					
					String responseEnc = Base64.INSTANCE.byteArrayToBase64(serverEncryptRecovery(clientID, response.getBytes(StandardCharsets.UTF_8)));
					dout.writeUTF(responseEnc);

					if (msg != null) msg.serverRespond();
					if (msg != null) msg.serverReceive();
					// After recovery the client sends the normal encrypted premaster, so its
					// length is read again here.
					encPremasterLen = din.readInt();
				}
			}
			
			failedDuringRsaCheck = false;
			// The server sends its own premaster in clear before it reads the client's encrypted
			// one.
			dout.write(premaster);
			dout.flush();
			
			if (msg != null) msg.serverRespond();
			
			byte[] encPremaster = readExactly(din, encPremasterLen);

			timer = System.currentTimeMillis();
			
			try
			{
				// The acquire sits outside the try block below, so release runs only after a
				// permit was actually taken.
				if (cpuBounding) cpu_bound_SEM.acquire();
			}
			catch (InterruptedException x) { throw new IOException("" + x); }
			
			try
			{
				if (DEBUG_TIMING)
				{
					timer = System.currentTimeMillis()-timer;
					System.out.println("[BCUtil] Server get CPU lock " + timer + "ms");
				}
				
				OAEPEncoding enc = new OAEPEncoding(new RSABlindedEngine());
				enc.init(false, new ParametersWithRandom(serverRsaKeys.getPrivate(), sr));
				try { remoteRandom = enc.processBlock(encPremaster, 0, encPremaster.length); }
				catch (InvalidCipherTextException x) { throw new IOException("" + x); }
			}
			finally
			{
				if (cpuBounding) cpu_bound_SEM.release();
			}
			
			if (DEBUG_TIMING)
			{
				timer = System.currentTimeMillis()-timer;
				System.out.println("[BCUtil] Server decrypting premaster (incl lock) " + timer + "ms");
			}
		}
		
		// Both sides XOR the same two 96-byte arrays, so they end with identical bytes; for
		// example, 0x5A from one side and 0x0F from the other give 0x55 on both.
		for (int i=0; i<premaster.length; i++)
			premaster[i] ^= remoteRandom[i];

		// The client's first three slices key its sending side and become the server's receiving
		// side, and the last three work the other way, so each direction's keys match across the
		// peers.
		if (client)
		{
			System.arraycopy(premaster, 0,              encIv, 0, encIv.length);
			System.arraycopy(premaster, 1*blockSize,    encKey, 0, encKey.length);
			System.arraycopy(premaster, 2*blockSize,    encMac, 0, encMac.length);
			System.arraycopy(premaster, 3*blockSize,    decIv, 0, decIv.length);
			System.arraycopy(premaster, 4*blockSize,    decKey, 0, decKey.length);
			System.arraycopy(premaster, 5*blockSize,    decMac, 0, decMac.length);
		}
		else
		{
			System.arraycopy(premaster, 0,           decIv,  0, decIv.length);
			System.arraycopy(premaster, 1*blockSize, decKey, 0, decKey.length);
			System.arraycopy(premaster, 2*blockSize, decMac, 0, decMac.length);
			System.arraycopy(premaster, 3*blockSize, encIv, 0, encIv.length);
			System.arraycopy(premaster, 4*blockSize, encKey, 0, encKey.length);
			System.arraycopy(premaster, 5*blockSize, encMac, 0, encMac.length);
		}
		
		timer = System.currentTimeMillis();

		initCiphersFromKeys();

		if (DEBUG_TIMING)
		{
			timer = System.currentTimeMillis()-timer;
			System.out.println("[BCUtil] Init ciphers took " + timer + "ms");
		}
		
		handshakeStart = System.currentTimeMillis()-handshakeStart;
		System.out.println("[BCUtil] Handshake complete, took " + handshakeStart + "ms");

		if (client && msg != null) msg.clientSendAndReceive();
		if (!client)
		{
			if (msg != null) msg.serverReceive();
			if (msg != null) msg.serverRespond();
		}

		synchronized (HANDSHAKE_LOCK)
		{
			handshakeComplete = true;
			HANDSHAKE_LOCK.notify();
		}
	}
	
	/**
	 * Creates new cipher and HMAC objects on every call, which discards any earlier state. The
	 * receiving cipher's counter is replaced per message in unwrap.
	 */
	private void initCiphersFromKeys()
	{
		// initialise ciphers and HMACs from keys and IVs
		
		ParametersWithIV encKeyAndIV = new ParametersWithIV(new KeyParameter(encKey), encIv);
		encCipher = new SICBlockCipherDTLS(new AESFastEngine());
		encCipher.init(true, encKeyAndIV);
		
		KeyParameter encMacKey = new KeyParameter(encMac);
		encHmac = new HMac(new ShortenedDigest(new SHA512Digest(), 32));
		encHmac.init(encMacKey);
		
		ParametersWithIV decKeyAndIV = new ParametersWithIV(new KeyParameter(decKey), decIv);
		decCipher = new SICBlockCipherDTLS(new AESFastEngine());
		decCipher.init(false, decKeyAndIV);
		
		KeyParameter decMacKey = new KeyParameter(decMac);
		decHmac = new HMac(new ShortenedDigest(new SHA512Digest(), 32));
		decHmac.init(decMacKey);

		// Gives the sending cipher a fresh random counter over whatever init left.
		randomiseCounter();
	}
	
	
	/**
	 * These MAC buffers are per instance and are used only while holding wrap_LOCK or unwrap_LOCK.
	 */
	final byte[] encMacBuf = new byte[macSize];
	final byte[] decMacBuf = new byte[macSize];
	final byte[] verMacBuf = new byte[macSize];
	
	OpenByteArrayOutputStream cachedBout;
	DataOutputStream cachedDout;
	
	/**
	 * The cached stream and its DataOutputStream are created together on first use, so both
	 * getters return the same pair.
	 */
	private OpenByteArrayOutputStream getMyBout() { if (cachedBout == null) { cachedBout = new OpenByteArrayOutputStream(); cachedDout = new DataOutputStream(cachedBout); } return cachedBout; }
	private DataOutputStream getMyDout() { if (cachedBout == null) getMyBout(); return cachedDout; }
	
	long nextPrint = System.currentTimeMillis() + 5000;
	
	public byte[] wrap(byte[] data) throws IOException
	{
		// Returns one complete frame: a 16-byte counter, an int body length and the encrypted
		// body.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		
		wrap(data, data.length, dout);
		
		dout.flush();
		return bout.toByteArray();
	}
	
	
	/**
	 * The body is a 32-byte HMAC of the data, an int length, the data, then zero padding to a
	 * multiple of 16. For example, len 10 gives 32 + 4 + 10 = 46 bytes, padded to 48, so the frame
	 * is 16 + 4 + 48 = 68 bytes.
	 */
	public void wrap(byte[] dat, int len, DataOutputStream out) throws IOException
	{
		OpenByteArrayOutputStream encBout; DataOutputStream encDout;
		
		if (CACHE_ENCODING_BUFFERS)
		{
			encBout = getMyBout();
			encDout = getMyDout();
		}
		else
		{
			encBout = new OpenByteArrayOutputStream();
			encDout = new DataOutputStream(encBout);
		}

		synchronized (wrap_LOCK)
		{
			encBout.reset();
			
			// The MAC covers only the len data bytes. doFinal resets encHmac, ready for the next
			// message.
			encHmac.update(dat, 0, len);
			encHmac.doFinal(encMacBuf, 0);
			
			encDout.write(encMacBuf);
			encDout.writeInt(len);
			
			// The padding keeps the body a whole number of blocks, which unwrap checks with msglen
			// % blockSize.
			encDout.write(dat, 0, len);
			while (encBout.size() % blockSize != 0) encDout.write(0);

			byte[] encrypted = encBout.getByteArray();
			int encryptedlen = encBout.size();
			
			// The counter is written before any block is processed, so the receiver can set
			// decCipher to exactly the counter that encrypted the first block.
			out.write(encCipher.getCounter());
			// Encrypts in place one block at a time; only the first encryptedlen bytes of the
			// array are used.
			for (int i=0; i<encryptedlen; i+=blockSize)
				encCipher.processBlock(encrypted, i, encrypted, i);
			
			out.writeInt(encryptedlen);
			out.write(encrypted, 0, encryptedlen);
		}
	}
	
	
	/**
	 * Decodes one wrap frame into caller-supplied buffers. interim and plaintext should be empty
	 * on entry, because their current sizes count toward msglen and plainlen. Returns plainlen
	 * with the data in plaintext's first plainlen bytes, or -1 if input ends early.
	 */
	public int unwrapHighPerformance(DataInputStream in, OpenByteArrayOutputStream interim, byte[] buffer, OpenByteArrayOutputStream plaintext) throws IOException
	{
		byte[] counter = new byte[blockSize];
		in.readFully(counter);
		
		int msglen = in.readInt();
		// Rejects negative lengths and lengths that aren't whole blocks. A length of 0 passes
		// here, but the MAC read below then throws EOFException.
		if (msglen < 0 || msglen % blockSize != 0) throw new IOException("Bad message size");
		
		while (interim.size() < msglen)
		{
			int n = in.read(buffer, 0, Math.min(buffer.length, msglen - interim.size()));
			// On end of stream nothing has been decrypted yet; the counter and length have already
			// been consumed.
			if (n == -1) return -1;
			else if (n > 0) interim.write(buffer, 0, n);
		}
		byte[] msgdata = interim.getByteArray();
		
		synchronized (unwrap_LOCK)
		{
			// The counter comes from the frame, so frames can be decoded in any order as long as
			// each carries its own counter.
			decCipher.setCounter(counter);
			for (int i=0; i<msglen; i+=blockSize)
				decCipher.processBlock(msgdata, i, msgdata, i);

			ByteArrayInputStream bin = new ByteArrayInputStream(msgdata);
			DataInputStream din = new DataInputStream(bin);
			
			din.readFully(decMacBuf);
			int plainlen = din.readInt();
			// A plainlen above the bytes left after the 36-byte header makes the loop below hit
			// end of data and return -1.
			if (plainlen < 0 || plainlen > msglen) throw new IOException("Bad message size");

			
			while (plaintext.size() < plainlen)
			{
				int n = din.read(buffer, 0, Math.min(buffer.length, plainlen - plaintext.size()));
				if (n == -1) return -1;
				else if (n > 0) plaintext.write(buffer, 0, n);
			}
			byte[] plaindat = plaintext.getByteArray();
			
			decHmac.update(plaindat, 0, plainlen);
			decHmac.doFinal(verMacBuf, 0);
			// A mismatch means a wrong key, altered bytes or a wrong counter, and it throws
			// instead of returning data.
			if (!Arrays.areEqual(decMacBuf, verMacBuf)) throw new IOException("HMAC ERROR");

			return plainlen;
		}
	}
	
	
	public byte[] unwrap(byte[] dat) throws IOException
	{
		// Decodes one frame from the start of dat; any bytes after that frame are ignored.
		return unwrap(new DataInputStream(new ByteArrayInputStream(dat)));
	}
	
	
	/**
	 * Performs the same decoding as unwrapHighPerformance, but returns a new array and throws
	 * instead of returning -1 when data runs out.
	 */
	public byte[] unwrap(DataInputStream in) throws IOException
	{
		byte[] counter = new byte[blockSize];
		in.readFully(counter);
		
		int msglen = in.readInt();
		if (msglen < 0 || msglen % blockSize != 0) throw new IOException("Bad message size");
		
		byte[] message = readExactly(in, msglen);

		byte[] plaintext;
		synchronized (unwrap_LOCK)
		{
			decCipher.setCounter(counter);
			for (int i=0; i<msglen; i+=blockSize)
				decCipher.processBlock(message, i, message, i);

			ByteArrayInputStream bin = new ByteArrayInputStream(message);
			DataInputStream din = new DataInputStream(bin);
			
			din.readFully(decMacBuf);
			int plainlen = din.readInt();
			// A plainlen larger than msglen minus the 36-byte header passes this check, but
			// readFully below then throws EOFException.
			if (plainlen < 0 || plainlen > msglen) throw new IOException("Bad message size");

			plaintext = new byte[plainlen];
			din.readFully(plaintext);

			decHmac.update(plaintext, 0, plaintext.length);
			decHmac.doFinal(verMacBuf, 0);
			if (!Arrays.areEqual(decMacBuf, verMacBuf)) throw new IOException("HMAC ERROR");
		}
		return plaintext;
	}
	

	/**
	 * Adjusts the count to the next value that leaves remainder 1 when divided by 3. For example,
	 * 24 gives (24+2)%3 = 2, so 1 is added to make 25, while 25 gives 27%3 = 0 and stays 25.
	 */
	public static String generateBase64Salt(int numberOfBytes)
	{
		int diff = (numberOfBytes+2)%3;
		if (diff != 0)
			numberOfBytes += 3 - diff;
		
		byte[] randomBytes = new byte[numberOfBytes];
		getSecureRandom().nextBytes(randomBytes);
		return Base64.INSTANCE.byteArrayToBase64(randomBytes);
	}
	
	
	/**
	 * Uses a fresh instance whose two directions share the derived keys, so decryptWithSecret with
	 * the same salt, secret and work decodes the output. The random starting counter travels
	 * inside the frame.
	 */
	public static byte[] encryptWithSecret(byte[] data, String salt, String secret, int work) throws IOException
	{
		BCUtil bcu = new BCUtil();
		bcu.initFromSecret(salt, secret, work);
		return bcu.wrap(data);
	}
	
	public static byte[] decryptWithSecret(byte[] data, String salt, String secret, int work) throws IOException
	{
		BCUtil bcu = new BCUtil();
		bcu.initFromSecret(salt, secret, work);
		return bcu.unwrap(data);
	}
	
	
	/**
	 * The salt text is converted to UTF-8 bytes before key derivation.
	 */
	public void initFromSecret(String salt, String secret, int work)
	{
		initFromSecret(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(salt.toCharArray()), secret, work);
	}
	
	/**
	 * PBKDF2 with HMAC-SHA512, running work iterations. It derives a 128-bit MAC key, then a
	 * 128-bit cipher key with a 128-bit IV.
	 */
	public void initFromSecret(byte[] salt, String secret, int work)
	{
		PBEParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
		generator.init(
			PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(secret.toCharArray()),
			salt,
			work
			);
	
		KeyParameter macparams = (KeyParameter) generator.generateDerivedMacParameters(blockSize*8);
		ParametersWithIV keyparams = (ParametersWithIV) generator.generateDerivedParameters(blockSize*8, blockSize*8);

		encIv = keyparams.getIV();
		encKey = ((KeyParameter)keyparams.getParameters()).getKey();
		encMac = macparams.getKey();
		
		// Copying into the receiving arrays lets this instance unwrap its own wrap output.
		System.arraycopy(encIv, 0,  decIv,  0, decIv.length);
		System.arraycopy(encKey, 0, decKey, 0, decKey.length);
		System.arraycopy(encMac, 0, decMac, 0, decMac.length);
		
		initCiphersFromKeys();
		randomiseCounter();
		synchronized (HANDSHAKE_LOCK)
		{
			handshakeComplete = true;
			HANDSHAKE_LOCK.notify();
		}
	}
	
	public static String encryptedPassword(String pword, String secret) throws IOException
	{
		// A request for 24 bytes becomes 25 random salt bytes after rounding in
		// generateBase64Salt.
		String salt = generateBase64Salt(24);
		return encryptedPasswordWithSalt(pword, secret, salt);
	}
	
	/**
	 * Output is the salt text, a colon, then the Base64 frame, encrypted with 800 iterations.
	 * decryptPassword reverses this.
	 */
	public static String encryptedPasswordWithSalt(String pword, String secret, String salt) throws IOException
	{
		byte[] dat;
		
		// Encodes with "UnicodeBig" and falls back to UTF-8 only if that encoding throws;
		// decryptPassword decodes with the same preference.
		try { dat = pword.getBytes("UnicodeBig"); }
		catch (Exception x) { dat = pword.getBytes(StandardCharsets.UTF_8); }
		
		dat = encryptWithSecret(dat, salt, secret, 800);
		return salt + ":" + Base64.INSTANCE.byteArrayToBase64(dat);
	}
	
	/**
	 * Splits at the first colon into salt text and Base64 frame, and returns null when there is no
	 * colon. The secret and the 800 iterations must match those used to encrypt.
	 */
	public static String decryptPassword(String pword, String secret) throws IOException
	{
		int colon = pword.indexOf(':');
		if (colon == -1) return null;
		String salt = pword.substring(0, colon);
		byte[] part = Base64.INSTANCE.base64ToByteArray(pword.substring(colon+1));
		
		part = decryptWithSecret(part, salt, secret, 800);
		
		try { return new String(part, "UnicodeBig"); }
		catch (Exception x) { return new String(part, StandardCharsets.UTF_8); }
	}

	/**
	 * Used only as operands of the filler comparisons in the client handshake; their contents
	 * never affect whether a key is accepted.
	 */
	private static final String[] RANDOM_KEY_HASHES =
		{
			"7BA904E2A6B6AF9A90BFFBD744D695B8665CD192E1F66C2BD422C736B2810EDE43784F5A771CD975B2BB79E06A31AC56100AE7055E025EDA744C2641F7BC4415",
			"FA3330F827FCF532492024014CA3FD0D1209B0AEA819E91310309A33093111D641F0DA27DB80A8307740D7F0FC46C99879C2E5F90502EBE3444DC5C0E98481E6",
			"2D18CECD1A4ABC06F2D5D7FF8DDC5AB7027A95DB5F5762017FDFB9F6E0D0665DC668322C5114135984BFF9DB9BE5B021A1707536C53CAE1885043EE4F902F1B8",
			"89BB4FC550F14DDF8A0F70F2C0D11978FBD6CB8AE89CC24FEE32FE4A8253A252E7A0E0DACA103526766A20DD203B9AD4EB8F517F9EFA7397A50028908FC98CDD",
			"C4CA4E99D918206E4DB5936ADE322E4701C3BAF963D13CDF6939271277CF0B88F8462215790EE16F2A14DED8A49D37F7FE3ECFC7D3851ECB4F457F6755D76B8E",
			"11732159C182B95D04B1AC0BA2B7D6428D60F4E9D107B4B41662CC381416F171D1136EA32AE20D9715BD403B2EAACFF2D23AABF2ED5F6B439D2F1C171C36E192",
			"26517258866FC9CE18B6D697A64A89A2B3923DC555AEB71A986F5D076DB00205A8E5E4C9903DD27AE61A671274A128F7B1EFA7826681097BDBD0EA17E296DB2D",
			"66CAA7C1682E8440ED8F979105AFBEBC030BE3FA2449CAA40C6D002A9AEF56165E11BE7512FCAD24AE7D1A8C4BE865A715D24C2AB46751E428CFE66B7879ED14",
			"069032C2F8D0F69D40FFF3BA39C3E20603393F79E0D13A34FF490842A38072F5C659390864702E98CA20FEDC4A53197422DDBE87963FC1AAB39EEA9307C3F688",
			"7B0A16F107EF49050C6E4696FBF5E95778776BE269ECFD183DF34657D36473A4F6E090DA75FB0EAFD7D01E6F4D0F47CB3F1F1CB90FE82F7DE818BA80F9F42EF9",
		};
		
	/**
	 * Supplies the accepted server key hashes, in the string form that getHashOfRsaPublicKey
	 * returns.
	 */
	public interface PublicKeyHashProvider extends Iterable<String>
	{
	}
}
