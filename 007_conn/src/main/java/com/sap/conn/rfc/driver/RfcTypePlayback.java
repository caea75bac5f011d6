/*
 * Records RFC blocks into a table and plays them back from it. After open the driver is in record
 * mode. Each write appends one row keyed by the TID fields, destination, LUW counter and block
 * counter of key, and splits the payload into 255-byte chunks in columns 7 onward. accept switches
 * to playback with the table from an RfcPlaybackInfo. read then returns one row per call, joining
 * columns 7 to 13. The key's block counter advances once per write. Most other operations are
 * no-ops that report success.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARfcSDataHeader;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.Trc;

import java.util.Arrays;

public final class RfcTypePlayback extends RfcDriver {

    /**
     * 1785 is seven chunks of 255 bytes, one per data column 7 to 13. getPacketSize reports this
     * value.
     */
    private final static int blocksize = 1785;
    /**
     * Public table holder. write uses it in record mode, so it must be assigned before writing;
     * accept replaces it with the playback table.
     */
    public ARFCSDATA itab_h;
    public ARfcSDataHeader key = new ARfcSDataHeader();

    /**
     * True after open (record), false after accept (playback). write only acts when it is true,
     * and read only when it is false.
     */
    private boolean pr_mode;
    /**
     * Index of the next table row to return on read; accept resets it to 0.
     */
    private int linno;


    public RfcTypePlayback(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }


    public synchronized int open(RfcOptions options) {
        pr_mode = true;
        return 0;
    }


    public boolean isPartnerReachable() {
        return true;
    }


    public synchronized int accept(RfcAcceptInfo acceptInfo) {
        RfcPlaybackInfo info = (RfcPlaybackInfo) acceptInfo;
        pr_mode = false;

        itab_h = info.itab_h;
        linno = 0;
        return 0;
    }


    public synchronized int write(byte[] buffer, int buffersize, boolean last) {

        if (!pr_mode)
            return 0;

        DefaultTable data = itab_h.getTable();
        data.appendRow();
        
        String[] tidFields = key.getTIDFields();
        data.encodeCHAR(tidFields[0], 0);
        data.setEdited(0);
        data.encodeCHAR(tidFields[1], 1);
        data.setEdited(1);
        data.encodeCHAR(tidFields[2], 2);
        data.setEdited(2);
        data.encodeCHAR(tidFields[3], 3);
        data.setEdited(3);

        data.encodeCHAR(key.getDestination(), 4);
        data.setEdited(4);
        data.encodeNUM(key.getLuwCounter(), 5);
        data.setEdited(5);
        data.encodeBYTE(key.getBlockCounter(), 6);
        data.setEdited(6);

        // Full 255-byte chunks go into columns 7, 8 and so on. A payload of 600 bytes fills
        // columns 7 and 8, and the remaining 90 bytes go into column 9.
        byte[] tmpBuff = new byte[blocksize / 7];
        int i = 0;
        int j = 7;
        while (i + blocksize / 7 <= buffersize) {
            System.arraycopy(buffer, i, tmpBuff, 0, blocksize / 7);
            data.encodeBYTE(tmpBuff, j);
            data.setEdited(j);
            i += blocksize / 7;
            j++;
        }

        // A partial last chunk is zero-filled, e.g. 90 data bytes plus 165 zeros, so the padding
        // is stored and later read back with the data.
        if (buffersize % (blocksize / 7) != 0) {
            System.arraycopy(buffer, i, tmpBuff, 0, buffersize - i);
            Arrays.fill(tmpBuff, buffersize - i, tmpBuff.length, (byte) 0);
            data.encodeBYTE(tmpBuff, j);
            data.setEdited(j);
        }
        key.incrementBlockCounter();
        return 0;
    }


    public synchronized int read(byte[] buffer, int buffersize, int[] bytes_read) {

        if (pr_mode)
            return 0;
        DefaultTable table = itab_h.getTable();
        // Returns 10 once every row has been replayed, and 0 without data while still in record
        // mode.
        if (table.getNumRows() <= linno) {
            if (act_cntl.trace)
                Trc.ab_rfctrc("read(RfcTypePlayback) :: Finished after " + Integer.toString(linno) + " rows" + JCoRuntime.CRLF);
            return 10;
        }
        table.setRow(linno);
        linno++;

        byte[] readBuff = null;
        // the data is stored in the fields 7 to 13 of the row
        int i = 0;
        int j = 7;
        // All seven data columns are joined, so bytes_read is the total length decoded, including
        // any zero padding from write.
        while (j < 14) {
            readBuff = table.decodeBYTE(j);
            System.arraycopy(readBuff, 0, buffer, i, readBuff.length);
            i += readBuff.length;
            j++;
        }
        bytes_read[0] = i;
        return 0;
    }


    public int rflush() {
        return 0;
    }


    public int wflush() {
        return 0;
    }


    public void close() {
    }


    public void abort() {
    }


    public int getPacketSize() {
        return blocksize;
    }


    public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {
        return 0;
    }


    public void info(byte[] info) {
    }


    public int adjustProtocolVersion(int set_get_command, int protocolVersionMask) {
        return 0;
    }


    public RfcDriverState getRfcDriverState() {
        return null;
    }


    public void restoreState(RfcDriverState driverState) {
    }


    public byte[] getSncPartnerAclKey() {
        return act_cntl.htRFC.getSncPartnerAclKey();
    }


    public String getSncPartnerName() {
        return act_cntl.htRFC.getSncPartnerName();
    }


    public boolean isSncMode() {
        return act_cntl.htRFC.isSncMode();
    }

}
