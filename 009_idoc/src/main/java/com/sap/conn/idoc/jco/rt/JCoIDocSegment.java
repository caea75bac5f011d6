package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.rt.DefaultIDocSegment;

import java.util.Arrays;

/**
 * A segment of a document of a JCoIDocDocumentList. Its data is read from and written to the
 * segment data (SDATA) of an IDoc data record as it is held: the fields' characters one after the
 * other at their offsets.
 */
public class JCoIDocSegment extends DefaultIDocSegment {

    static final long serialVersionUID = 1000L;

    protected JCoIDocSegment(IDocDocument document, IDocSegmentMetaData segmentMetaData, boolean checkFieldValues) {
        super(document, segmentMetaData, checkFieldValues);
    }

    /**
     * @return the live data buffer; its first getRawDataLength() chars are the segment data
     */
    char[] getRawData() {
        return getRawBuffer();
    }

    int getRawDataLength() {
        return getRawBufferLength();
    }

    /**
     * Takes the segment data from chars of a data record: as many as the segment holds, the rest of
     * the segment is blank.
     */
    void setRawData(char[] src, int srcOffset, int length) {
        final int n = Math.min(length, rowLength);
        System.arraycopy(src, srcOffset, data, 0, n);
        Arrays.fill(data, n, rowLength, ' ');
        modified = true;
    }
}
