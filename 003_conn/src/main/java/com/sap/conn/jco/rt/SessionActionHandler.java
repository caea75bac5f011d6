/*
 * Carries out session lifecycle actions for JCoSession by finding the ShareableContext that the
 * runtime keeps for a session id and forwarding the call to it. Passivate, clear and release look
 * the context up with false, while restore and releaseConns use true. If the runtime returns no
 * context, the action does nothing. A result that is not a ShareableContext would fail the cast
 * with a ClassCastException.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.session.JCoSession;
import com.sap.conn.jco.session.JCoSessionContainer;

public final class SessionActionHandler extends JCoSession {
    private JCoRuntime runtime = null;
    
	SessionActionHandler(){
		// Captures the runtime once at construction, so every later action uses that runtime
		// instance.
		runtime = JCoRuntimeFactory.getRuntime();
	}
	
	/**
	 * Creates one instance and keeps no reference to it here.
	 */
	static void init()  {
		new SessionActionHandler();
	}
	
	protected void passivateConns(String sessionID, JCoSessionContainer con) throws JCoRuntimeException {
	    if (Trace.isOn(8)) Trace.fireTrace(8,"[JCoAPI] JCoSession.passivateConnections(" + sessionID + ")");
	    ShareableContext ctx = (ShareableContext)runtime.getRuntimeContext(sessionID, false);
	    if (ctx != null) ctx.passivateConns(con);
	}
	
	protected void restoreConns(String sessionID, JCoSessionContainer con) {
	    if (Trace.isOn(8)) Trace.fireTrace(8,"[JCoAPI] JCoSession.restoreConnections(" + sessionID + ")");
	    ShareableContext ctx = (ShareableContext)runtime.getRuntimeContext(sessionID, true);
	    if (ctx != null) ctx.restoreConns(con);
	} 
	
	protected void releaseConns(String sessionID, JCoSessionContainer con) {
	    if (Trace.isOn(8)) Trace.fireTrace(8,"[JCoAPI] JCoSession.releaseConnections(" + sessionID + ")");
	    ShareableContext ctx = (ShareableContext)runtime.getRuntimeContext(sessionID, true);
	    if (ctx != null) ctx.releaseConns(con);
	}
	
	protected void clearContext(String sessionID) {
	    if (Trace.isOn(8)) Trace.fireTrace(8,"[JCoAPI] JCoSession.clear(" + sessionID + ")");
	    ShareableContext ctx = (ShareableContext) runtime.getRuntimeContext(sessionID, false);
	    if (ctx != null) ctx.clearContext();
	}
	
	protected void releaseContext(String sessionID) {
	    if (Trace.isOn(8)) Trace.fireTrace(8,"[JCoAPI] JCoSession.release(" + sessionID + ")");
	    ShareableContext ctx = (ShareableContext) runtime.getRuntimeContext(sessionID, false);
	    if (ctx != null) {
	        ctx.releaseContext();
	        // The context is released first and then returned to the runtime, so the runtime gets
	        // back a context that is already released.
	        runtime.releaseRuntimeContext(ctx);
	    } 
	}
}
