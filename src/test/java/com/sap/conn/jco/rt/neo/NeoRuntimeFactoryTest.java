package com.sap.conn.jco.rt.neo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import standin.cloudconnector.CloudConnectorStandIn;

class NeoRuntimeFactoryTest {

    private static final String DESTINATION = "NEO_TUNNEL";

    /** The host's tunnel: whatever address the driver asks for, the socket goes to the cloud connector stand-in. */
    static final class TunnelSocketFactory extends SocketFactory {
        final String host;
        final int port;
        final List<String> requested = new ArrayList<String>();

        TunnelSocketFactory(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public Socket createSocket(String requestedHost, int requestedPort) throws IOException {
            requested.add(requestedHost + ':' + requestedPort);
            return new Socket(host, port);
        }

        @Override
        public Socket createSocket(String requestedHost, int requestedPort, InetAddress localHost, int localPort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress requestedHost, int requestedPort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int requestedPort, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException();
        }
    }

    /** A backend reached through the cloud connector at location LOC1, without gateway host and service. */
    private final DestinationDataProvider provider = new DestinationDataProvider() {
        public Properties getDestinationProperties(String destinationName) {
            if (!DESTINATION.equals(destinationName))
                return null;
            Properties properties = new Properties();
            properties.setProperty("jco.client.type", "N");
            properties.setProperty("jco.client.ashost", "backend");
            properties.setProperty("jco.client.sysnr", "00");
            properties.setProperty("jco.client.client", "000");
            properties.setProperty("jco.client.user", "NEOTEST");
            properties.setProperty("jco.client.passwd", "neotest");
            properties.setProperty("jco.client.lang", "EN");
            properties.setProperty("jco.client.cloud_connector_location_id", "LOC1");
            return properties;
        }

        public boolean supportsEvents() {
            return false;
        }

        public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
        }
    };

    @Test
    void socketFactoryCarriesTheConnectionToTheCloudConnector() throws Exception {
        String host = System.getProperty("cloudconnector.host", "127.0.0.1");
        try (CloudConnectorStandIn connector = new CloudConnectorStandIn(host, 0, null, null).start()) {
            TunnelSocketFactory factory = new TunnelSocketFactory(host, connector.getPort());
            NeoRuntimeFactory.setSocketFactory(factory);
            Environment.registerDestinationDataProvider(provider);
            try {
                JCoDestination destination = JCoDestinationManager.getDestination(DESTINATION);

                JCoException e = assertThrows(JCoException.class, destination::ping);

                // location id as host, cloud connector version 2 as port
                assertEquals(List.of("LOC1:2"), factory.requested);
                assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup());
                assertTrue(e.getMessage().contains("cloud connector stand-in has no backend system"), e.getMessage());
            } finally {
                Environment.unregisterDestinationDataProvider(provider);
                NeoRuntimeFactory.setSocketFactory(null);
            }
        }
    }

    @Test
    void tlsSocketFactoryIsRefused() {
        JCoRuntimeException e = assertThrows(JCoRuntimeException.class,
                () -> NeoRuntimeFactory.setSocketFactory(SSLSocketFactory.getDefault()));

        assertEquals(JCoException.JCO_ERROR_ILLEGAL_STATE, e.getGroup());
    }
}
