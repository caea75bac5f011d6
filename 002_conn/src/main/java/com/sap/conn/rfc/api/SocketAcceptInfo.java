/*
 * Base for accept information that is tied to an asynchronous socket channel. The channel is fixed
 * when the object is constructed, and an input stream can be attached later with setInputStream.
 * Subclasses supply the read and write timeouts. The partner authentication queries are only
 * passed on when the channel is a TLS wrapper; a plain channel answers false to both.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.input.TLSSocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;

import java.nio.channels.AsynchronousSocketChannel;

public abstract class SocketAcceptInfo extends RfcAcceptInfo
{

	private AsynchronousSocketChannel clientChannel;
	private TotalLengthInputStreamNIO inputStream; // after successful handshake of worker

	protected SocketAcceptInfo(AsynchronousSocketChannel pClientChannel) {
		clientChannel = pClientChannel;
	}

	public AsynchronousSocketChannel getClientChannel() {
		return this.clientChannel;
	}

	public boolean isPartnerAuthRequested() {
		if (!(clientChannel instanceof TLSSocketChannelWrapperNIO)) {
			return false;
		}
		return ((TLSSocketChannelWrapperNIO) clientChannel).isPartnerAuthRequested();
	}

	public boolean isPartnerAuthRequired() {
		if (!(clientChannel instanceof TLSSocketChannelWrapperNIO)) {
			return false;
		}
		return ((TLSSocketChannelWrapperNIO) clientChannel).isPartnerAuthRequired();
	}

	public void setInputStream(TotalLengthInputStreamNIO pInputStream) {
		this.inputStream = pInputStream;
	}

	public TotalLengthInputStreamNIO getInputStream() {
		return inputStream;
	}
		
	/**
	 * In the WebSocket subclass the read timeout is the ping period and the write timeout is the
	 * ping period plus the pong timeout, both in milliseconds.
	 */
	public abstract int getReadTimeout();
	
	public abstract int getWriteTimeout();
	
	

}
