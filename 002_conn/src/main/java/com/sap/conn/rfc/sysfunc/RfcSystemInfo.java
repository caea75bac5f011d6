/*
 * Describes this side of the connection in an RFCSI structure. On the server side, execute fills
 * it from AbSysInfo, the connection and the default time zone, then sends it back; clientExecute
 * calls the same function at the partner and returns what arrives. Both use the same export
 * parameter name.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.data.RFCSI;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Date;
import java.util.TimeZone;

/**
 * RFC_SYSTEM_INFO: describes this side of the connection in an RFCSI structure. clientExecute asks
 * the partner for its description.
 */
final public class RfcSystemInfo implements IRfcFunction {

    /**
     * Shared by execute and clientExecute, so both sides name the export parameter alike.
     */
    private static final String RFCSI_EXPORT = "RFCSI_EXPORT";

    public String getName() {
        return "RFC_SYSTEM_INFO";
    }

    public void execute(RfcIoOpenCntl ioContext) throws RfcException {
        ioContext.RfcGetData(null, null, null, null, null);

        RFCSI rfcsi = new RFCSI(ioContext, RFCSI_EXPORT);
        DefaultStructure info = rfcsi.getStructure();
        // Pads the protocol version to three digits, e.g. 6 becomes "006".
        info.setValue("RFCPROTO", String.format("%03d", RfcIoOpenCntl.RFCHEADER_MAXVERSION));
        info.setValue("RFCCHARTYP", AbSysInfo.charset);
        // Only two codes are sent: "LIT" for little endian, "BIG" for any other integer format.
        info.setValue("RFCINTTYP", AbSysInfo.intformat == AbSysInfo.SYSINT_LITTLE_ENDIAN ? "LIT" : "BIG");
        // "IE3" for IEEE floats, "370" for any other float format.
        info.setValue("RFCFLOTYP", AbSysInfo.floatformat == AbSysInfo.SYSFLOAT_IEEE ? "IE3" : "370");
        info.setValue("RFCDEST", ioContext.destination);
        info.setValue("RFCHOST", AbSysInfo.host);
        info.setValue("RFCSYSID", AbSysInfo.systemID);
        // an empty RFCDATABS tells the partner that this is an external program
        info.setValue("RFCSAPRL", ioContext.own_rel);
        info.setValue("RFCOPSYS", AbSysInfo.osName);
        TimeZone zone = TimeZone.getDefault();
        Date now = new Date();
        // The offset in seconds at this moment, daylight saving included: a zone one hour east of
        // UTC gives 3600000 ms, sent as "3600".
        info.setValue("RFCTZONE", Integer.toString(zone.getOffset(now.getTime()) / 1000));
        // "X" flags daylight saving time now; otherwise the field is left empty.
        info.setValue("RFCDAYST", zone.inDaylightTime(now) ? "X" : "");
        info.setValue("RFCIPADDR", AbSysInfo.ipAddress);
        info.setValue("RFCKERNRL", AbSysInfo.kernelRelease);
        info.setValue("RFCHOST2", AbSysInfo.host);
        info.setValue("RFCIPV6ADDR", AbSysInfo.ipv6Address);

        IRfcParameter[] exportParams = { rfcsi };
        ioContext.RfcSendData(exportParams, null, null);
        ioContext.flushServerConnection();
    }

    /**
     * Calls RFC_SYSTEM_INFO at the partner of a client connection.
     *
     * @return the RFCSI structure the partner sent
     */
    public DefaultStructure clientExecute(RfcIoOpenCntl ioContext) throws RfcException {
        RFCSI rfcsi = new RFCSI(ioContext, RFCSI_EXPORT);
        IRfcParameter[] exportParams = { rfcsi };
        // The partner's reply fills rfcsi, whose structure is then returned.
        ioContext.RfcCallReceive(getName(), null, exportParams, null, null, null);
        return rfcsi.getStructure();
    }

    public String[] getDocumentation() {
        return documentation;
    }

    static private final String[] documentation = {
        "Describes the system of the RFC server.",
        "",
        "EXPORTING",
        "  RFCSI_EXPORT(245)  structure RFCSI: protocol, code page, integer and float",
        "                     format, destination, host, system ID, release, operating",
        "                     system, time zone, IP addresses and kernel release"
    };
}
