/*
 * Implements the runtime that the RFC engine uses to create connection drivers and to reach
 * driver-level settings. Most calls are forwarded to static methods of CpicDriver,
 * RfcTypeRegisterCpic, NeoSocketDriver, WebSocketClientDriver or RfcWebSocketAcceptInfo. The only
 * instance state is the trace writer, which is created on first request and then reused.
 * createChannel picks a driver class from the numeric type of an RfcIoOpenCntl and, for two of the
 * types, also sets the control's own type. The hooks for client connection properties and for
 * handle initialization do nothing here, so callers may invoke them without effect.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.CpicDriver;
import com.sap.conn.rfc.driver.NeoSocketDriver;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.driver.RfcTypeDirectCpic;
import com.sap.conn.rfc.driver.RfcTypePlayback;
import com.sap.conn.rfc.driver.RfcTypeRecorder;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.driver.WebSocketClientDriver;
import com.sap.conn.rfc.driver.WebSocketServerDriver;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class DefaultRfcRuntime implements RfcRuntime {

    /**
     * Stays null until getRfcTraceWriter first runs; after that every call on this runtime returns
     * the same writer instance.
     */
    private DefaultRfcTraceWriter defaultRfcTraceWriter = null; 

    @Override
    public RfcAcceptInfo createAcceptInfo(Properties connectionFactoryProperties) {
        // The properties are not read; every call yields a new, empty RfcRegisterInfo, which is
        // the type getNumServerConnections later casts its accept info to.
        return new RfcRegisterInfo();
    }

    @Override
    public String getVersion() {
        return CpicDriver.CpicGetVersion();
    }

    @Override
    public RfcDriver createChannel(RfcIoOpenCntl currentControl) {
        RfcDriver driver = null;
        // server-side drivers also set the own type of the control
        switch (currentControl.type) {
            // Types 0 and 1 share the direct CPIC driver. Only types 4 and 7 change own_type, to
            // 'R' and 'W' respectively; every other type leaves it as it was.
            case 0:
            case 1:
                driver = new RfcTypeDirectCpic(currentControl);
                break;
            case 2:
                driver = new NeoSocketDriver(currentControl);
                break;
            case 3:
                driver = new RfcTypePlayback(currentControl);
                break;
            case 4:
                driver = new RfcTypeRegisterCpic(currentControl);
                currentControl.own_type = 'R';
                break;
            case 5:
                driver = new RfcTypeRecorder(currentControl);
                break;
            case 6:
                driver = new WebSocketClientDriver(currentControl);
                break;
            case 7:
                driver = new WebSocketServerDriver(currentControl);
                currentControl.own_type = 'W';
                break;
            // Any other type, e.g. 8 or -1, leaves driver null, so callers receive null rather
            // than an exception and must check for it.
            default:
                break;
        }
        return driver;
    }

    @Override
    public RfcTraceWriter getRfcTraceWriter() {
        // The first call builds the writer and later calls reuse it, so size and backup settings
        // applied to the returned writer persist for this runtime.
        if (defaultRfcTraceWriter == null) {
            defaultRfcTraceWriter = new DefaultRfcTraceWriter();
        }
        return defaultRfcTraceWriter;
    }

    @Override
    public void updateClientConnectionProperties(char connectionType, Properties properties) {
        // nothing to do for default runtime
    }

    @Override
    public void initializeHandle(RfcIoOpenCntl currentControl) {
        // nothing to do for default runtime
    }

    @Override
    public int changeCpicTraceFile(String traceFilePrefix) {
        return CpicDriver.changeCpicTraceFile(traceFilePrefix);
    }

    @Override
    public int changeCpicTraceLevel(int traceLevel) {
        return CpicDriver.changeCpicTraceLevel(traceLevel);
    }

    @Override
    public int setCpicAcceptRemoteTrace(int control) {
        return CpicDriver.setCpicAcceptRemoteTrace(control);
    }

    @Override
    public int setCpicTrace(int traceLevel, String prefix) {
        return CpicDriver.setCpicTrace(traceLevel, prefix);
    }

    @Override
    public int setCpicTraceFileSize(int fileSize) {
        return CpicDriver.setCpicTraceFileSize(fileSize);
    }

    @Override
    public String getTraceFileName() {
        return CpicDriver.getTraceFileName();
    }

    @Override
    public void setRfcTrace(boolean rfcTraceOn) {
        // Sets tracing through a static setter on RfcIoOpenCntl, so it applies at class level
        // rather than to one control.
        RfcIoOpenCntl.setGeneralTrace(rfcTraceOn);
    }

    @Override
    public void setRfcConnectTimeout(int timeout) {
        RfcIoOpenCntl.setClientConnectTimeout(timeout);
    }

    @Override
    public RfcIoOpenCntl getNextListener() {
        return RfcTypeRegisterCpic.getNextListener();
    }

    @Override
    public int waitForCpicRequest(int waittimeout) {
        return RfcTypeRegisterCpic.waitForRequest(waittimeout);
    }

    @Override
    public int getNumServerConnections(RfcAcceptInfo data) throws RfcException {
        // The cast requires the accept info to be an RfcRegisterInfo, as createAcceptInfo
        // produces; any other implementation fails with ClassCastException.
        return RfcTypeRegisterCpic.getNumServerConnections((RfcRegisterInfo) data);
    }

    @Override
    public int setCpicMaxConv(int numberOfConversations) throws RfcException {
        return CpicDriver.setCpicMaxConv(numberOfConversations);
    }

    @Override
    public int setCpicConnectTimeout(int connectTimeout) {
        return CpicDriver.setCpicConnectTimeout(connectTimeout);
    }

    @Override
    public int setCpicLocalAddress(String ipAddress) {
        return CpicDriver.setCpicLocalAddress(ipAddress);
    }

    @Override
    public int setNISocketBufferSize(int bufferSize) {
        return CpicDriver.setNIBufferSize(bufferSize);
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

    public String getOwnCodepage() {
        return "4102";
    }

    public boolean isLittleEndian() {
        return false;
    }

    @Override
    public void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms) throws RfcException {
        CpicDriver.setupRegKeepAlive(pingActivate, pingReply, ping_reply_timeout_in_sec, ping_period_in_sec, ping_write_timeout_in_ms);
    }

    @Override
    public String[] launchSapGui(RfcIoOpenCntl currentControl, String startCommand, String sapGuiId, String systemID, int systemNr) {
        // Works only when the control's channel is a CpicDriver; a channel created for another
        // type fails the cast with ClassCastException.
        return ((CpicDriver) currentControl.channel).launchSapGui(startCommand, sapGuiId, systemID, systemNr);
    }
    
    @Override
    public byte[] createUUID() {
        return CpicDriver.createUUID();
    }

    @Override
    public GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException {
        return RfcTypeRegisterCpic.getGatewayRegInfo(cntl);
    }

    @Override
    public void setSocketFactory(SocketFactory factory) {
        NeoSocketDriver.setSocketFactory(factory);
    }
    
	@Override
	public void setWebSocketSSLFactoryForDestination(String destination, SSLSocketFactory factory) {
		// The SSL factory is registered per destination name, unlike the socket factory above,
		// which is set once for NeoSocketDriver.
		WebSocketClientDriver.setSSLSocketFactory(destination, factory);
	}
	
	@Override
	public void setDefaultWSPingCheckInterval(int newWsPingCheckInterval) {
		WebSocketClientDriver.setDefaultPingCheckInterval(newWsPingCheckInterval);
	}
	
	@Override
	public void setDefaultWSPingPongParams(int newWsPingPeriod,
			int newWsPongTimeout) {
		RfcWebSocketAcceptInfo.setDefaultWSPingPongParams(newWsPingPeriod, newWsPongTimeout);
	}

	@Override
	public void setJCoThreadGroup(ThreadGroup jcoThreadGroup) {
		WebSocketClientDriver.setThreadGroup(jcoThreadGroup);		
	}

	@Override
	public String getProcessID() {
        // Takes the CPIC trace file name and returns the text from index 4 up to its first
        // underscore; for a name such as "abcd1234_5.trc", e is 8 and the result is "1234".
        String jrfcTraceFileName = CpicDriver.getTraceFileName();
        int e = jrfcTraceFileName.indexOf('_');
        return jrfcTraceFileName.substring(4,e);
    }

}
