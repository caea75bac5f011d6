package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;

class WebSocketServerTest
{
    @Test
    void handlerAnswersCall() throws Exception
    {
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            function.getExportParameterList().setValue("ECHO", function.getImportParameterList().getString("TEXT"));
            function.getExportParameterList().setValue("TWICE", 2 * function.getImportParameterList().getInt("COUNT"));
            JCoTable rows = function.getTableParameterList().getTable("ROWS");
            rows.appendRow();
            rows.setValue("NAME", "SERVER");
            rows.setValue("VALUE", rows.getNumRows());
        });
        Properties serverProperties = RfcLoopback.serverProperties();
        JCoServer server = RfcLoopback.startServer("WS_CALL", serverProperties, factory);
        try {
            JCoDestination destination = RfcLoopback.destination("WS_CALL_DEST", RfcLoopback.destinationProperties(serverProperties));
            JCoFunction function = destination.getRepository().getFunction(RfcLoopback.FUNCTION);
            function.getImportParameterList().setValue("TEXT", "hello");
            function.getImportParameterList().setValue("COUNT", 21);
            JCoTable rows = function.getTableParameterList().getTable("ROWS");
            rows.appendRow();
            rows.setValue("NAME", "CLIENT");
            rows.setValue("VALUE", 1);
            function.execute(destination);
            assertEquals("hello", function.getExportParameterList().getString("ECHO"));
            assertEquals(42, function.getExportParameterList().getInt("TWICE"));
            assertEquals(2, rows.getNumRows());
            rows.setRow(1);
            assertEquals("SERVER", rows.getString("NAME"));
            assertEquals(2, rows.getInt("VALUE"));
        } finally {
            server.stop();
        }
    }
}
