/*
 * Carries an AbstractRecord as an RFC complex parameter encoded as UTF-8 XML. Outgoing data is
 * either built whole by getBytes or streamed by sendXmlDataStream, and both record the byte count
 * in numBytes. Incoming data requires receiveXmlDataStarted first to create the parser, then any
 * number of setXmlBytes chunks, then receiveXmlDataFinished. Raw bytes passed to setBytes are
 * ignored.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.FastBufferedWriter;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.jco.util.XRfcOutputStream;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Generic implementation for complex parameters for RFC functions.
 */
abstract class ComplexParameter extends StructureParameter implements IRfcComplexParameter {
    
	AbstractRecord complexParameter;
    /**
     * Holds the size of the last serialization, or the running total of XML received since
     * receiveXmlDataStarted.
     */
    int numBytes;
    /**
     * Stays null until receiveXmlDataStarted runs, so that call must precede setXmlBytes and
     * receiveXmlDataFinished.
     */
    XRfcParser parser;
    
    ComplexParameter(AbstractRecord complexParameter, String name, int index, byte[] flags) {
        super(name, index, flags);
        this.complexParameter = complexParameter;
        this.numBytes = 0;
    }
    
    @Override
    public int getType() {
        return 42;
    }

	@Override
	public byte[] getBytes() {
		String xmlData = XMLWriter.createXMLDocument(complexParameter, name);
		byte[] xmlBytes = xmlData.getBytes(com.sap.conn.jco.util.Utf8ByteToCharConverter.UTF_8);
		// This counts encoded bytes, not characters: a value containing "ä" adds two bytes for
		// that one character.
		numBytes = xmlBytes.length;
		return xmlBytes;
	}
	
	@Override
	public void setBytes(byte[] rfcBytes) {
		// ignored
	}

    @Override
    public int getNumBytes() {
        return numBytes;
    }
    
    public void setNumBytes(int numBytes) {
		this.numBytes = numBytes;
    }
    
	@Override
	public void sendXmlDataStream(RfcIoOpenCntl act_cntl) throws RfcIoException {
	    try {
	        XRfcOutputStream xrfcStream = new XRfcOutputStream(act_cntl);
	        OutputStreamWriter osw = new OutputStreamWriter(xrfcStream, Utf8ByteToCharConverter.UTF_8);
	        //wrap in a buffer
	        FastBufferedWriter buf = new FastBufferedWriter(osw, 14*1024);
		    
	        //write complex parameters XML-Stream
	        XMLWriter.writeXMLDocument(complexParameter, name, buf);
		    // Closing flushes the 14 KB buffer through the writer, so the byte count read next
		    // includes every written byte.
		    buf.close();
		    numBytes = xrfcStream.getNumBytes();
		} catch (RfcIoException rioe) {
		    // An I/O error already raised by the RFC layer passes through unchanged; only other
		    // IOExceptions are traced and wrapped with code 3.
		    throw rioe;
		} catch (IOException ioe) {
			String msg = new StringBuilder(128).append("ComplexParameter.sendXmlDataStream for ").append(name).append(" caught ").append(ioe.toString()).toString();
			Trace.fireTraceCritical(msg, ioe);
			throw new RfcIoException(3, msg);
		}
	}
	
	@Override
	public void receiveXmlDataFinished() throws RfcGetException {
		try {
			parser.setFinished();
		} catch (XMLParserException ex) {
			String msg = new StringBuilder(128).append("ComplexParameter.receiveXmlDataFinished for ").append(name).append(" caught ").append(ex.toString()).toString();
			Trace.fireTraceCritical(msg, ex);
			throw new RfcGetException(14, ex);
		}
	}
	
	@Override
	public void setXmlBytes(byte[] xmlBytes) throws RfcGetException {
		try {
			parser.setBytes(xmlBytes);
			parser.parse();
			// The count grows only after a chunk parses without error, so chunks of 100 and 50
			// bytes give 150.
			numBytes = numBytes + xmlBytes.length;
		} catch (XMLParserException ex) {
			String msg = new StringBuilder(128).append("ComplexParameter.setXmlBytes for ").append(name).append(" caught ").append(ex.toString()).toString();
			Trace.fireTraceCritical(msg, ex);
			throw new RfcGetException(14, ex);
		}
	}
	
	@Override
	public void receiveXmlDataStarted() {
		try {
			// A new parser per reception keeps a previous, possibly unfinished parse from leaking
			// into this one.
			parser = new XRfcParser(complexParameter);
			numBytes = 0;
			// clear the lowest flag bit of this parameter
			flags[index] &= ~1;
		} catch (RuntimeException re) {
			Trace.fireTraceCritical("ComplexParameter.receiveXmlDataStarted for " + name + " caught " + re.toString(), re);
			throw re;
		}
	}

	void setRecord(AbstractRecord record) {
	    this.complexParameter = record;
	}

	public AbstractRecord getComplexParameter() {
		return complexParameter;
	}
    
}
