/*
 * Serves the API_CREATE_TID system function by building a transaction ID and sending it back as
 * the TID export parameter. A static initializer computes two fixed prefixes once per class load:
 * one from the process id parsed out of the trace file name, one from the local host address hash.
 * Each generateTID call appends the low 32 bits of the current millisecond time and the low 16
 * bits of a shared atomic counter.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;

final public class RfcCreateTID implements IRfcFunction {

    private static String processIDHex = null;
    private static String hostAddressHex = null;
    private static AtomicInteger counter = new AtomicInteger(0);

    static {
        // Get process id
        String traceFileNameString = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getTraceFileName();
        int pos = traceFileNameString.indexOf('_');
        // Assumes four characters (as many as "trc-" has) before the process id and a '_' after it.
        // Otherwise substring or parseInt throws inside the static initializer, and the class
        // cannot load.
        String pidString = traceFileNameString.substring("trc-".length(), pos);
        int pid = Integer.parseInt(pidString);
        // Only the low 16 bits survive, e.g. pid 70000 (0x11170) keeps 0x1170, so processes whose
        // ids differ by a multiple of 65536 share this part.
        int lowerword = pid & 0xffff;
        processIDHex = Codecs.Hex.encode((char) lowerword);

        // Determine host address hash, "00000000" if unknown
        try {
            InetAddress localhost = AccessController.doPrivileged(
                new PrivilegedAction<InetAddress>() {
                public InetAddress run() {
                    try {
                        return InetAddress.getLocalHost();
                    } catch (UnknownHostException e) {
                        return null;
                    }
                }
            });
            // A null host from the inner catch, or any exception from doPrivileged, gives the zero
            // fallback so the class still loads.
            hostAddressHex = (localhost != null) ? Codecs.Hex.encode(localhost.hashCode()) : "00000000";
        } catch (Exception e) {
            hostAddressHex = "00000000";
        }
    }

    public String getName() {
        return "API_CREATE_TID";
    }

    public void execute(RfcIoOpenCntl ioContext) throws RfcException {
        // Reads the request without import parameters, since the function documents only an
        // export.
        ioContext.RfcGetData(null, null, null, null, null);
        ioContext.ab_rfccount(1);

        String tid = generateTID();

        ARFCTIDStructure parmTID = new ARFCTIDStructure(ioContext, "TID");
        parmTID.setChars(tid);
        IRfcParameter[] exportParams = { parmTID };

        ioContext.RfcSendData(exportParams, null, null);

        // Flushes so the reply reaches the caller now rather than waiting in a buffer.
        ioContext.flushServerConnection();
    }

    public String generateTID() {
        StringBuilder sb = new StringBuilder(24);

        sb.append(hostAddressHex);
        sb.append(processIDHex);

        // Only the lower 32 bits of the current time in milliseconds are used
        Codecs.Hex.encode((int) (System.currentTimeMillis() & 0xffffFFFFL), sb);

        // getAndIncrement gives concurrent callers in the same millisecond distinct values; after
        // 65536 calls the masked part repeats.
        int c = counter.getAndIncrement();
        Codecs.Hex.encode((char) (c & 0xffff), sb);

        return sb.toString();
    }

    public String[] getDocumentation() {
        return documentation;
    }

    static private final String[] documentation = {
        "Creates a transaction ID for transactional RFC.",
        "Only for tRFC between external programs.",
        "",
        "EXPORTING",
        "  TID(24)"
    };
}
