package com.sap.conn.rfc.driver.input;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Server side TLS on an asynchronous socket channel. The constructor runs the TLS handshake; after
 * that, reads return decrypted data and writes encrypt. The operations run in threads of the given
 * thread group, which also run the completion handlers.
 */
public class TLSSocketChannelWrapperNIO extends AsynchronousSocketChannel
{
	/**
	 * Whether the server asks the client for a certificate during the handshake.
	 */
	public enum TLS_SERVER_PARTNER_AUTH
	{
		/** no certificate is asked for */
		NONE,
		/** a certificate is asked for, the handshake also succeeds without */
		REQUESTED,
		/** the handshake fails without a certificate */
		REQUIRED
	}

	/**
	 * Value of jco.server.tls_server_partner_auth that requires a client certificate.
	 */
	public static final String TLS_SERVER_PARTNER_AUTH_REQUIRED = "REQUIRED";

	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private final AsynchronousSocketChannel channel;
	private final ExecutorService executor;
	private final SSLEngine engine;
	private final TLS_SERVER_PARTNER_AUTH partnerAuth;

	private final Object readLock = new Object();
	private final ReentrantLock writeLock = new ReentrantLock();
	/** encrypted data from the channel, in write mode */
	private ByteBuffer netIn;
	/** decrypted data not yet delivered, in write mode */
	private ByteBuffer appIn;
	private ByteBuffer netOut;
	private Future<Integer> pendingNetRead;
	private boolean inboundDone;

	/**
	 * @param threadGroup group of the threads that run the operations
	 * @param channel accepted channel
	 * @param sslContext context of the server
	 * @param partnerAuth name of a TLS_SERVER_PARTNER_AUTH value; null means REQUESTED
	 * @throws SSLException if the handshake fails or does not finish within the client connect
	 *         timeout
	 */
	public TLSSocketChannelWrapperNIO(ThreadGroup threadGroup, AsynchronousSocketChannel channel,
			SSLContext sslContext, String partnerAuth) throws SSLException
	{
		super(channel.provider());
		this.channel = channel;
		this.executor = SocketChannelWrapperNIO.executorFor(threadGroup);
		this.partnerAuth = partnerAuth == null ? TLS_SERVER_PARTNER_AUTH.REQUESTED
				: TLS_SERVER_PARTNER_AUTH.valueOf(partnerAuth);
		engine = sslContext.createSSLEngine();
		engine.setUseClientMode(false);
		if (this.partnerAuth == TLS_SERVER_PARTNER_AUTH.REQUIRED)
			engine.setNeedClientAuth(true);
		else if (this.partnerAuth == TLS_SERVER_PARTNER_AUTH.REQUESTED)
			engine.setWantClientAuth(true);
		netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		long timeout = RfcIoOpenCntl.getClientConnectTimeout() * 1000L;
		try
		{
			engine.beginHandshake();
			handshake(System.currentTimeMillis() + timeout);
		}
		catch (SSLException ssle)
		{
			closeQuietly();
			throw ssle;
		}
		catch (IOException ioe)
		{
			closeQuietly();
			throw new SSLException("TLS handshake failed: " + ioe, ioe);
		}
	}

	private void handshake(long deadline) throws IOException
	{
		synchronized (readLock)
		{
			while (true)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					throw new SSLException("TLS handshake not finished in time");
				switch (engine.getHandshakeStatus())
				{
					case NEED_TASK:
						runDelegatedTasks();
						break;
					case NEED_WRAP:
						wrapHandshakeData(left);
						break;
					case NEED_UNWRAP:
					case NEED_UNWRAP_AGAIN:
						if (unwrap(left) < 0)
							throw new SSLException("Connection closed during TLS handshake");
						break;
					default:
						return;
				}
			}
		}
	}

	private void runDelegatedTasks()
	{
		Runnable task;
		while ((task = engine.getDelegatedTask()) != null)
			task.run();
	}

	/**
	 * Unwraps one record into appIn, reading from the channel as needed. Returns -1 at the end of
	 * the inbound data.
	 */
	private int unwrap(long timeoutMillis) throws IOException
	{
		while (true)
		{
			if (pendingNetRead != null && !awaitNetRead(timeoutMillis))
			{
				inboundDone = true;
				try
				{
					engine.closeInbound();
				}
				catch (SSLException ssle)
				{
					// closed without close_notify
				}
				return -1;
			}
			netIn.flip();
			SSLEngineResult result;
			try
			{
				result = engine.unwrap(netIn, appIn);
			}
			finally
			{
				netIn.compact();
			}
			switch (result.getStatus())
			{
				case CLOSED:
					inboundDone = true;
					return -1;
				case BUFFER_OVERFLOW:
					appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
					break;
				case BUFFER_UNDERFLOW:
					if (netIn.remaining() < engine.getSession().getPacketBufferSize())
						netIn = enlarge(netIn, engine.getSession().getPacketBufferSize());
					startNetRead();
					break;
				default:
					HandshakeStatus status = result.getHandshakeStatus();
					if (status == HandshakeStatus.NEED_TASK)
						runDelegatedTasks();
					// without progress more data is needed, unless the engine waits for something else
					if (result.bytesProduced() > 0 || result.bytesConsumed() > 0
							|| (status != HandshakeStatus.NEED_UNWRAP && status != HandshakeStatus.NOT_HANDSHAKING))
						return result.bytesProduced();
					startNetRead();
			}
		}
	}

	private static ByteBuffer enlarge(ByteBuffer buffer, int minFree)
	{
		ByteBuffer larger = ByteBuffer.allocate(buffer.position() + Math.max(minFree, buffer.capacity()));
		buffer.flip();
		larger.put(buffer);
		return larger;
	}

	private void startNetRead()
	{
		if (pendingNetRead == null)
			pendingNetRead = channel.read(netIn);
	}

	/**
	 * Waits for the pending read of the channel. A timeout leaves it pending. Returns false at the
	 * end of the stream.
	 */
	private boolean awaitNetRead(long timeoutMillis) throws IOException
	{
		int n;
		try
		{
			n = timeoutMillis > 0 ? pendingNetRead.get(timeoutMillis, TimeUnit.MILLISECONDS) : pendingNetRead.get();
		}
		catch (TimeoutException te)
		{
			throw new InterruptedByTimeoutException();
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
		catch (ExecutionException ee)
		{
			pendingNetRead = null;
			Throwable cause = ee.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new IOException(cause);
		}
		pendingNetRead = null;
		return n >= 0;
	}

	private void wrapHandshakeData(long timeoutMillis) throws IOException
	{
		writeLock.lock();
		try
		{
			do
			{
				wrapAndSend(EMPTY, timeoutMillis);
			}
			while (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Wraps one record from src and sends it. Returns the number of bytes taken from src.
	 */
	private int wrapAndSend(ByteBuffer src, long timeoutMillis) throws IOException
	{
		while (true)
		{
			netOut.clear();
			SSLEngineResult result = engine.wrap(src, netOut);
			switch (result.getStatus())
			{
				case BUFFER_OVERFLOW:
					netOut = ByteBuffer.allocate(netOut.capacity() + engine.getSession().getPacketBufferSize());
					continue;
				case CLOSED:
					if (result.bytesProduced() == 0)
						throw new ClosedChannelException();
					break;
				default:
					break;
			}
			netOut.flip();
			writeFully(netOut, timeoutMillis);
			if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK)
				runDelegatedTasks();
			return result.bytesConsumed();
		}
	}

	private void writeFully(ByteBuffer data, long timeoutMillis) throws IOException
	{
		try
		{
			while (data.hasRemaining())
			{
				Future<Integer> write = channel.write(data);
				if (timeoutMillis > 0)
					write.get(timeoutMillis, TimeUnit.MILLISECONDS);
				else
					write.get();
			}
		}
		catch (TimeoutException te)
		{
			throw new InterruptedByTimeoutException();
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
		catch (ExecutionException ee)
		{
			Throwable cause = ee.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new IOException(cause);
		}
	}

	/**
	 * Reads decrypted data into dst. Returns -1 at the end of the stream.
	 */
	private int readDecrypted(ByteBuffer dst, long timeoutMillis) throws IOException
	{
		synchronized (readLock)
		{
			while (appIn.position() == 0)
			{
				if (inboundDone || unwrap(timeoutMillis) < 0)
					return -1;
				if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP)
					wrapHandshakeData(timeoutMillis);
			}
			appIn.flip();
			int n = Math.min(dst.remaining(), appIn.remaining());
			int limit = appIn.limit();
			appIn.limit(appIn.position() + n);
			dst.put(appIn);
			appIn.limit(limit);
			appIn.compact();
			return n;
		}
	}

	/**
	 * Encrypts and sends all of src. Returns the number of bytes taken from src.
	 */
	private int writeEncrypted(ByteBuffer src, long timeoutMillis) throws IOException
	{
		writeLock.lock();
		try
		{
			int written = 0;
			do
			{
				int n = wrapAndSend(src, timeoutMillis);
				if (n == 0 && engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP)
					throw new SSLException("TLS renegotiation is not supported");
				written += n;
			}
			while (src.hasRemaining());
			return written;
		}
		finally
		{
			writeLock.unlock();
		}
	}

	private <V, A> void runWithHandler(Callable<V> operation, A attachment, CompletionHandler<V, ? super A> handler)
	{
		executor.execute(() -> {
			V result;
			try
			{
				result = operation.call();
			}
			catch (Throwable th)
			{
				handler.failed(th, attachment);
				return;
			}
			handler.completed(result, attachment);
		});
	}

	/**
	 * Returns the certificate the client sent in the handshake, or null.
	 */
	public X509Certificate getX509Certificate()
	{
		try
		{
			Certificate[] certificates = engine.getSession().getPeerCertificates();
			if (certificates.length > 0 && certificates[0] instanceof X509Certificate)
				return (X509Certificate) certificates[0];
		}
		catch (SSLPeerUnverifiedException spue)
		{
			// no client certificate
		}
		return null;
	}

	public boolean isPartnerAuthRequested()
	{
		return partnerAuth != TLS_SERVER_PARTNER_AUTH.NONE;
	}

	public boolean isPartnerAuthRequired()
	{
		return partnerAuth == TLS_SERVER_PARTNER_AUTH.REQUIRED;
	}

	@Override
	public <A> void read(ByteBuffer dst, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Integer, ? super A> handler)
	{
		final long timeoutMillis = unit.toMillis(timeout);
		runWithHandler(() -> readDecrypted(dst, timeoutMillis), attachment, handler);
	}

	@Override
	public Future<Integer> read(ByteBuffer dst)
	{
		return executor.submit(() -> readDecrypted(dst, 0L));
	}

	/**
	 * Scattering reads are not supported.
	 */
	@Override
	public <A> void read(ByteBuffer[] dsts, int offset, int length, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Long, ? super A> handler)
	{
		throw new UnsupportedOperationException("scattering read");
	}

	@Override
	public <A> void write(ByteBuffer src, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Integer, ? super A> handler)
	{
		final long timeoutMillis = unit.toMillis(timeout);
		runWithHandler(() -> writeEncrypted(src, timeoutMillis), attachment, handler);
	}

	@Override
	public Future<Integer> write(ByteBuffer src)
	{
		return executor.submit(() -> writeEncrypted(src, 0L));
	}

	/**
	 * Gathering writes are not supported.
	 */
	@Override
	public <A> void write(ByteBuffer[] srcs, int offset, int length, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Long, ? super A> handler)
	{
		throw new UnsupportedOperationException("gathering write");
	}

	@Override
	public AsynchronousSocketChannel bind(SocketAddress local) throws IOException
	{
		channel.bind(local);
		return this;
	}

	@Override
	public <T> AsynchronousSocketChannel setOption(SocketOption<T> name, T value) throws IOException
	{
		channel.setOption(name, value);
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException
	{
		return channel.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions()
	{
		return channel.supportedOptions();
	}

	@Override
	public AsynchronousSocketChannel shutdownInput() throws IOException
	{
		channel.shutdownInput();
		return this;
	}

	/**
	 * Sends close_notify, then shuts down the output of the channel.
	 */
	@Override
	public AsynchronousSocketChannel shutdownOutput() throws IOException
	{
		sendCloseNotify();
		channel.shutdownOutput();
		return this;
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException
	{
		return channel.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException
	{
		return channel.getLocalAddress();
	}

	/**
	 * The channel is already connected.
	 */
	@Override
	public <A> void connect(SocketAddress remote, A attachment, CompletionHandler<Void, ? super A> handler)
	{
		throw new UnsupportedOperationException("connect");
	}

	/**
	 * The channel is already connected.
	 */
	@Override
	public Future<Void> connect(SocketAddress remote)
	{
		throw new UnsupportedOperationException("connect");
	}

	@Override
	public boolean isOpen()
	{
		return channel.isOpen();
	}

	/**
	 * Best effort: skipped while another thread is writing, which may wait for the partner.
	 */
	private void sendCloseNotify()
	{
		if (!writeLock.tryLock())
			return;
		try
		{
			engine.closeOutbound();
			while (!engine.isOutboundDone())
				wrapAndSend(EMPTY, 1000L);
		}
		catch (IOException ioe)
		{
			// the partner may be gone already
		}
		finally
		{
			writeLock.unlock();
		}
	}

	@Override
	public void close() throws IOException
	{
		if (channel.isOpen())
			sendCloseNotify();
		channel.close();
	}

	private void closeQuietly()
	{
		try
		{
			channel.close();
		}
		catch (IOException ioe)
		{
			// nothing to do
		}
	}
}
