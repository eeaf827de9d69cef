package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.TraceableSocket;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

import valriza.stream.OpenByteArrayOutputStream;

import multirelease.network.SSLEngineMR;

import utils.progtools.JavaVersionUtil;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.SocketCloseTimeoutMap;
import utils.progtools.buffers.BufferUtils;
import utils.progtools.clock.TimingClock;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;
import utils.progtools.multiexception.ExceptionAggregator;
import utils.stream.SocketLeaks;
import utils.stream.StreamUtils;

/**
 * Server-side SSL socket that runs an SSLEngine over the channel of an existing plain socket.
 * {@link #fixNIO(Socket, byte[])} upgrades a plain socket and replaces it with the SSL version in SocketLeaks.
 */
public class WorkingNioSslSocket extends VerboseSocket implements TraceableSocket {

    //---------------------------  Tracable Socket Stuff  ----------------------------------------------------
    String hrname;

    @Override
    public void setHumanReadableName(final String hrname) {
        this.hrname = hrname;
        tracer.setName(hrname);
    }

    @Override
    public String toString() {
        String thisString = super.toString();
        thisString += "[" + hrname + "]";
        return thisString;
    }

    //---------------------------  Class Variables  ----------------------------------------------------
    /** Size of the plain data buffer used for wrapping; can be overridden by configuration/sslBufferSize */
    static int sslOutBufferSize = 1024 * 15;

    final boolean DEBUG_CLOSE_TRACE = false;
    final boolean DEBUG_DELEGATE_TASKS = false;

    boolean suppressCloseErrors = false;
    SSLEngine engine;
    ByteBuffer inBuffer;
    ByteBuffer outBuffer;

    private boolean amClosed = false;


    static {
        // An optional file named configuration/sslBufferSize overrides the wrap buffer size. A
        // number that cannot be parsed makes class initialisation fail.
        File file = new File("configuration" + File.separator + "sslBufferSize");
        if (file.exists()) {
            try (FileInputStream fin = new FileInputStream(file)) {
                sslOutBufferSize = Integer.parseInt(StreamUtils.readAllAsStringUTF8(fin).trim());
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
    }
    ByteBuffer interimUnwrap;
    ByteBuffer interimWrap;
    private static boolean firstCiphers = true;

    static final ExceptionAggregator exceptionAggregator = new ExceptionAggregator("WorkingNioSslSocket", "SSLException");

    /** This constructor does all of the work */
    public WorkingNioSslSocket(final Socket sock, final byte[] initialData) throws Exception {
        super(sock);

        engine = SslToTcp.getSSLContext().createSSLEngine();
        engine.setUseClientMode(false);
        engine.setNeedClientAuth(false);
        engine.setWantClientAuth(false);

        // The ALPN selector is installed only on Java 17 or later. On older versions no
        // application protocol is chosen here.
        if (JavaVersionUtil.isJava17OrLater()) {
            SSLEngineMR.INSTANCE.setHandshakeApplicationProtocolSelector(engine, (serverSocket, clientProtocols) -> {
                SSLSession handshakeSession = serverSocket.getHandshakeSession();
                return chooseApplicationProtocol(serverSocket, clientProtocols, handshakeSession.getProtocol(),
                        handshakeSession.getCipherSuite());
            });
        }

        final String[] enabledCiphers = SSLCipherSuiteHelper.getGoodAvailableCiphers(SslToTcp.getPossibleAcceptedCiphers(), engine);
        final String[] enabledProtocols = SSLCipherSuiteHelper.getGoodAvailableProtocols(SslToTcp.getPossibleAcceptedProtocols(), engine);

        // The enabled protocols and ciphers are printed only for the first socket created in the
        // process.
        if (firstCiphers) {
            firstCiphers = false;
            System.out.println("[NioSsl] " + enabledProtocols.length + " Protocols enabled:");
            for (final String p : enabledProtocols) {
                System.out.println("[NioSsl] -- " + p);
            }
            System.out.println("[NioSsl] " + enabledCiphers.length + " Ciphers enabled:");
            for (final String p : enabledCiphers) {
                System.out.println("[NioSsl] -- " + p);
            }
        }

        engine.setEnabledCipherSuites(enabledCiphers);
        engine.setEnabledProtocols(enabledProtocols);

        engine.beginHandshake();

        final SSLSession session = engine.getSession();
        final int ap = session.getApplicationBufferSize();
        final int pp = session.getPacketBufferSize();
        // Allocate initial buffers
        interimUnwrap = ByteBuffer.allocate(100_000);
        interimWrap = ByteBuffer.allocate(sslOutBufferSize);

        inBuffer = ByteBuffer.allocate(100_000);
        // outBuffer is twice the plain buffer size, so one wrap of up to sslOutBufferSize plain
        // bytes plus record overhead fits in a single call.
        outBuffer = ByteBuffer.allocate((sslOutBufferSize * 2));

        inBuffer.clear();
        outBuffer.clear();
        interimUnwrap.clear();

        // Data already read from the plain socket is fed to the engine first
        interimUnwrap.put(initialData, 0, initialData.length);
    }


    private String chooseApplicationProtocol(SSLEngine sslEngine,
                                             List<String> clientProtocolIds, String sslProtocol, String cipherSuite) {
        // acme-tls/1 is used for ACME TLS-ALPN challenges
        for (String p : clientProtocolIds) {
            if (p.equalsIgnoreCase("acme-tls/1")) {
                return p;
            }
        }

        // http/1.1 is preferred
        for (String p : clientProtocolIds) {
            if (p.equalsIgnoreCase("http/1.1")) {
                return p;
            }
        }

        // If http/1.1 did not work out, anything's better than nothing so just choose the first offered
        return clientProtocolIds.get(0);
    }


    /**
     * Returns the socket itself if it's already a WorkingNioSslSocket, else creates a new SSL socket around it and
     * replaces the old socket with it in SocketLeaks.
     */
    public static Socket fixNIO(final Socket sock, final byte[] initialData) throws Exception {
        // Calling this on a socket that is already upgraded returns it unchanged, so TLS is never
        // layered twice.
        if (sock instanceof WorkingNioSslSocket) {
            return sock;
        }
        final WorkingNioSslSocket newsock = new WorkingNioSslSocket(sock, initialData);
        // SocketLeaks tracks the new socket in place of the plain one it wraps.
        SocketLeaks.replace(sock, newsock);
        return newsock;
    }


    @Override
    protected void toot() {
    }


    private final Object in_LOCK = new Object();

    private final Object out_LOCK = new Object();

    private NioSslInputStream fixedin;

    private NioSslOutputStream fixedout;


    @Override
    public InputStream getInputStream() throws IOException {
        final SocketChannel channel = getChannel();
        if (channel != null) {
            synchronized (in_LOCK) {
                // Only one stream per socket is created, guarded by in_LOCK, because all callers
                // share the engine and its buffers.
                if (fixedin == null) {
                    fixedin = new NioSslInputStream();
                }
                return fixedin;
            }
        } else {
            // we can only support proper Channel realisations
            throw new IOException(WorkingNioSslSocket.class.getSimpleName() + " does not support sockets without channels");
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        final SocketChannel channel = getChannel();
        if (channel != null) {
            synchronized (out_LOCK) {
                // Only one output stream is created, guarded by out_LOCK, and it writes through
                // the raw channel.
                if (fixedout == null) {
                    final OutputStream output = Channels.newOutputStream(wrapChannel(channel));
                    fixedout = new NioSslOutputStream(output);
                }
                return fixedout;
            }
        } else {
            // we can only support proper Channel realisations
            throw new IOException(WorkingNioSslSocket.class.getSimpleName() + " does not support sockets without channels");
        }
    }

    private NioSslOutputStream getNioSslOutputStream() throws IOException {
        // Make sure it's instantiated
        getOutputStream();
        return fixedout;
    }

    private NioSslInputStream getNioSslInputStream() throws IOException {
        // Make sure it's instantiated
        getInputStream();
        return fixedin;
    }

    @Override
    public void close() {
        tracer.closed();
        // This is set first so that unwrap errors raised while the connection is torn down are
        // neither printed nor aggregated.
        suppressCloseErrors = true;

        // Shutdown is handed to the pool so that the caller is not blocked by it.
        if (!pool.runAsync(new ShutdownThread())) {
            // the pool is full, so close the streams and the socket directly
            System.out.println("[NioSsl] Unable to process delegate tasks on shutdown (pool full), terminating socket directly instead");
            try {
                if (fixedin != null) {
                    fixedin.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (fixedout != null) {
                    fixedout.close();
                }
            } catch (Exception ignored) {
            }

            try {
                s.close();
            } catch (IOException ignored) {
            }
            releaseEngine();

        }
        try {
            // After this point any further read or write throws "Stream closed"; the engine and
            // buffers are released once the shutdown has finished.
            amClosed = true;
        } catch (Exception e) {
        }
    }

    private void releaseEngine() {
        inBuffer = null;
        outBuffer = null;
        interimUnwrap = null;
        interimWrap = null;
        engine = null;
    }


    class ShutdownThread implements Runnable {
        @Override
        public void run() {
            try {
                engine.closeOutbound();
            } catch (Throwable ignored) {
            }
            try {
                if (fixedin != null) {
                    fixedin.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (fixedout != null) {
                    fixedout.close();
                }
            } catch (Exception ignored) {
            }
            try {
                s.close();
            } catch (IOException ignored) {
            }
            releaseEngine();
        }
    }

    private class NioSslOutputStream extends OutputStream {
        final Socket mysock = WorkingNioSslSocket.this;

        long total = 0;
        final DataOutputStream out;

        public NioSslOutputStream(final OutputStream out) {
            this.out = new DataOutputStream(out);
        }

        OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();

        @Override
        public void close() throws IOException {
            // Flushing first pushes any buffered encrypted bytes before the channel closes.
            out.flush();
            out.close();
        }

        @Override
        public final void flush() throws IOException {
            out.flush();
        }


        @Override
        public final void write(final byte[] b) throws IOException {
            write(b, 0, b.length);
        }


        @Override
        public final void write(final byte[] b, int off, int len) throws IOException {
            // The socket is closed if there is no activity for 300000 ms, which is five minutes.
            socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);

            // writeByteArray may take fewer bytes than asked, so the offset and remaining length
            // advance until everything is written.
            while (len > 0) {
                int written = writeByteArray(b, off, len);
                total += written;
                off += written;
                len -= written;
            }

        }

        @Override
        final public void write(final int b) throws IOException {
            socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);

            final byte[] bb = new byte[1];
            bb[0] = (byte) b;
            write(bb);
        }

        private int writeByteArray(final byte[] dat, int off, int len) throws IOException {
            if (amClosed || isEngineClosed(engine)) {
                throw new IOException("Stream closed");
            }

            // Only as much as fits into the interim wrap buffer is written; the caller loops for the remainder.
            final int max = Math.min(len, interimWrap.capacity() - 1 - interimWrap.position());
            interimWrap.put(dat, off, max);

            BufferUtils.flip(interimWrap);
            final SSLEngineResult result = engine.wrap(interimWrap, outBuffer);

            // compact() keeps any plaintext the engine did not consume at the front of
            // interimWrap, so it is wrapped on the next call.
            interimWrap.compact();

            try {
                runDelegatedTasks(engine, false);
            } catch (final IOException x) {
                throw x;
            } catch (final Exception x) {
                throw new IOException("SSL delegated tasks failed", x);
            }

            // Plaintext held back while the handshake was running is wrapped now that it is done.
            if (interimWrap.position() > 0 && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                BufferUtils.flip(interimWrap);
                engine.wrap(interimWrap, outBuffer);
                interimWrap.compact();
            }

            BufferUtils.flip(outBuffer);
            final byte[] arr = new byte[outBuffer.remaining()];
            outBuffer.get(arr);
            outBuffer.clear();

            // Each wrap's output is written and flushed at once, so handshake records reach the
            // peer without delay.
            out.write(arr);
            out.flush();

            return max;
        }

        /*
         * Wraps whatever is pending (including handshake messages the engine needs to send) and writes the
         * result to the socket.
         */
        private SSLEngineResult doCourtesyWrap() throws IOException {
            BufferUtils.flip(interimWrap);
            final SSLEngineResult result = engine.wrap(interimWrap, outBuffer);
            interimWrap.compact();

            BufferUtils.flip(outBuffer);
            final byte[] arr = new byte[outBuffer.remaining()];
            outBuffer.get(arr);
            outBuffer.clear();

            out.write(arr);
            out.flush();

            return result;
        }
    }

    private class NioSslInputStream extends InputStream implements TimeoutMapListener<NioSslInputStream, NioSslInputStream> {
        final Socket mysock = WorkingNioSslSocket.this;
        Thread current;
        int cptr = 0;
        int clen = 0;

        public NioSslInputStream() {
        }

        @Override
        public void close() throws IOException {
            // Closing the input stream closes the whole channel, which ends output as well.
            getChannel().close();
        }

        @Override
        public int read() throws IOException {
            // The same five minute inactivity guard applies to reads.
            socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);

            final int n = readNextChunk();
            if (n == -1) {
                return -1;
            }
            // Masking with 0xff gives values 0..255, so a data byte of 0xFF is never mistaken for
            // -1, the end of stream.
            return (0xff & chunk[cptr++]);
        }

        @Override
        public int read(final byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);
            final int n = readNextChunk();
            if (n == -1) {
                return -1;
            }

            // Copies at most what is left of the current chunk, so a read may return fewer bytes
            // than requested.
            final int rem_clen = clen - cptr;
            final int minlen = Math.min(len, rem_clen);
            System.arraycopy(chunk, cptr, b, off, minlen);
            cptr += minlen;
            return minlen;
        }

        byte[] chunk = new byte[0];
        final OpenByteArrayOutputStream plain = new OpenByteArrayOutputStream();

        /*
            This can return several values:
            * -1 = End of data stream
            * 0 = Data still left in the current chunk
            * >0 = Size of the newly read chunk
         */
        public synchronized int readNextChunk() throws IOException {
            // While bytes of the current chunk are unread, no new chunk is fetched. This also
            // means plain is only reset after chunk has been used up.
            if (cptr < clen) {
                return 0;
            }
            // Plaintext that the write path unwrapped during a handshake was appended to plain
            // behind the current chunk, so it is handed out before anything new is read.
            if (clen < plain.size()) {
                chunk = plain.getByteArray();
                clen = plain.size();
                return clen - cptr;
            }
            try {
                int n = readChunk(true, false, true);
                if (n == -1) {
                    return -1;
                }


                int loopCount = 0;
                int zeroNCount = 0;
                // A record can unwrap to zero plain bytes, for example handshake or other protocol
                // data, so reading goes on until application data arrives or the stream ends.
                while (plain.size() == 0) {
                    n = readChunk(true, loopCount == 1000, false);

                    // A return of -1 means the stream has ended.
                    if (n == -1) {
                        return -1;
                    }
                    // A return of 0 means no application data was read, though protocol data (like a handshake)
                    // may have been exchanged. We loop again; a busy loop is reported after 1000 iterations.
                    if (n == 0) {
                        zeroNCount++;
                    }
                    loopCount++;
                    // At the 1000th pass readChunk was called with verbose true, so this report
                    // matches the extra read logging.
                    if ((loopCount == 1000) && NodeLink.VERBOSE_READ_BUSY_LOOP) {
                        try {
                            System.out.println("[WorkingNioSslSocket] Busy loop detected\n");
                            SocketChannel channel = getChannel();
                            System.out.println("[WorkingNioSslSocket] (channel:" + channel + ", blocking:" + channel.isBlocking() + ", " + getRemoteSocketAddress() + ", zeroNCount:" + zeroNCount + ", " + this + ", " + this.hashCode() + ")");
                        } catch (Throwable t) {
                            System.out.println("[WorkingNioSslSocket] Busy loop detected (" + t.getClass().getName() + ": " + t.getMessage() + "\n");
                        }
                    }
                }
                // chunk, cptr and clen together describe the unread plaintext. They are replaced
                // only after the previous chunk has been used up.
                chunk = plain.getByteArray();
                cptr = 0;
                clen = plain.size();
                return plain.size();
            } catch (final EOFException e) {
                return -1;
            }
        }

        // Returns the number of plain bytes unwrapped (may be zero); end of stream is signalled by EOFException.
        // Synchronized like readNextChunk, because runDelegatedTasks on the write path calls it too.
        synchronized int readChunk(final boolean runDelegates, final boolean verbose, boolean firstRead) throws IOException {
            // Only the read path's own call, made once the chunk is used up, empties plain; calls
            // from runDelegatedTasks append to it, so the reader still gets what they unwrap. The
            // return value counts only the bytes unwrapped by this call.
            if (runDelegates) {
                plain.reset();
            }
            SSLEngineResult.Status status = null;
            if (amClosed | isEngineClosed(engine)) {
                throw new IOException("Stream closed");
            }
            // A write that waited for this lock may find the handshake already finished by the read path.
            if (!runDelegates && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                return 0;
            }
            // Only read from the channel straight away when no handshake is in progress
            boolean doRead = runDelegates && (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);
            if (!NodeLink.FIRST_READ_FIX) {
                firstRead = true;
            }
            final boolean useTimeouts = false;
            // A value of 0 from getSoTimeout means no timeout, so the check inside the loop is
            // skipped.
            final long timeoutAt = TimingClock.currentTimeMillis() + getSoTimeout();
            do {
                if (getSoTimeout() != 0) { // we are set up to time out
                    if (TimingClock.currentTimeMillis() > timeoutAt) {
                        System.out.println("THROWING SOCKET READ TIMEOUT " + getSoTimeout());
                        throw new SocketTimeoutException("Socket read timed out");
                    }
                }

                if (amClosed | isEngineClosed(engine)) {
                    throw new IOException("Stream closed");
                }

                // Do read
                int N = -1;
                if (doRead || useTimeouts) {

                    if (useTimeouts) {
                        final SocketChannel channel = getChannel();
                        int origTimeout = getSoTimeout();
                        try {
                            long timetoread = System.currentTimeMillis();
                            N = 0;
                            // The read is guarded by our own timeout, which interrupts this thread if it takes too long
                            try {
                                this.current = Thread.currentThread();
                                // An entry in ssltimeouts makes objectTimedOut interrupt this
                                // thread after 1000 ms. It is always removed in the finally block.
                                ssltimeouts.put(this, this, 1000, this);
                                N = channel.read(interimUnwrap);
                            } catch (Exception x) {
                                x.printStackTrace();
                            } finally {
                                ssltimeouts.remove(this);
                            }
                            timetoread = System.currentTimeMillis() - timetoread;
                            if (timetoread > 1200) {
                                System.out.println("*** WARNING READ of " + N + " TOOK " + timetoread);
                            }
                            if (N == 0) {
                                System.out.println("Read: " + N + " " + timetoread + "ms");
                            }
                            if (N == -1) {
                                // -1 from the channel means the peer closed the connection. It
                                // surfaces as EOFException, which readNextChunk turns into -1.
                                throw new EOFException("End of data");
                            }
                        } finally {
                            setSoTimeout(origTimeout);
                        }
                    } else {
                        final SocketChannel channel = getChannel();
                        // The first read is non-blocking, so it returns at once when nothing is
                        // waiting and the buffered bytes can be unwrapped. After that the channel
                        // is switched back to blocking.
                        if (firstRead) {
                            channel.configureBlocking(false);
                        }
                        if (verbose) {
                            System.out.println("[NioSslIn] Performing read on " + channel + "/" + hashCode() + " (blocking:" + channel.isBlocking() + ", first:" + firstRead + ", interimUnwrap:" + interimUnwrap.position() + "/" + interimUnwrap.capacity() + ")");
                        }
                        N = channel.read(interimUnwrap);
                        if (verbose) {
                            System.out.println("[NioSslIn] Read " + N);
                        }
                        if (firstRead) {
                            if (!channel.isBlocking()) channel.configureBlocking(true);
                            firstRead = false;
                        }
                        if (N == -1) {
                            throw new EOFException("End of data");
                        }
                    }
                }

                SSLEngineResult result = null;
                try {
                    BufferUtils.flip(interimUnwrap);
                    result = engine.unwrap(interimUnwrap, inBuffer);
                    // compact() keeps a partial record at the front of interimUnwrap, so the next
                    // channel read appends to it.
                    interimUnwrap.compact();
                } catch (IOException x) {
                    if (!suppressCloseErrors) {
                        if (NodeLink.NL_DUMP_SSL_EXCEPTIONS) {
                            x.printStackTrace();
                        } else {
                            exceptionAggregator.aggregate(x);
                        }
                    }
                    throw x;
                }

                // If requested, perform delegated tasks.
                try {
                    if (runDelegates) {
                        runDelegatedTasks(engine, verbose);
                    }
                } catch (final IOException x) {
                    throw x;
                } catch (final Exception x) {
                    // here we propagate. This can include "End of data"
                    throw new IOException("SSL delegated tasks failed", x);
                }

                status = result.getStatus();
                // BUFFER_OVERFLOW is only logged. The loop exits, and whatever inBuffer holds is
                // returned.
                if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    System.out.println("BUFFER OVERFLOW!!!!!!");
                }
                // try again if buffer underflow
                if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    // BUFFER_UNDERFLOW means interimUnwrap holds only part of a TLS record, so the
                    // next pass must read more from the channel before unwrapping again.
                    doRead = true;
                }
            } while (status == SSLEngineResult.Status.BUFFER_UNDERFLOW);

            BufferUtils.flip(inBuffer);
            final byte[] arr = new byte[inBuffer.remaining()];
            inBuffer.get(arr);

            plain.write(arr);

            // inBuffer is emptied after each copy, so the next unwrap has its full capacity
            // available.
            inBuffer.clear();

            // Return the length of this data (even if zero)
            // We handle this at the top level.
            return (arr.length);
        }

        @Override
        public void objectTimedOut(final NioSslInputStream key, final NioSslInputStream val) {
            try {
                this.current.interrupt();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * A null engine, as left by close(), counts as closed, so later reads and writes fail with
     * "Stream closed".
     */
    private static boolean isEngineClosed(final SSLEngine engine) {
        if (engine == null) return true;
        return engine.isOutboundDone() && engine.isInboundDone();
    }

    /**
     * Keeps processing the engine's pending handshake work (wraps, unwraps and delegated tasks) until none is left.
     */
    private void runDelegatedTasks(final SSLEngine engine, final boolean verbose) throws IOException {
        try {
            boolean moreJobs = true;
            while (moreJobs) {
                // The handshake status is checked again after every step, because each wrap,
                // unwrap or task can change it. The loop ends only when none of NEED_WRAP,
                // NEED_UNWRAP or NEED_TASK applies.
                if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    // The engine has data to send to the peer
                    getNioSslOutputStream().doCourtesyWrap();
                } else if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    // The engine needs more data from the peer
                    int n = getNioSslInputStream().readChunk(false, verbose, false);
                    if (n == -1) {
                        throw new IOException("End of data");
                    }
                } else if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    // All pending delegated tasks are run on this thread until the engine has none
                    // left, then the loop checks the handshake status again.
                    while (true) {
                        Runnable runnable;
                        runnable = engine.getDelegatedTask();
                        if (runnable == null) {
                            break;
                        }
                        runnable.run();
                    }
                } else {
                    moreJobs = false;
                }
            }
        } catch (final IOException x) {
            throw x;
        } catch (final Exception x) {
            x.printStackTrace();
            throw new IOException("Problem during delegate tasks", x);
        }

    }

    public void dumpEngineStatus() {
        System.out.println("[NioSocket] SSL Engine Status: " + engine.getHandshakeStatus());
    }

    static final SocketCloseTimeoutMap socketCloseTimeoutMap = new SocketCloseTimeoutMap("WorkingNioSslSocket", SocketCloseListenerHandler.INSTANCE);
    static final OnDemandThreadPool pool = new OnDemandThreadPool("NioSslShutdown", 50, 5000, 5);
    private static final TimeoutMap<NioSslInputStream, NioSslInputStream> ssltimeouts = new TimeoutMap<>("WorkingNioSslSocket-SslTimeouts", 1000);
    final SocketClosureTracer tracer = new SocketClosureTracer();

}
