/*
 * Buffers serialized output behind a 14-byte header and sends the buffer through RfcPut whenever
 * flush is called, marking the final packet differently. The constructor writes the header once,
 * from the connection's code page and serialization format. After every flush only a one-byte
 * marker is kept at the start, so later packets carry that marker followed by payload.
 * countWrittenBytes sums all bytes passed to RfcPut, header and markers included, until it is
 * reset.
 */
package com.sap.conn.rfc.engine.ngrfc.sendStream;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcAbstractOutputStream;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class NgRfcSendStream extends NgRfcAbstractOutputStream {

  private final RfcIoOpenCntl act_cntl;
  private final Converter converter;
  private int countWrittenBytes;

  public NgRfcSendStream(RfcIoOpenCntl act_cntl, Converter converter) {
    super(27994);
    this.act_cntl = act_cntl;
    this.converter = converter;
    this.countWrittenBytes = 0;
    setHeader();
  }

  private void setHeader() {
    buffer[0] = 0x5e;
    buffer[1] = 'H';
    buffer[2] = 0x3;
    buffer[3] = 0x3;
    buffer[4] = 0x1;

    // The communication code page is used when pcs is 1, and the connection code page otherwise.
    final byte[] charset = convertCharsetToByte(act_cntl.pcs == 1 ? act_cntl.getCommunicationCodepage() : act_cntl.getCodepage()); // Client charset
    buffer[5] = charset[0];
    buffer[6] = charset[1];
    buffer[7] = (byte) 0xf0;

    buffer[8] = 0x0;
    buffer[9] = 0x0;
    final byte[] serialFormat = RfcUtilities.shortAsByteArray(act_cntl.serializationFormat);    
    buffer[10] = serialFormat[0];
    buffer[11] = serialFormat[1];
    // 2 SpareByte
    buffer[12] = 0x0;
    buffer[13] = 0x0;
    position = 14;
  }

  
  // Packs the four code page digits into two bytes, two digits per byte
  private byte[] convertCharsetToByte(final String charset) {
    final byte[] charsetData = converter.decodeString(charset);
    final int length = charsetData.length;
    byte[] tmpCharset = new byte[2];    
    // The index length/8 + k*length/4 picks one byte per digit: indices 0, 1, 2, 3 for a 4-byte
    // result and 1, 3, 5, 7 for an 8-byte result, the second byte of each pair. Subtracting '0'
    // binds before the shift, so the digits "1234" give 0x12 and 0x34.
    tmpCharset[0] = (byte) (charsetData[(length / 8) + (0 * length / 4)]- '0' << 4 | charsetData[(length / 8) + (1 * length / 4)]- '0');
    tmpCharset[1] = (byte) (charsetData[(length / 8) + (2 * length / 4)]- '0' << 4 | charsetData[(length / 8) + (3 * length / 4)]- '0');
    return tmpCharset;
  }

  protected  void flush(boolean isLastPacket) throws RfcIoException {
    int rfcid  = 20480; 
    if (isLastPacket) {
      buffer[0] = 0x24;
      rfcid = 20481;
    }
    RfcPut.ab_rfcput(act_cntl, rfcid, buffer, position, 0);
    this.countWrittenBytes += position;
    // Restoring the marker undoes the last-packet overwrite, and rewinding to 1 drops the header
    // from the packets that follow.
    buffer[0] = 0x5e;
    position = 1;
  }
  
  public int getCount() {
    return countWrittenBytes;
  }
  
  public void resetNumWrittenByteCounter() {
    countWrittenBytes = 0;
  }  


}
