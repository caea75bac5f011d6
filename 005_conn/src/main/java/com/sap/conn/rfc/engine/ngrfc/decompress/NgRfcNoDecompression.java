/*
 * Fulfils the decompression contract without transforming anything: the receive stream built in
 * the constructor from act_cntl, rfcid and rfcleng answers every initialize, read and skip call,
 * and finish has no work because this class holds no decompression state between calls.
 */
package com.sap.conn.rfc.engine.ngrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.NgRfcReceiveStream;

/**
 * Pass-through implementation that reads the data directly from the receive stream without decompressing it.
 */
public final class NgRfcNoDecompression implements NgRfcDataDecompressionBase
{

	private final NgRfcReceiveStream receiveStream;


	public NgRfcNoDecompression(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng)
	{
		receiveStream = new NgRfcReceiveStream(act_cntl, rfcid, rfcleng);
	}

	@Override
	public void initialize()
	{
		receiveStream.initialize();
	}



	@Override
	public byte readByte()
	{
		return receiveStream.readByte();
	}

	
	@Override
	public void readBytes(byte[] data, int offset, int length)
	{
		receiveStream.readBytes(data, offset, length);
	}


	@Override
	public void skipByte()
	{
		receiveStream.skipByte();
	}


	@Override
	public void skipBytes(int length)
	{
		receiveStream.skipBytes(length);
	}


	@Override
	public void finish()
	{
		// Nothing to do
	}

}
