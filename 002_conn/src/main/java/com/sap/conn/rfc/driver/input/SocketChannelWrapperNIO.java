/*
 * Wraps an accepted asynchronous socket channel so that every handler-based operation still runs
 * on the wrapped channel, but its completion handler runs in a thread of a chosen thread group.
 * Constructors fetch one executor per group from a static map that all wrappers share.
 * Handler-based connect, read and write pass a dispatching handler to the wrapped channel, which
 * then only submits a task. Future-based calls and all other operations go straight to the wrapped
 * channel, so no thread of the group is involved.
 */
package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asynchronous socket channel that passes all operations to the wrapped channel and runs the
 * completion handlers in threads of the given thread group, not in the I/O threads of the wrapped
 * channel.
 */
public class SocketChannelWrapperNIO extends AsynchronousSocketChannel
{
	/**
	 * Keyed by thread group and shared by all wrappers; entries are never removed, so an executor
	 * lives as long as the class.
	 */
	private static final Map<ThreadGroup, ExecutorService> executors = new ConcurrentHashMap<>();
	/**
	 * One counter for all groups, so thread names stay distinct across groups, for example
	 * JCoChannelHandlerThread-1 and JCoChannelHandlerThread-2.
	 */
	private static final AtomicInteger threadNumber = new AtomicInteger();

	private final AsynchronousSocketChannel channel;
	private final ExecutorService executor;

	public SocketChannelWrapperNIO(ThreadGroup threadGroup, AsynchronousSocketChannel channel)
	{
		// Passing the wrapped channel's provider makes provider() report the same one.
		super(channel.provider());
		this.channel = channel;
		this.executor = executorFor(threadGroup);
	}

	/**
	 * Daemon threads of the group, created on demand and ended after one idle minute; one executor
	 * per group is shared by all channels.
	 */
	static ExecutorService executorFor(ThreadGroup threadGroup)
	{
		// A null group means the group of the thread that constructs the wrapper.
		ThreadGroup group = threadGroup != null ? threadGroup : Thread.currentThread().getThreadGroup();
		// Core size 0 with a SynchronousQueue queues nothing: each handler goes to an idle thread
		// or starts a new one, so a slow handler never delays another. computeIfAbsent gives
		// concurrent callers for one group the same executor.
		return executors.computeIfAbsent(group, g -> new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.MINUTES,
				new SynchronousQueue<Runnable>(), r -> {
					Thread t = new Thread(g, r, "JCoChannelHandlerThread-" + threadNumber.incrementAndGet());
					// Daemon threads do not keep the JVM running after other threads end.
					t.setDaemon(true);
					return t;
				}));
	}

	/**
	 * Returns the wrapped channel.
	 */
	public AsynchronousSocketChannel getClientChannel()
	{
		return channel;
	}

	/**
	 * The wrapped channel's I/O thread only submits a task here and returns, so it is never
	 * blocked by the caller's handler code.
	 */
	private <V, A> CompletionHandler<V, A> dispatching(final CompletionHandler<V, ? super A> handler)
	{
		return new CompletionHandler<V, A>()
		{
			@Override
			public void completed(V result, A attachment)
			{
				executor.execute(() -> handler.completed(result, attachment));
			}

			@Override
			public void failed(Throwable exc, A attachment)
			{
				executor.execute(() -> handler.failed(exc, attachment));
			}
		};
	}

	@Override
	public AsynchronousSocketChannel bind(SocketAddress local) throws IOException
	{
		channel.bind(local);
		// Returning this rather than the wrapped channel keeps chained calls on the wrapper.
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

	@Override
	public AsynchronousSocketChannel shutdownOutput() throws IOException
	{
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

	@Override
	public <A> void connect(SocketAddress remote, A attachment, CompletionHandler<Void, ? super A> handler)
	{
		channel.connect(remote, attachment, this.<Void, A>dispatching(handler));
	}

	@Override
	public Future<Void> connect(SocketAddress remote)
	{
		return channel.connect(remote);
	}

	@Override
	public <A> void read(ByteBuffer dst, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Integer, ? super A> handler)
	{
		channel.read(dst, timeout, unit, attachment, this.<Integer, A>dispatching(handler));
	}

	@Override
	public Future<Integer> read(ByteBuffer dst)
	{
		return channel.read(dst);
	}

	@Override
	public <A> void read(ByteBuffer[] dsts, int offset, int length, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Long, ? super A> handler)
	{
		channel.read(dsts, offset, length, timeout, unit, attachment, this.<Long, A>dispatching(handler));
	}

	@Override
	public <A> void write(ByteBuffer src, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Integer, ? super A> handler)
	{
		channel.write(src, timeout, unit, attachment, this.<Integer, A>dispatching(handler));
	}

	@Override
	public Future<Integer> write(ByteBuffer src)
	{
		return channel.write(src);
	}

	@Override
	public <A> void write(ByteBuffer[] srcs, int offset, int length, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Long, ? super A> handler)
	{
		channel.write(srcs, offset, length, timeout, unit, attachment, this.<Long, A>dispatching(handler));
	}

	@Override
	public boolean isOpen()
	{
		return channel.isOpen();
	}

	@Override
	public void close() throws IOException
	{
		// Only the channel is closed; the shared executor stays, and its idle threads end after
		// one minute.
		channel.close();
	}
}
