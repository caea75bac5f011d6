/*
 * Routes incoming RFC calls on the IDoc server either to ordinary function handlers or to an IDoc
 * handler. The worker installs IDocDispatcher, whose getFunction decides for each call whether an
 * IDoc handler takes it and stores that choice in the iDocHandler field. handleRequest then reads
 * that field, so getFunction must run before handleRequest for the same call. On the IDoc path,
 * the control and data tables are turned into an IDocDocumentList, which is handed to the IDoc
 * handler.
 */
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.DefaultServerWorker;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;

class DefaultJCoIDocServerWorker extends DefaultServerWorker {

    protected DefaultJCoIDocServerWorker(DefaultJCoIDocServer server) {
        super(server);
        // This is assigned after super(server) returns, so any dispatcher the base constructor
        // stored in callDispatcher is replaced.
        this.callDispatcher = new IDocDispatcher(server);
    }

    protected class IDocDispatcher extends CallDispatcher {

        private DefaultJCoIDocServer idocServer = null;
        private JCoServerFunctionHandlerFactory factory;
        private JCoIDocHandlerFactory idocFactory;
        private JCoIDocHandler iDocHandler;
    

        IDocDispatcher(DefaultJCoIDocServer idocServer) {
            super(idocServer.getCallHandlerFactory());
            this.idocServer = idocServer;
            // Both factories are read only once, here, so later changes on the server do not reach
            // this dispatcher. The cast throws ClassCastException if the server's call handler
            // factory is not a JCoServerFunctionHandlerFactory.
            this.factory = (JCoServerFunctionHandlerFactory) idocServer.getCallHandlerFactory();
            this.idocFactory = idocServer.getIDocHandlerFactory();
        }

        protected JCoFunction getFunction(JCoServerContext serverCtx, String functionName) throws JCoException {
            // The four IDoc inbound names go to the IDoc handler factory with a new
            // DefaultJCoIDocServerContext built for this call.
            if ("IDOC_INBOUND_ASYNCHRONOUS".equals(functionName) ||
                "IDOC_INBOUND_ASYNCHRONOUS_WITH_BINARY_DATA".equals(functionName) ||
                "INBOUND_IDOC_PROCESS_WITH_BINARY_DATA".equals(functionName) ||
                "INBOUND_IDOC_PROCESS".equals(functionName)) {
                DefaultJCoIDocServerContext iDocContext = new DefaultJCoIDocServerContext(serverCtx);
                iDocContext.setFunctionName(functionName);
                iDocHandler = idocFactory.getIDocHandler(iDocContext);
                
                // If the factory returns null, the function comes from the server's ordinary
                // repository and iDocHandler stays null, which sends the call down the generic
                // path in handleRequest. Otherwise the IDoc runtime supplies the function for the
                // caller's connection attributes.
                if (iDocHandler == null) {
                    return idocServer.getRepository().getFunction(functionName);
                }
                else {
                    return (JCoIDoc.DefaultJCoIDocRuntime.get().getJCoFunction(functionName, serverCtx.getConnectionAttributes()));
                }
            }
            else {
                 // Clearing the field stops a handler chosen for an earlier IDoc call from being
                 // reused for this non-IDoc call.
                 iDocHandler = null;
                return idocServer.getRepository().getFunction(functionName);
            }
        }

        private static final String IDOC_IBOUND_ASYNCHRONOUS = "IDOC_INBOUND_ASYNCHRONOUS";

        private static final String IDOC_IBOUND_ASYNCHRONOUS_WITH_BINARY_DATA = "IDOC_INBOUND_ASYNCHRONOUS_WITH_BINARY_DATA";

        private static final String INBOUND_IDOC_PROCESS_WITH_BINARY_DATA = "INBOUND_IDOC_PROCESS_WITH_BINARY_DATA";

        private static final String INBOUND_IDOC_PROCESS = "INBOUND_IDOC_PROCESS";

        protected Object handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException {
            String functionName = function.getName();
            if (iDocHandler == null) {

                // A null handler is reported to listeners and thrown as JCoRuntimeException code
                // 128. A factory that returns null for every name, such as
                // DefaultJCoIDocCallHandlerFactory, sends every such call here.
                JCoServerFunctionHandler handler = factory.getCallHandler(serverCtx, functionName);
                if (handler == null) {
                    JCoRuntimeException e = new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",
                        new StringBuilder("the call handler factory [").append(factory.getClass().getName()).append("] returns null for the function ")
                        .append(function.getName()).toString());
                    fireServerExceptionOccurred(e);
                    throw e;
                }
                
                handler.handleRequest(serverCtx, function);
                return handler;
            }
            else {
                RawTable tabControl;
                RawTable tabData;
                String codepage;
                IDocDocumentList documentList = null;

                try {
                    IDocRepository idocRepository = idocServer.getIDocRepository();

                    // IDOC_INBOUND_ASYNCHRONOUS and its binary variant read IDOC_CONTROL_REC_40
                    // and IDOC_DATA_REC_40, while INBOUND_IDOC_PROCESS and its binary variant read
                    // IDOC_CONTROL and IDOC_DATA. Only the binary variants pass the partner
                    // codepage; the others pass null.
                    if (IDOC_IBOUND_ASYNCHRONOUS.equals(functionName)) {        // no conversion
                        tabControl = (RawTable) (function.getTableParameterList().getTable("IDOC_CONTROL_REC_40"));
                        tabData = (RawTable) (function.getTableParameterList().getTable("IDOC_DATA_REC_40"));
                        documentList = JCoIDoc.DefaultJCoIDocRuntime.get().createIDocDocumentList(idocRepository, tabControl, tabData, null, idocServer.usesPartnerProfileRelease());
                    }
                    else if (IDOC_IBOUND_ASYNCHRONOUS_WITH_BINARY_DATA.equals(functionName)) {       // convert data if necessary
                        tabControl = (RawTable) (function.getTableParameterList().getTable("IDOC_CONTROL_REC_40"));
                        tabData = (RawTable) (function.getTableParameterList().getTable("IDOC_DATA_REC_40"));
                        codepage = serverCtx.getConnectionAttributes().getPartnerCodepage();
                        documentList = JCoIDoc.DefaultJCoIDocRuntime.get().createIDocDocumentList(idocRepository, tabControl, tabData, codepage, idocServer.usesPartnerProfileRelease());
                    }
                    else if (INBOUND_IDOC_PROCESS.equals(functionName)) {        // no conversion
                        tabControl = (RawTable) (function.getTableParameterList().getTable("IDOC_CONTROL"));
                        tabData = (RawTable) (function.getTableParameterList().getTable("IDOC_DATA"));
                        documentList = JCoIDoc.DefaultJCoIDocRuntime.get().createIDocDocumentList(idocRepository, tabControl, tabData, null, idocServer.usesPartnerProfileRelease());
                    }
                    else if (INBOUND_IDOC_PROCESS_WITH_BINARY_DATA.equals(functionName)) {       // convert data if necessary
                        tabControl = (RawTable) (function.getTableParameterList().getTable("IDOC_CONTROL"));
                        tabData = (RawTable) (function.getTableParameterList().getTable("IDOC_DATA"));
                        codepage = serverCtx.getConnectionAttributes().getPartnerCodepage();
                        documentList = JCoIDoc.DefaultJCoIDocRuntime.get().createIDocDocumentList(idocRepository, tabControl, tabData, codepage, idocServer.usesPartnerProfileRelease());

                    }
                    else {
                        throw new IDocRuntimeException("IDocMessageHandler cannot dispatch function " + functionName);
                    }
                }
                catch (RuntimeException re) {
                    fireServerExceptionOccurred(re);
                    throw re;
                }
                catch (IDocException exc) {
                    fireServerExceptionOccurred(exc);
                    throw new IDocRuntimeException("IDocException occurred", exc);
                }
                catch (java.lang.Error e) {
                    fireServerErrorOccurred(e);
                    throw e;
                }

                // The handler runs outside the try, so exceptions it throws are not reported
                // through the fire methods here; the object returned is the handler that ran.
                iDocHandler.handleRequest(serverCtx, documentList);

                return iDocHandler;
            }
        }
    }
}
