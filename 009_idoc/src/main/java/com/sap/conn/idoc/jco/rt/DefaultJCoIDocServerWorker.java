/*
 * Routes each inbound RFC call on a server worker either to an IDoc handler or to the ordinary
 * call handler. IDocDispatcher.getFunction looks at the function name, asks the IDoc handler
 * factory for a handler and keeps it in a field. IDocDispatcher.handleRequest then reads that
 * field: with no handler it forwards the call, otherwise it turns the control and data tables into
 * IDocDocumentList arrays and passes them on according to the handler's type. Both steps share one
 * DefaultJCoIDocServerContext per worker, which carries the function name, version and queue name
 * and is reset after each IDoc dispatch. For the same call, getFunction must run before
 * handleRequest.
 */
package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocQueueHandler;
import com.sap.conn.idoc.jco.JCoIDocServerContext;
import com.sap.conn.idoc.jco.JCoQueuedIDocHandler;
import com.sap.conn.idoc.rt.trace.Trace;
import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.rt.CPICServerWorker;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandler;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;

/** 
 * Server worker that dispatches inbound IDoc function calls to the registered IDoc handler
 * and all other calls to the registered call handler. 
 */


class DefaultJCoIDocServerWorker extends CPICServerWorker {
  
  /**
   * One context per worker. getFunction and handleRequest fill it, IDoc handlers read it, and it
   * is cleared in the finally block of each IDoc dispatch.
   */
  DefaultJCoIDocServerContext iDocServerContext = new DefaultJCoIDocServerContext();
  
  protected DefaultJCoIDocServerWorker(DefaultJCoIDocServer server) {
    super(server);
    // Replaces the inherited call dispatcher so that every call is first checked for an IDoc
    // function name.
    callDispatcher = new IDocDispatcher(server);
  }

  /**
   * Exposes the inherited function-handler dispatch through IDocServerFunctionDispatcher, so
   * IDocDispatcher can forward to either kind of factory through one type.
   */
  protected class FunctionDispatcherIDocServer extends FunctionDispatcher implements IDocServerFunctionDispatcher {
    FunctionDispatcherIDocServer(JCoServerFunctionHandlerFactory factory) {
      super(factory);
    }

    @Override
    public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {
      super.handleRequest(serverCtx, function); 
    }
    
  }
    
  /**
   * Same adapter as above, for a factory of request handlers.
   */
  protected class RequestDispatcherIDocServer extends RequestDispatcher implements IDocServerFunctionDispatcher {
    RequestDispatcherIDocServer(JCoServerRequestHandlerFactory factory) {
      super(factory);
    }

    @Override
    public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {
      super.handleRequest(serverCtx, function); 
    }
    
  }
    
  protected class IDocDispatcher extends CallDispatcher {
    private DefaultJCoIDocServer iDocServer     = null; 
    /**
     * Set in the constructor from the kind of the server's call handler factory. It receives every
     * call for which no IDoc handler was found.
     */
    private IDocServerFunctionDispatcher functionDispatcher;     
    private JCoIDocHandlerFactory iDocFactory;                 
    /**
     * Handler chosen by the most recent getFunction call. A null value means the current call is
     * not processed as an IDoc.
     */
    private JCoIDocHandler iDocHandler;
      
    IDocDispatcher(DefaultJCoIDocServer idocServer) {
      super();
      iDocServer = idocServer;
      JCoServerCallHandlerFactory callHandlerFactory = idocServer.getCallHandlerFactory();
      if(callHandlerFactory instanceof JCoServerFunctionHandlerFactory) {
        functionDispatcher = new FunctionDispatcherIDocServer((JCoServerFunctionHandlerFactory)callHandlerFactory);         
      } 
      else if(callHandlerFactory instanceof JCoServerRequestHandlerFactory) {
        functionDispatcher = new RequestDispatcherIDocServer((JCoServerRequestHandlerFactory)callHandlerFactory); 
      }
      iDocFactory = idocServer.getIDocHandlerFactory();
    }
  
    /**
     * Only these three names and their _WITH_BINARY_DATA variants are treated as IDoc calls here.
     * Every other name clears the handler and is served from the server's function repository.
     * The function name is stored in the context before the factory is asked, so the
     * factory can pick a handler by name and version.
     */
    public JCoFunction getFunction(JCoServerContext serverCtx, String functionName) throws JCoException { 
      if("IDOC_INBOUND_IN_QUEUE".equals(functionName) || "IDOC_INBOUND_ASYNCHRONOUS".equals(functionName) ||
         "INBOUND_IDOC_PROCESS".equals(functionName) || "IDOC_INBOUND_IN_QUEUE_WITH_BINARY_DATA".equals(functionName) ||
         "IDOC_INBOUND_ASYNCHRONOUS_WITH_BINARY_DATA".equals(functionName) || "INBOUND_IDOC_PROCESS_WITH_BINARY_DATA".equals(functionName)) {
        iDocServerContext.setFunctionName(functionName);
        // The context already holds the name and its version code, so the factory can return a
        // different handler per inbound function, or null.
        iDocHandler = iDocFactory.getIDocHandler(iDocServerContext);
        
        // When the factory offers no handler, the metadata comes from the server's repository and
        // handleRequest later forwards the call to the call handler.
        if(iDocHandler==null) {
          return iDocServer.getRepository(serverCtx).getFunction(functionName);
        }
        
        // IDoc calls take their function metadata from the IDoc runtime, chosen with the
        // connection attributes, rather than from the server's repository.
        return ((JCoIDocRuntime) JCoIDoc.getIDocFactory()).getJCoFunction(functionName, serverCtx.getConnectionAttributes());
      } 

      // Must be cleared here, because the field outlives the previous call; otherwise an ordinary
      // function could be routed to a stale IDoc handler.
      iDocHandler = null;
      return iDocServer.getRepository(serverCtx).getFunction(functionName);
    }
    
    public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {

      String functionName = function.getName();

      // getFunction left no handler, so the call goes to the regular function or request
      // dispatcher unchanged.
      if(iDocHandler == null) {
        if(Trace.isOn(16)) {
          StringBuilder buf = new StringBuilder(128);
          buf.append("[IDocRFC] Redirecting request for "+functionName+" to call handler. Will not be processed as an IDoc"); 
          Trace.fireTrace(16, buf.toString());
        }
        functionDispatcher.handleRequest(serverCtx, function);
        return;
      }

      IDocDocumentList[] documentLists = null;

      try { 
        documentLists = createIDocDocumentListArray(serverCtx, function, functionName);
      }
      catch (IDocRuntimeException ire) { 
        Throwable cause = ire.getCause();
        // group 180: invalid destination
        if(cause instanceof JCoException && ((JCoException)cause).getGroup() == 180) {
          if (Trace.isOn(16)) {
            StringBuilder buf = new StringBuilder(128);
            buf.append("[IDocRFC] Retrying the creation of the IDocDocumentList[] after invalid destination exception. Will try refreshing the IDocRepository"); 
            Trace.fireTrace(16, buf.toString());
          }
          try {
            // Refreshes the IDoc repository and retries the conversion exactly once. Any failure
            // of the retry is reported to listeners and thrown wrapped as an IDocRuntimeException.
            iDocServer.refreshIDocRepository();
            documentLists = createIDocDocumentListArray(serverCtx, function, functionName);
          } 
          catch (Exception e) {
            fireServerExceptionOccurred(e);
            throw new IDocRuntimeException(e);
          }
        }
        else {
          // Any other IDocRuntimeException cause is reported and rethrown as is.
          fireServerExceptionOccurred(ire);
          throw ire;
        }
      }
      catch (RuntimeException re) { 
        // Reached only for runtime exceptions other than IDocRuntimeException, since that subtype
        // is caught above.
        fireServerExceptionOccurred(re);
        throw re;
      }
      catch (IDocException exc) {
        // The checked IDocException is wrapped because handleRequest declares only ABAP
        // exceptions. This includes the group 8 error for handlers that cannot handle queued
        // IDocs.
        fireServerExceptionOccurred(exc);
        throw new IDocRuntimeException(exc.getMessage(), exc);
      }
      catch (Error e) {
        // Errors are reported through the server's error path, not the exception path, and then
        // rethrown.
        fireServerErrorOccurred(e);
        throw e;
      }

      // All right, lets do some tracing if requested:
      if (Trace.isOn(64)) {
        IDocDocumentList documentList = null;
        StringBuilder buf = new StringBuilder(256);
        buf.append("[IDocRFC] Processing an ");

        // A single list builds a line such as "Processing an IDocDocumentList of type T|E and
        // release R|A containing 3 documents". If the list has exactly one document, the line
        // gives that document's segment count instead.
        if (documentLists.length == 1) {
          documentList = documentLists[0];
          buf.append("IDocDocumentList of type ").append(documentList.getIDocType());
          String iDocTypeExtension = documentList.getIDocTypeExtension();
          if (iDocTypeExtension != null && iDocTypeExtension.length() > 0) {
            buf.append('|').append(iDocTypeExtension);
          }
          String systemRelease = documentList.getSystemRelease();
          if (systemRelease != null && systemRelease.length() > 0) {
            buf.append(" and release ").append(systemRelease);
            String applicationRelease = documentList.getApplicationRelease();
            if (applicationRelease != null && applicationRelease.length() > 0) {
              buf.append('|').append(applicationRelease);
            }
          }
          if (documentList.getNumDocuments() == 1) {
            buf.append(" containing a single document with ").append(documentList.get(0).getNumSegments()).append(" segments");
          } else {
            buf.append(" containing ").append(documentList.getNumDocuments()).append(" documents");
          }
        } else {
          // IDoc package with multiple types
          buf.append("IDoc package with multiple types: "); 
          String iDocTypeExtension = null;
          String systemRelease = null;
          String applicationRelease = null;
          for (int i=0; i<documentLists.length; ++i) {
            documentList = documentLists[i];
            if (i>0) { 
              buf.append(", ");
            }
            buf.append(documentList.getNumDocuments()).append("x ").append(documentList.getIDocType());
            iDocTypeExtension = documentList.getIDocTypeExtension();
            if (iDocTypeExtension != null && iDocTypeExtension.length() > 0) {
              buf.append('|').append(iDocTypeExtension);
            }
            systemRelease = documentList.getSystemRelease();
            if (systemRelease != null && systemRelease.length() > 0) {
              buf.append(" (").append(systemRelease);
              applicationRelease = documentList.getApplicationRelease();
              if (applicationRelease != null && applicationRelease.length() > 0) {
                buf.append('|').append(applicationRelease);
              }
              buf.append(')'); 
            }
          }
        }
        Trace.fireTrace(64, buf.toString());
      }

      try {
        // Distinguish between the three basic handler types
        if(iDocHandler instanceof JCoIDocQueueHandler) {
          JCoParameterList importParameterList = function.getImportParameterList();
          // The queue name is read as the first import parameter, the same position at which
          // createJCoFunction stores it for outbound queued calls.
          if(importParameterList != null && importParameterList.getMetaData().getFieldCount()>0){
              iDocServerContext.setIDocQueueName(importParameterList.getString(0));
          }
          ((JCoIDocQueueHandler) iDocHandler).handleRequest(iDocServerContext, documentLists); 
        }
        else if(documentLists.length > 1) {
          // Every other handler takes a single list, so an array with more than one entry is
          // rejected here, before any handler code runs.
          throw new IDocRuntimeException("The provided handler implementation cannot handle IDoc packages with multiple types. "
                                        +"Make sure to implement a JCoIDocQueueHandler.");
        } 
        else if (iDocHandler instanceof JCoQueuedIDocHandler) {
          JCoParameterList importParameterList = function.getImportParameterList();
          if(importParameterList != null && importParameterList.getMetaData().getFieldCount()>0){
              iDocServerContext.setIDocQueueName(importParameterList.getString(0));
          }
          ((JCoQueuedIDocHandler) iDocHandler).handleRequest(iDocServerContext, documentLists[0]);
        }
        else {
          // The plain handler gets the JCo server context, not the IDoc context, so it sees
          // neither the version code nor the queue name.
          iDocHandler.handleRequest(serverCtx, documentLists[0]); 
        }
      }
      finally {
        // Runs even when the handler throws, so the next call on this worker starts with no
        // function name, version '0' and no queue name.
        iDocServerContext.reset();
      }

    }
    
    /**
     * Chooses the table names and flags by function name. The queued variants read
     * IDOC_CONTROL_REC_40 and IDOC_DATA_QUEUE with the queued flag true. The asynchronous variants
     * read IDOC_CONTROL_REC_40 and IDOC_DATA_REC_40. INBOUND_IDOC_PROCESS reads IDOC_CONTROL and
     * IDOC_DATA. Only the _WITH_BINARY_DATA variants pass the partner codepage; the others pass
     * null.
     */
    private IDocDocumentList[] createIDocDocumentListArray(JCoServerContext serverCtx, JCoFunction function, String functionName) throws IDocException {
      IDocDocumentList[] documentLists = null;

      IDocRepository idocRepository = iDocServer.getIDocRepository(serverCtx);
      
      if ("IDOC_INBOUND_IN_QUEUE".equals(functionName)) {
        // Queued calls need a queue-aware handler. The check runs before any table is read, so no
        // conversion work is done for a handler that cannot accept the result.
        if(!(iDocHandler instanceof JCoIDocQueueHandler) && !(iDocHandler instanceof JCoQueuedIDocHandler) ) { 
          throw new IDocException(8, "The provided handler implementation cannot handle queued IDocs properly. Make sure to implement a JCoIDocQueueHandler.");
        }
        RawTable tabControl = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        RawTable tabData = (RawTable)function.getTableParameterList().getTable("IDOC_DATA_QUEUE");
        documentLists = ((JCoIDocRuntime) JCoIDoc.getIDocFactory()).createIDocDocumentListArray(idocRepository, tabControl, tabData,
                                                               true, (String)null, iDocServer.usesPartnerProfileRelease());
      } 
      else if ("IDOC_INBOUND_ASYNCHRONOUS".equals(functionName)) {
        RawTable tabControl = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        RawTable tabData = (RawTable)function.getTableParameterList().getTable("IDOC_DATA_REC_40");
        documentLists = ((JCoIDocRuntime) JCoIDoc.getIDocFactory()).createIDocDocumentListArray(idocRepository, tabControl, tabData,
                                                               false, (String)null, iDocServer.usesPartnerProfileRelease());
      } else if ("IDOC_INBOUND_IN_QUEUE_WITH_BINARY_DATA".equals(functionName)) {
        if(!(iDocHandler instanceof JCoIDocQueueHandler) && !(iDocHandler instanceof JCoQueuedIDocHandler) ) { 
          throw new IDocException(8, "The provided handler implementation cannot handle queued IDocs properly. Make sure to implement a JCoIDocQueueHandler.");
        }
        RawTable tabControl = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        RawTable tabData = (RawTable)function.getTableParameterList().getTable("IDOC_DATA_QUEUE");
        // Binary data is decoded with the partner's codepage taken from the connection attributes.
        String codepage = serverCtx.getConnectionAttributes().getPartnerCodepage();
        documentLists = ((JCoIDocRuntime) JCoIDoc.getIDocFactory()).createIDocDocumentListArray(idocRepository, tabControl, tabData, 
                                                               true, codepage, iDocServer.usesPartnerProfileRelease());
      } 
      else if ("IDOC_INBOUND_ASYNCHRONOUS_WITH_BINARY_DATA".equals(functionName)) {
        RawTable tabControl = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        RawTable tabData = (RawTable)function.getTableParameterList().getTable("IDOC_DATA_REC_40");
        String codepage = serverCtx.getConnectionAttributes().getPartnerCodepage();
        documentLists = ((JCoIDocRuntime) JCoIDoc.getIDocFactory()).createIDocDocumentListArray(idocRepository, tabControl, tabData,
                                                               false, codepage, iDocServer.usesPartnerProfileRelease());
      } 
      else if ("INBOUND_IDOC_PROCESS".equals(functionName)) {
        RawTable tabControl = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL");
        RawTable tabData = (RawTable)function.getTableParameterList().getTable("IDOC_DATA");
        documentLists = ((JCoIDocRuntime) JCoIDoc.getIDocFactory()).createIDocDocumentListArray(idocRepository, tabControl, tabData,
                                                               false, (String)null, iDocServer.usesPartnerProfileRelease());
      } 
      else if ("INBOUND_IDOC_PROCESS_WITH_BINARY_DATA".equals(functionName)) {
        RawTable tabControl = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL");
        RawTable tabData = (RawTable)function.getTableParameterList().getTable("IDOC_DATA");
        String codepage = serverCtx.getConnectionAttributes().getPartnerCodepage();
        documentLists = ((JCoIDocRuntime) JCoIDoc.getIDocFactory()).createIDocDocumentListArray(idocRepository, tabControl, tabData, false, codepage, iDocServer.usesPartnerProfileRelease());
      } 
      else {
        // Reached only for names outside the six handled above.
        throw new IDocRuntimeException("IDocMessageHandler cannot dispatch function "+functionName);
      }
      return documentLists;
    }
  }
  
  class DefaultJCoIDocServerContext implements JCoIDocServerContext {
    private String  iDocFunction;
    /**
     * A version code derived from the function name; it starts as '0' and returns to '0' on reset.
     */
    private char    iDocVersion    = '0';
    private String  iDocQueueName;
    
    public String getFunctionName() {
      return iDocFunction;
    }
    
    void setFunctionName(String idocFunction) {
      this.iDocFunction = idocFunction;
      // The codes are 'Q' for IDOC_INBOUND_IN_QUEUE, '3' for IDOC_INBOUND_ASYNCHRONOUS and '2' for
      // INBOUND_IDOC_PROCESS. Every other name, including the _WITH_BINARY_DATA variants, gets
      // '0'. For example, "IDOC_INBOUND_IN_QUEUE_WITH_BINARY_DATA" yields '0'.
      if("IDOC_INBOUND_IN_QUEUE".equals(idocFunction)) {
        iDocVersion = 'Q';        
      }
      else if("IDOC_INBOUND_ASYNCHRONOUS".equals(idocFunction)) {
        iDocVersion = '3';        
      }
      else if("INBOUND_IDOC_PROCESS".equals(idocFunction)) {
        iDocVersion = '2';        
      }
      else {
        iDocVersion = '0';
      }
    }
    
    public char getIDocVersion() {
      return iDocVersion;
    }
    
    public String getIDocQueueName() {
      return iDocQueueName;
    }
    
    void setIDocQueueName(String queueName) {
      iDocQueueName = queueName;
    }
    
    public JCoServerContext getJCoServerContext() {
      // Returns the enclosing worker's ctx, so the value follows whatever call that worker is
      // currently serving.
      return ctx;
    }
    
    public IDocRepository getRepository() {
      // Looks up the IDoc repository on each call through the server of that context.
      DefaultJCoIDocServer server = (DefaultJCoIDocServer)ctx.getServer();
      return server.getIDocRepository(ctx);
    }
    
    /**
     * Restores the defaults so that no function name, version or queue name leaks into the next
     * call.
     */
    void reset() {
      iDocFunction   = null;
      iDocVersion    = '0';
      iDocQueueName  = null;
    }
  }
  
  /**
   * Common type for the function and request dispatchers, which lets IDocDispatcher forward
   * non-IDoc calls without knowing which factory kind was configured.
   */
  interface IDocServerFunctionDispatcher{
    void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
  }
}
