/*
 * Base class for server workers: subclasses implement the callbacks for session close, TID
 * handling, authorization checks, function lookup and request dispatch. The shared state is the
 * conn and server fields, which the accessor methods forward to. The repository, properties and
 * trace flag come from the server, while the handle, attributes, session id and liveness come from
 * the connection. Both fields have to be set before any of these accessors is called, or they fail
 * with a NullPointerException. sessionClosingInternal wraps the subclass onSessionClose so that
 * its exceptions are traced rather than passed on.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Abstract base for server workers, providing the callback methods
 * and the RepositoryProvider interface.
 */
public abstract class ServerWorker implements RepositoryProvider, Runnable {
    
    abstract void removeConnectionHandle();
    abstract void onSessionClose(String message, boolean error);
    abstract void fireServerExceptionOccurred(Exception ex);
    abstract void fireServerErrorOccurred(Error ex);
    abstract boolean onCheckTID(String tid);
    abstract void onConfirmTID(String tid);
    abstract void onCommit(String tid);
    abstract void onRollback(String tid);
    abstract JCoFunction getFunction(String functionName) throws JCoException;
    abstract boolean checkAuthorization(String functionName, ServerAuthorizationData authData);
    abstract void callFinishedInternal(String tid);
    abstract String callStartedInternal();
    abstract void setState(byte state);
    abstract byte getState();
    abstract void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException;
    abstract Thread getThread();

    /**
     * Package-visible and not final, so the owning server code assigns them directly; nothing in
     * this class sets them.
     */
    ServerConnection conn;
    DefaultServer server;
    
    ServerConnection getConnection(){
        return conn;
    }

    public JCoRepository getRepository() {
        return server.getRepository();
    }
    
    /**
     * Final so subclasses cannot bypass the exception guard around onSessionClose.
     */
    final void sessionClosingInternal(String message, boolean error) {
        try{
        	if (Trace.isOn(16))
        		Trace.fireTrace(16, "[JCoAPI] JCoServer.onSessionClose(" + message + (error ? "," : ", no") + " error)");
            onSessionClose(message, error);
        }catch(Exception ex){
        	if (Trace.isOn(2)) {
	        	// The stack trace is rendered to a string so that it can travel in the single
	        	// trace message.
	        	StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				pw.close();
	        	Trace.fireTrace(2, new StringBuilder(1000).append("[JCoAPI] JCoServer.onSessionClose(").append(message).append((error ? ',' : ", no")).append(" error) threw exception: ").append(sw.getBuffer().toString()).toString());
	        }
        }
    }
    
    public JCoAttributes getAttributes() throws JCoException {
        return conn.getAttributes();
    }

    public boolean isValid() {
        return conn.isValid();        
    }
    
    protected long getConnectionHandle() {
        return conn.getConnectionHandle();        
    }
    
    protected Properties getProperties() {
        return server.getProperties(); 
    }
    
    protected DefaultServer getServer() {
        return server;
    }
    
    protected String getSessionId(){
        return conn.getSessionId();
    }
    
    public void setTrace(boolean trace){
        server.setTrace(trace);
    }
    
    public boolean getTrace(){
        return server.getTrace();
    }
    
    public boolean isAlive(){
        return conn.isAlive();
    }
}
