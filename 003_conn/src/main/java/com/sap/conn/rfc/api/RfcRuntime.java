/*
 * Declares the services the RFC layer asks of its runtime: building accept info from properties,
 * opening channels for an open control block, RFC and CPIC tracing, waiting for listeners, gateway
 * and server connection data, DNS caching, socket and WebSocket settings, thread group and process
 * ID. The interface itself fixes no order of calls and holds no state; both are left to
 * implementations.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcTraceWriter;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public interface RfcRuntime {
   RfcAcceptInfo createAcceptInfo(Properties properties);

   String getVersion();

   RfcDriver createChannel(RfcIoOpenCntl openCntl);

   RfcTraceWriter getRfcTraceWriter();

   String getTraceFileName();

   void updateClientConnectionProperties(char type, Properties properties);

   void initializeHandle(RfcIoOpenCntl openCntl);

   /**
    * The CPIC, DNS and socket-buffer setters return an int, while the RFC trace, connect timeout,
    * socket factory, WebSocket and thread group setters return nothing.
    */
   int changeCpicTraceFile(String fileName);

   int changeCpicTraceLevel(int level);

   int setCpicAcceptRemoteTrace(int accept);

   int setCpicTrace(int level, String fileName);

   int setCpicTraceFileSize(int size);

   void setRfcTrace(boolean trace);

   void setRfcConnectTimeout(int timeout);

   int waitForCpicRequest(int timeout);

   RfcIoOpenCntl getNextListener();

   /**
    * Only this method, getGatewayRegInfo, setCpicMaxConv and setupRegKeepAlive declare
    * RfcException.
    */
   int getNumServerConnections(RfcAcceptInfo acceptInfo) throws RfcException;

   GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl openCntl) throws RfcException;

   String getOwnCodepage();

   boolean isLittleEndian();

   int setCpicMaxConv(int maxConv) throws RfcException;

   int setCpicConnectTimeout(int timeout);

   int setCpicLocalAddress(String address);

   void setupRegKeepAlive(boolean enable, boolean flag, int interval, int timeout, int retries) throws RfcException;

   String[] launchSapGui(RfcIoOpenCntl openCntl, String arg1, String arg2, String arg3, int mode);

   byte[] createUUID();

   int setDNSCacheTTL(int ttl);

   int getDNSCacheTTL();

   int setDNSNegativeCacheTTL(int ttl);

   int getDNSNegativeCacheTTL();

   int setNISocketBufferSize(int size);

   void setSocketFactory(SocketFactory factory);

   void setWebSocketSSLFactoryForDestination(String destination, SSLSocketFactory factory);

   void setDefaultWSPingCheckInterval(int interval);

   void setDefaultWSPingPongParams(int pingPeriod, int pongTimeout);

   void setJCoThreadGroup(ThreadGroup threadGroup);

   String getProcessID();
}
