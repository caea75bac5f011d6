/*
 * The default RfcRuntime binding, which passes most calls straight to static methods of CpicDriver
 * or RfcTypeRegisterCpic and returns their int codes unchanged. createChannel picks a driver class
 * from the numeric type on RfcIoOpenCntl. The runtime reports codepage "4102" and big-endian
 * order, which AbSysInfo turns into intformat 2 and charset "4102" when this is the runtime it
 * queries. Several hooks are empty here.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.driver.CpicDriver;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.driver.RfcTypeDirectCpic;
import com.sap.conn.rfc.driver.RfcTypePlayback;
import com.sap.conn.rfc.driver.RfcTypeRecorder;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * SAP JCo's implementation of the
 * {@link RfcRuntime com.sap.conn.rfc.api.RfcRuntime} interface.
 */
public class DefaultRfcRuntime implements RfcRuntime {

    public DefaultRfcRuntime() {}
    
    @Override
    public RfcAcceptInfo createAcceptInfo(Properties connectionFactoryProperties) {
        // The connection properties are ignored; each call gets a fresh RfcRegisterInfo.
        return new RfcRegisterInfo();
    }

    @Override
    public String getVersion() {
        return CpicDriver.CpicGetVersion();
    }

    @Override
    public RfcDriver createChannel(RfcIoOpenCntl currentControl) {
        RfcDriver driver = null;
        // Types 0 and 4 map to direct CPIC, 12 to registered CPIC, 21 to recorder and 10 to
        // playback; any other type returns null, so callers must handle a null driver.
        switch(currentControl.type) {
        case 0:
        case 4:
            driver = new RfcTypeDirectCpic(currentControl);
            break;
        case 12:
            driver = new RfcTypeRegisterCpic(currentControl);
            break;
        case 21:
            driver = new RfcTypeRecorder(currentControl);
            break;
        case 10:
            driver = new RfcTypePlayback(currentControl);
            break;
        default:
            break;
        }
        return driver;
    }

    @Override
    public void updateClientConnectionProperties(char connectionType, Properties properties) {
    }

    @Override
    public RfcTraceWriter getRfcTraceWriter() {
        // Returns a new writer on every call rather than a shared one.
        return new DefaultRfcTraceWriter();
    }
    
    @Override
    public void initializeHandle(RfcIoOpenCntl currentControl) {
    }

    @Override
    public int changeCpicTraceFile(String name) {
        return CpicDriver.changeCpicTraceFile(name);
    }

    @Override
    public int changeCpicTraceLevel(int no_elem) {
        return CpicDriver.changeCpicTraceLevel(no_elem);
    }

    @Override
    public int setCpicAcceptRemoteTrace(int flag) {
        return CpicDriver.setCpicAcceptRemoteTrace(flag);
    }

    @Override
    public int setCpicTrace(int level, String filename) {
        return CpicDriver.setCpicTrace(level, filename);
    }

    @Override
    public int setCpicTraceFileSize(int kb_limit) {
        return CpicDriver.setCpicTraceFileSize(kb_limit);
    }

    @Override
    public String getTraceFileName() {
        return CpicDriver.getTraceFileName();
    }
    
    @Override
    public void setRfcTrace(boolean on) {
        // Sets a flag on RfcIoOpenCntl itself, so it applies to all connections, not just one
        // handle.
        RfcIoOpenCntl.setGeneralTrace(on);
    }

    @Override
    public void setRfcConnectTimeout(int timeout) {
        // This timeout is stored on RfcIoOpenCntl; setCpicConnectTimeout instead sets the CPIC
        // layer's own timeout.
        RfcIoOpenCntl.setClientConnectTimeout(timeout);
    }

    @Override
    public RfcIoOpenCntl getNextListener() {
        // Listener and request waiting use the static registration state held in
        // RfcTypeRegisterCpic.
        return RfcTypeRegisterCpic.getNextListener();
    }

    @Override
    public int waitForCpicRequest(int waittimeout) {
        return RfcTypeRegisterCpic.waitForRequest(waittimeout);
    }

    @Override
    public int getNumServerConnections(RfcAcceptInfo data) throws RfcException {
        return RfcTypeRegisterCpic.getNumServerConnections(data);
    }

    @Override
    public int setCpicMaxConv(int no_elem) throws RfcException {
        return CpicDriver.setCpicMaxConv(no_elem);
    }

    @Override
    public int setCpicConnectTimeout(int timeout) {
        return CpicDriver.setCpicConnectTimeout(timeout);
    }

    @Override
    public int setCpicLocalAddress(String ipAddress) {
        return CpicDriver.setCpicLocalAddress(ipAddress);
    }

    @Override
    public int setDNSCacheTTL(int newDNSCacheTTL) {
        return CpicDriver.setDNSCacheTTL(newDNSCacheTTL);
    }

    @Override
    public int getDNSCacheTTL() {
        return CpicDriver.getDNSCacheTTL();
    }

    @Override
    public int setDNSNegativeCacheTTL(int newDNSNegativeCacheTTL) {
        return CpicDriver.setDNSNegativeCacheTTL(newDNSNegativeCacheTTL);
    }

    @Override
    public int getDNSNegativeCacheTTL() {
        return CpicDriver.getDNSNegativeCacheTTL();
    }

    @Override
    public String getOwnCodepage() {
        // A fixed value starting with "410", so AbSysInfo sets nonUnicodePlatform to false.
        return "4102";
    }

    @Override
    public boolean isLittleEndian() {
        // Always false, so AbSysInfo selects SYSINT_BIG_ENDIAN and charset "4102".
        return false;
    }

    @Override
    public void setupRegKeepAlive( boolean usePing, boolean usePong, int pongTimeout, int pingFrequency, int maxAge) throws RfcException {
        CpicDriver.setupRegKeepAlive(usePing, usePong, pongTimeout, pingFrequency, maxAge);
    }

    @Override
    public String[] launchSapGui(RfcIoOpenCntl channel, String startCommand, String sapGuiId, String systemID, int systemNr) {
        // The cast requires the channel's driver to be a CpicDriver; a different driver type
        // throws ClassCastException.
        return ((CpicDriver)channel.channel).launchSapGui(startCommand, sapGuiId, systemID, systemNr);
    }

    @Override
    public byte[] createUUID() {
        return CpicDriver.createUUID();
    }

    @Override
    public GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException {
        return RfcTypeRegisterCpic.getGatewayRegInfo(cntl);
    }
}
