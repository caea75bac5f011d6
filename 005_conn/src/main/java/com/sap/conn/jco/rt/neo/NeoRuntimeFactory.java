/*
 * Gives static access to the JCo runtime and sets the socket factory of that runtime's RFC
 * instance.
 */
package com.sap.conn.jco.rt.neo;

import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

import javax.net.SocketFactory;

public class  NeoRuntimeFactory {

    public static JCoInterface getRuntime() {
        return JCoRuntimeFactory.getRuntime();
    }

    // set the SocketFactory of the RFC runtime
    public static void setSocketFactory(SocketFactory socketFactory) {
        JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setSocketFactory(socketFactory);
    }
}
