/*
 * Runs one server worker thread that repeatedly takes a pending connection from the server's
 * shared request queue, marks it busy and hands it to the subclass's dispatch hook. Around that
 * loop it supplies what a request needs: a context exposing connection, session and transaction
 * data, a dispatcher chosen at construction from the type of the server's handler factory, an
 * authentication step followed by per-function authorization checks, and TID and unit handlers
 * that fall back to a handler refusing every transactional call. Session lifecycle events go to a
 * session reference provider cached from fireSessionBegin until fireSessionEnd or closeSession. A
 * nested callback handler lets application code call a function back on the same connection while
 * a request is being handled.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.server.JCoApplicationAuthenticationException;
import com.sap.conn.jco.server.JCoApplicationAuthorizationException;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerAuthenticationException;
import com.sap.conn.jco.server.JCoServerAuthorizationException;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandler;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.server.JCoServerUserContext;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Arrays;

public abstract class AbstractServerWorker implements ServerWorkerInternal
{
	
	/**
	 * Server this worker belongs to; supplies the handlers, the repository and the request queue,
	 * and is set to null by destroy.
	 */
	protected AbstractServer				server;
	

	/**
	 * Connection currently being served. loop reassigns it on every pass from the request queue,
	 * and most methods read it without a null check, so they rely on loop having set it.
	 */
	protected AbstractServerConnection		conn;

	/**
	 * Chosen once in the constructor from the factory's type; stays null when the factory is
	 * neither a function handler factory nor a request handler factory.
	 */
	protected ServerCallDispatcher			callDispatcher;

	/**
	 * One context object reused for every request this worker serves; the TID callbacks write its
	 * tid field, so it reflects the latest call.
	 */
	protected ServerContext ctx = new ServerContext();
	
	/**
	 * Volatile so that setStopping called from another thread is seen by loop, which reads it both
	 * before and inside the queue lock.
	 */
	private volatile boolean				stopping = false;
	/**
	 * Set by run to the thread executing the loop and cleared by destroy; returned by getThread.
	 */
	private volatile Thread					workerThread = null;
	
	/**
	 * Null means no authentication or authorization checks: authenticate returns null and
	 * checkAuthorization returns at once.
	 */
	private JCoServerSecurityHandler	securityHandler;
	/**
	 * Starts as the shared deny handler and is replaced in the constructor only if the server
	 * supplies a TID handler.
	 */
	private JCoServerTIDHandler		tidManager = denyTxHandler;
	protected JCoServerUnitIDHandler unitIDHandler = denyTxHandler;
	/**
	 * Besides creating call handlers through the dispatcher, this factory is told about closed
	 * sessions in closeSession.
	 */
	private JCoServerCallHandlerFactory callHandlerFactory;

	/**
	 * Provider cached for the current request. fireSessionBegin and closeSession fill it;
	 * fireSessionEnd, closeSession and a failure inside fireSessionBegin set it back to null.
	 * setStateful prefers it over asking the session manager again.
	 */
	private volatile SessionReferenceProvider	sessionRefProvider = null;
	
	/**
	 * Static, so one session manager is shared by every worker.
	 */
	private static final AbstractSessionManager	sessionManager = AbstractServer.jcoRuntime.getSessionManager();
	/**
	 * Static, so it is initialised when the class loads, before the instance field initialisers
	 * that read it run; one instance serves every worker.
	 */
	private static DenyTxHandler denyTxHandler = new DenyTxHandler();
    
	
	/**
	 * One callback handler per worker; it acts on whatever connection the worker is serving at
	 * call time.
	 */
	private CallbackHandler callbackHandler = new CallbackHandlerImpl();

	/**
	 * Per-thread slot read by getThreadLocalServerWorker; this class only reads it, so a thread on
	 * which no worker was stored gets null.
	 */
	protected final static ThreadLocal<AbstractServerWorker> localWorker = new ThreadLocal<AbstractServerWorker>();
	
	/**
	 * Returns the worker stored for the calling thread, or null if none was stored there.
	 */
	static AbstractServerWorker getThreadLocalServerWorker()
	{
		return localWorker.get();
	}
	
	CallbackHandler getCallbackHandler()
	{
		return callbackHandler;
	}
	
	
	/**
	 * Callback handler implementation. The callback can only calling from method {@link ServerCallDispatcher#handleRequest(JCoServerContext, JCoFunction)}
	 * 
	 */
	private class CallbackHandlerImpl implements CallbackHandler
	{
		
				
		/**
		 * loop sets bit 4 of the connection state before dispatching and clears it in its finally,
		 * so a callback made outside that window, for example after the handler has returned,
		 * fails here with a not-supported runtime exception.
		 */
		private void checkState()
		{
			if( (conn.state & 4) == 0)
			{
				throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",
						"CallbackHandler can be used only during request handling"); 
			}
			
		}
		
		/**
		 * Sends the function back to the caller over the current connection and waits for the
		 * result. Before the call, each parameter that is inactive, or for import and changing
		 * lists also uninitialised, gets flag 8; the finally removes it on every exit, including
		 * errors. ABAP exceptions and JCoExceptions are traced and rethrown unchanged, while any
		 * other exception is wrapped in an internal JCoException.
		 */
		public void execute(JCoFunction function) throws JCoException
		{
			// Runs before the try, so its runtime exception escapes unwrapped and the finally,
			// with its flag clearing and endTask, is not reached; no flags have been set at that
			// point.
			checkState();
			// Start time used only for the duration shown in the trace after the call returns.
			long start_time_callback = System.currentTimeMillis();
			String name = function.getName();
			DefaultParameterList importParams = (DefaultParameterList) function.getImportParameterList();
			DefaultParameterList changingParams = (DefaultParameterList)function.getChangingParameterList();
			DefaultParameterList exportParams = (DefaultParameterList) function.getExportParameterList();
			DefaultParameterList tablesParams = (DefaultParameterList) function.getTableParameterList();
			// Read once so the endTask in the finally pairs with the startTask here even if the
			// monitor setting changes during the call.
			boolean isTaskMonitorOn = AbstractServer.jcoRuntime.isTaskMonitorOn();
			if (isTaskMonitorOn)
				AbstractServer.jcoRuntime.startTask(new StringBuilder(100)
						.append("JCo executing ")
						.append(name)
						.append(" [").append(conn.attributes.sysid)
						.append('|').append(conn.attributes.getPartnerHost())
						.append('|').append(conn.getConversationID())
						.append(']')
						.toString());

			// For each field, one that is active and initialised keeps its flags, while one that
			// is inactive, or active but never set, gets bit 8 added.
			if (importParams != null)
			{
				importParams.checkIfInitialized();
				for (int i = 0; i < importParams.getMetaData().getFieldCount(); i++)
				{
					if (!importParams.isActive(i) || !importParams.isInitialized(i))
						importParams.flags[i] |= 8;
				}
			}
			// Table and export lists are marked by activity only; their initialisation state is
			// not checked.
			if (tablesParams != null)
				for (int i = 0; i < tablesParams.getMetaData().getFieldCount(); i++)
					if (!tablesParams.isActive(i))
						tablesParams.flags[i] |= 8;
			if (changingParams != null)
			{
				changingParams.checkIfInitialized();
				for (int i = 0; i < changingParams.getMetaData().getFieldCount(); i++)
				{
					if (!changingParams.isActive(i) || !changingParams.isInitialized(i))
						changingParams.flags[i] |= 8;
				}
			}
			if (exportParams != null)
				for (int i = 0; i < exportParams.getMetaData().getFieldCount(); i++)
					if (!exportParams.isActive(i))
						exportParams.flags[i] |= 8;

			try
			{
				// Level 8 traces the call and its handle; level 32 additionally dumps the
				// function's outgoing parameters into the same message.
				if (Trace.isOn(8))
				{
					StringBuilder sb = new StringBuilder(120)
						.append("[JCoAPI] ServerWorker.execute(")
						.append(name)
						.append(") on handle [").append(conn.getConnectionHandle()).append("]");
	                    if (Trace.isOn(32))
	                        Trace.dumpFunction(sb, true, true, false, function);
	                    Trace.fireTrace(8, sb.toString());
				}
	              // Both casts require the function to be an AbapFunction; any other
	              // implementation throws ClassCastException, which the generic catch below wraps
	              // as an internal JCoException.
	              conn.executeCallback(AbstractServerWorker.this, name, importParams, tablesParams, changingParams, exportParams,
	            		   ( (AbapFunction)function).supportsASXML(),
	            		  ( (AbapFunction)function).getAbapClassExceptionMode());
	              if (Trace.isOn(8))
	              {
	                    StringBuilder sb = new StringBuilder(200)
	                        .append("[JCoAPI] ServerWorker.execute(")
	                        .append(name)
	                        .append(") on handle [").append(conn.getConnectionHandle()).append("]")
	                        .append(" returns after ").append(System.currentTimeMillis()-start_time_callback).append(" ms");
	                    if (Trace.isOn(32))
	                        Trace.dumpFunction(sb, false, false, true, function);
	                    Trace.fireTrace(8, sb.toString());
	              }
			}
			catch (AbapException aex)
			{
				// Traced at level 4 and rethrown as is, so the caller receives the ABAP exception
				// itself.
				if (Trace.isOn(4))
					Trace.fireTrace(4, new StringBuilder(140)
						.append("[JCoAPI] ServerWorker.execute(")
						.append(name)
						.append(") threw an ABAP exception: ")
						.append(aex.toString())
						.toString());
				throw aex;
			}
			catch (JCoException jex)
			{
				// With trace level 128 the exception is recorded with its stack; otherwise level 2
				// records only its text.
				if (Trace.isOn(128))
					Trace.fireTrace(2, new StringBuilder(90)
						.append("[JCoAPI] ServerWorker.execute(")
						.append(name)
						.append(") threw a non-ABAP exception:")
						.toString(), jex);
				else if (Trace.isOn(2))
					Trace.fireTrace(2, new StringBuilder(140)
						.append("[JCoAPI] ServerWorker.execute(")
						.append(name)
						.append(") threw a non-ABAP exception: ")
						.append(jex.toString())
						.toString());
				throw jex;
			}
			catch (Exception ex)
			{
				if (Trace.isOn(128))
					Trace.fireTrace(2, new StringBuilder(90)
						.append("[JCoAPI] ServerWorker.execute(")
						.append(name)
						.append(") threw an exception:")
						.toString(), ex);
				else if (Trace.isOn(2))
					Trace.fireTrace(2, new StringBuilder(140)
						.append("[JCoAPI] ServerWorker.execute(")
						.append(name)
						.append(") threw an exception: ")
						.append(ex.toString())
						.toString());
				// Any other exception, runtime ones included, is wrapped with code 108 so callers
				// only have to handle JCoException.
				throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
			}
			finally
			{
				// Clears bit 8 on every field, not only on the fields that were marked before the
				// call.
				if (importParams != null)
					for (int i = 0; i < importParams.getMetaData().getFieldCount(); i++)
						importParams.flags[i] &= ~8;	// ABAP call back finished

				if (tablesParams != null)
					for (int i = 0; i < tablesParams.getMetaData().getFieldCount(); i++)
						tablesParams.flags[i] &= ~8;	// ABAP call back finished

				if (changingParams != null)
					for (int i = 0; i < changingParams.getMetaData().getFieldCount(); i++)
						changingParams.flags[i] &= ~8;	// ABAP call back finished

				if (exportParams != null)
					for (int i = 0; i < exportParams.getMetaData().getFieldCount(); i++)
						exportParams.flags[i] &= ~8;	// ABAP call back finished

				// Matches the startTask issued before the call, using the same flag value read at
				// the start.
				if (isTaskMonitorOn) {
					AbstractServer.jcoRuntime.endTask();
				}
			}
		}
			
	}//class CallbackHandlerImpl
	
	
	/**
	 * Server context implementation.
	 */
	protected class ServerContext implements JCoServerContext
	{

		/**
		 * Defaults to a synchronous call; the fields are protected so that request-specific code
		 * can set call type, TID, unit data and queue name.
		 */
		protected JCoServerCallType callType = JCoServerCallType.SYNCHRONOUS;
		/**
		 * The identifier object always exists; a null type in it means the current call is not a
		 * background unit.
		 */
		protected BgRfcCallContext			bgRfcCallCtx = new BgRfcCallContext();
		/**
		 * Written by onCheckTID and onCommit and cleared by onRollback.
		 */
		protected String tid;
		protected String queueName = null;
		

		/**
		 * Returns null instead of throwing when the connection cannot supply its attributes; the
		 * failure is only visible in a level 2 trace.
		 */
		public JCoAttributes getConnectionAttributes()
		{
		    try {
		        return conn.getAttributes();
		    }
		    catch (JCoException jex) {
		        if( Trace.isOn(2) )
		            Trace.fireTrace(2, "[JCoAPI] ServerConnection.getAttributes() threw an exception: ", jex);
		        return null;
		    }		    
		}
		
		public String getConnectionID()
		{
			return conn.getConnectionId();
		}

		/**
		 * Passes this context so the server can pick the repository for the current connection.
		 */
		public JCoRepository getRepository()
		{
			return server.getRepository(this);
		}

		public JCoServer getServer()
		{
			return server;
		}

		/**
		 * A null session ID is what isStatefulSession treats as stateless.
		 */
		public String getSessionID()
		{
			return conn.getSessionId();
		}

		public String getTID()
		{
			return tid;
		}
		
		/**
		 * True for a TID call, or when the unit identifier has a type, which marks a background
		 * unit.
		 */
		public boolean isInTransaction()
		{
			return tid != null || bgRfcCallCtx.unitIdentifier.getType() != null;
		}

		public JCoServerCallType getCallType()
		{
			return callType;
		}

		/**
		 * Returns null rather than the identifier object when its type is null, so callers never
		 * see an untyped identifier.
		 */
		public JCoUnitIdentifier getUnitIdentifier()
		{
			if(bgRfcCallCtx.unitIdentifier.getType() != null)
				return bgRfcCallCtx.unitIdentifier;
			
			return null;
		}

		/**
		 * Unit attributes are returned only for background unit calls; every other call type gets
		 * null.
		 */
		public JCoBackgroundUnitAttributes getFunctionUnitAttributes()
		{
			if(getCallType() == JCoServerCallType.BACKGROUND_UNIT)
				return bgRfcCallCtx.unitAttributes;

			return null;
		}

		public String getQueueName()
		{
			return queueName;
		}

		/**
		 * Like getFunctionUnitAttributes, queue names are exposed only for background unit calls.
		 */
		public String[] getQueueNames()
		{
			if(getCallType() == JCoServerCallType.BACKGROUND_UNIT)
				return bgRfcCallCtx.queueNames;
			
			return null;
		}
		public boolean isStatefulSession()
		{
			return getSessionID() != null;
		}

		/**
		 * Switching to stateful acts only when the connection has no session ID yet, and switching
		 * back only when it has one; any other combination does nothing. The ID comes from the
		 * cached provider or else the session manager's provider; when neither yields one, the
		 * conversation ID is used unless it is null, empty or starts with '<', in which case the
		 * connection ID is used. The session is then recorded on the connection and bound to a
		 * runtime context.
		 */
		public void setStateful(boolean stateful)
		{
			if (Trace.isOn(16))
				Trace.fireTrace(16, new StringBuilder(42)
					.append("[JCoAPI] ServerContext.setStateful(").append(stateful).append(')')
					.toString());
			
			String connectionSessionId = conn.getSessionId();			
			if (stateful && connectionSessionId == null)
			{
				String sessionID = null;
				JCoSessionReference sesRef = null;
				// Copies the volatile field once so the null check and the later use see the same
				// provider.
				SessionReferenceProvider sesRefProvider = sessionRefProvider;
		        if(sesRefProvider == null)
		        	sesRefProvider = sessionManager.getSessionReferenceProvider();
				if (sesRefProvider != null)
				{
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(120)
							.append("[JCoAPI] Use ")
							.append(sesRefProvider == sessionRefProvider ? "central" : "cached")
							.append(" SessionReferenceProvider: ")
							.append(sesRefProvider.getClass().getName())
							.toString());
					try
					{
						// Exceptions from the provider are traced and swallowed, leaving sessionID
						// null so the fallback below still supplies an ID.
						sesRef = sesRefProvider.getCurrentSessionReference(null);
						if(sesRef != null)
							sessionID = sesRef.getID();
						else
							Trace.fireTraceCritical("[JCoAPI] SessionReferenceProvider.getCurrentSessionReference(null) returned null");
					}
					catch (Exception ex)
					{
						Trace.fireTraceCritical(new StringBuilder(85)
							.append("[JCoAPI] ")
							.append(sesRef == null
								? "SessionReferenceProvider.getCurrentSessionReference(null)"
								: "JCoSessionReference().getID()")
							.append(" threw an exception:")
							.toString(), ex);
					}
				}
	             
	            if(sessionID == null)
	            {
		            sessionID = conn.getConversationID();
		            if (sessionID == null
	            	|| sessionID.length() == 0
	            	|| sessionID.charAt(0) == '<')
					{
						sessionID = conn.getConnectionId(); 
						Trace.fireTraceCritical("[JCoAPI] The current session ID is null and the server connection ID will be used instead");
					}
					else
						Trace.fireTraceCritical("[JCoAPI] The current session ID is null and the conversation ID will be used instead");
	            }
				// The connection is marked stateful before the runtime context is created (create
				// flag true) and bound to the connection.
				conn.setSessionState(true, sessionID);
				
				Context context = sessionManager.getRuntimeContext(sessionID, true);
				context.setServerConnection(conn);
				// A session reference is attached only when the provider supplied one; with a
				// fallback ID the context has none.
				if (sesRef != null)
					context.setSessionReference(sesRef, null);
			}
			else if (! stateful && connectionSessionId != null)
			{
				// Create flag false, so no context is made for the ending session; a missing one
				// is skipped.
				Context context = sessionManager.getRuntimeContext(connectionSessionId, false);
				if (context != null)
					context.setServerConnection(null);
				conn.setSessionState(false, connectionSessionId);
			}
		}
		
	}//class ServerContext

	/**
	 * Holds background unit data for the current call; attributes and queue names stay null until
	 * set.
	 */
	protected static final class BgRfcCallContext
	{
		protected AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
		protected JCoBackgroundUnitAttributes unitAttributes = null;
		protected String[] queueNames = null;
	}


	/**
	 * Takes the security handler and the call handler factory from the server. The TID and unit
	 * handlers replace the deny handler only when the server provides them, so a server without
	 * them rejects transactional calls with an illegal-state error.
	 */
	protected AbstractServerWorker(AbstractServer defaultServer) 
	{
		server = defaultServer;

		securityHandler = server.getSecurityHandler();
		callHandlerFactory = server.getCallHandlerFactory();
		
		// The function handler check comes first, so a factory implementing both interfaces gets a
		// FunctionDispatcher.
		if(callHandlerFactory instanceof JCoServerFunctionHandlerFactory)
			callDispatcher = new FunctionDispatcher((JCoServerFunctionHandlerFactory)callHandlerFactory);
		
		else if(callHandlerFactory instanceof JCoServerRequestHandlerFactory)
			callDispatcher = new RequestDispatcher((JCoServerRequestHandlerFactory)callHandlerFactory);
		
		
		JCoServerTIDHandler	tidHandler = server.getTIDHandler();
		if (tidHandler != null)
			tidManager = tidHandler;
		
		JCoServerUnitIDHandler bgRfcHandler = server.getUnitIDHandler(); 
		if (bgRfcHandler != null)
			unitIDHandler = bgRfcHandler;
		
	}//constructor	
	
	

	public AbstractServerConnection getConnection() 
	{
		return conn;
	}	


	public JCoAttributes getAttributes() throws JCoException 
	{
		return conn.getAttributes();
	}

	
	
	/**
	 * Throws while no connection is assigned or once it is no longer valid; otherwise returns the
	 * shared context object.
	 */
	public JCoServerContext getContext() throws IllegalStateException
	{
		AbstractServerConnection serverConn = getConnection();
		if (serverConn == null || !serverConn.isValid())
			throw new IllegalStateException("Connection was not assigned or was already removed");
		return ctx;
	}

	
	/**
	 * Forwards to the server together with this worker and its current connection.
	 */
	public void fireServerErrorOccurred(Error error)
	{
		server.fireServerErrorOccurred(this, conn, error);		
	}

	
	public void fireServerExceptionOccurred(Exception exception)
	{
		server.fireServerExceptionOccurred(this, conn, exception);		
	}

	

	final boolean hasSecurityHandler()
	{
		return securityHandler != null;
	}
	
	/**
	 * Returns null when no security handler is installed, and also on the deprecated path, which
	 * only checks and yields no user context. A declined authentication becomes a JCoException
	 * saying declined, and any other Throwable, errors included, one saying failed. The outer
	 * finally wipes the authentication data in every case, including the early return.
	 */
	final JCoServerUserContext authenticate(ServerAuthenticationDataInternal ... authenticationData) throws JCoException
	{
		try{
		if (securityHandler == null)
			return null;

		JCoServerUserContext userContext = null;
		try
		{
			if(server.usesDeprecatedAuthenticationMethod())
				securityHandler.checkAuthentication(ctx, authenticationData);
			else {
				userContext = securityHandler.authenticate(ctx, authenticationData);
			}
		}
		catch (JCoServerAuthenticationException | JCoApplicationAuthenticationException jsae)
		{
			Trace.fireTraceCritical("[JCoAPI] The server application declines the authentication for the caller:", jsae);
			throw new JCoException(120, "JCO_ERROR_EXTENSION", "User authentication declined", jsae);
		}
		catch (Throwable th)
		{
			Trace.fireTraceCritical("[JCoAPI] The server application threw an unexpected exception at authenticating the caller:", th);
			throw new JCoException(120, "JCO_ERROR_EXTENSION", "User authentication failed", th);
		}
		return userContext;
		}finally{
			clearAuthenticationData(authenticationData);
		}
	}

    /**
     * Removes all sensitive data (e.g. password) from the given authentication data
     * to avoid usage of sensitive data after the authentication has finished, regardless
     * whether the <code>checkAuthentication</code> call succeeded or not (i.e. whether
     * the login was successful or the login attempt failed/was denied).
     * @param authenticationData the authentication data to be cleaned
     */
    private void clearAuthenticationData(ServerAuthenticationDataInternal ... authenticationData) {
    	
    	// Items of any type not listed below are left unchanged.
    	for (ServerAuthenticationDataInternal item : authenticationData) {
    		
            switch(item.getType()) {
    	    case SNCAUTH:
                {
                    // remove password data from the internal authentication data representation
    	            byte[] authKey = item.getAuthenticationKey();
    	            // Zeroing in place also blanks the key for every other holder of the same
    	            // array, which setting the field to null would not do.
    	            if( authKey != null ) {
    	                Arrays.fill(authKey, (byte)0); // do not just setAuthenticationKey(null)!
    	            }
    	            item.setSNCData(null, null);
                }
    	        break;
    	    case SSOTICKET:
                // set ticket to null to remove password data from reference in internal data
    	        item.setSSOTicket(null);
    	        break;
    	    case X509CERT:
                // set certificate to null to remove the reference in internal data
    	    	item.setX509Certificate(null);
    	        break;
    	    case USERPWD:
                {
                    // remove password data from the internal authentication data representation
    	            char[] pw = item.getPassword();
    	            // Same in-place wiping as for the key above, applied to the password
    	            // characters.
    	            if( pw != null ) {
    	                Arrays.fill(pw, (char)0); // do not just setUserAndPassword(null, null)!
    	            }
    	            item.setUserAndPassword(null, null);
                }
                break;
            default:
                break;
    	    }
    	}
    }

	/**
	 * Returns at once when no security handler exists. The deprecated path passes the raw
	 * authorization data, the newer one the user context returned by authenticate. Both a denial
	 * and an unexpected failure become a JCoException with code 120, naming the user when the
	 * context supplies one and an anonymous user otherwise.
	 */
	final void checkAuthorization(JCoServerUserContext userContext,String functionName, ServerAuthorizationDataInternal authorizationData) throws JCoException
	{

		if (securityHandler == null)
			return;

		try
		{
			if(server.usesDeprecatedAuthorizationMethod())
				securityHandler.checkAuthorization(ctx, functionName, authorizationData);
			else 
				securityHandler.checkAuthorization(ctx, userContext, functionName);
		}
		catch(JCoServerAuthorizationException | JCoApplicationAuthorizationException jsae)
		{
			// A null context or a null user name becomes the empty string, which selects the
			// anonymous wording of the message.
			String user = null;
			if(userContext != null)
				user = userContext.getUser();
			if(user == null)
				user = "";
			Trace.fireTraceCritical("[JCoAPI] The server application denies " +(user.length() > 0 ? " user " : user)+ user + " the authorization for calling function " + functionName + ':', jsae);
			
			throw new JCoException(120, "JCO_ERROR_EXTENSION",
			              (user.length() > 0 ? "User " + user + " not authorized to call function " + functionName : "Anonymous user not authorized to call function " + functionName), jsae);
		}
		catch(Throwable th)
		{						
			String user = null;
			if(userContext != null)
				user = userContext.getUser();
			if(user == null)
				user = "";	
			Trace.fireTraceCritical("[JCoAPI] The server application threw an unexpected exception at checking the" +(user.length() > 0 ? " user " : user)+ user + " authorization for calling function " + functionName + ':', th);
			
			throw new JCoException(120, "JCO_ERROR_EXTENSION",
			                                         user.length() > 0
			                                             ? "Authorization check failed for user " + user + " attempting to call function "+ functionName
											    : "Authorization check failed for anonymous user attempting to call function "+ functionName, th);
		}
	
	}

	/**
	 * Runs the request through the dispatcher chosen in the constructor, always with this worker's
	 * shared context.
	 */
	protected void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException
	{
		callDispatcher.handleRequest(ctx, function);
	}	


	/**
	 * Runtime exceptions from the lookup are reported to the server's exception listeners before
	 * being rethrown; checked JCoExceptions pass through without that report.
	 */
	JCoFunction getFunction(String functionName) throws JCoException	
	{
		try
		{
			return callDispatcher.getFunction(ctx, functionName);
		}
		catch (RuntimeException rex)
		{
			fireServerExceptionOccurred(rex);
			throw rex;
		}
	}



	public JCoRepository getRepository()	
	{
		return server.getRepository(ctx);
	}	


	/**
	 * After this, methods that read conn or server, such as abort or getContext, throw
	 * NullPointerException.
	 */
	public void destroy()
	{
	    workerThread = null;
	    conn = null;
	    server = null;	    
	}

	protected Thread getThread() {
	    return workerThread;
	}
	
	/**
	 * Stores the TID in the context first, so the handler can read it through getTID; the default
	 * deny handler throws instead of answering.
	 */
	boolean onCheckTID(String tid)
	{
		ctx.tid = tid;
		return tidManager.checkTID(ctx, tid);
	}

	void onCommit(String tid)
	{
		ctx.tid = tid;
		tidManager.commit(ctx, tid);
	}

	/**
	 * Unlike the other TID callbacks, this one leaves ctx.tid unchanged.
	 */
	void onConfirmTID(String tid)
	{
		tidManager.confirmTID(ctx, tid);		
	}

	/**
	 * Clears the context's TID before calling the handler, so during rollback getTID returns null
	 * while the tid argument still carries the value.
	 */
	void onRollback(String tid)
	{
		ctx.tid = null;
		tidManager.rollback(ctx, tid);		
	}
    
	/**
	 * Records the executing thread for getThread, then stays in loop until stopping is set.
	 */
	public void run()
	{
        workerThread = Thread.currentThread();
		loop();
		if (Trace.isOn(32))
			Trace.fireTrace(32, new StringBuilder(85)
				.append("[JCoAPI] Leaving method ServerWorker.run() in thread ")
				.append(Thread.currentThread().getName())
				.toString());
	}

	
	/**
	 * Each pass takes one request under the queue lock, marks the connection busy with bit 4
	 * unless bit 1 is already set, runs dispatch, and always clears bit 4 and reports the request
	 * finished. Once stopping is seen the worker removes itself from the server's listeners.
	 */
	private final void loop()
	{
		while (!stopping)
		{
			synchronized (server.getRequestQueue())
			{
				// Checked again inside the lock, so a stop set while this thread waited for the
				// lock takes effect before another request is taken.
				if (stopping)
					break;
				// A null result means no request this pass; conn is left null and the loop tests
				// stopping again.
				conn = server.getRequestQueue().getRequest();
			}

			if (conn != null)
			{
				boolean connectionIsAboutToBeClosed = false;
				// The connection is locked so the read of bit 1 and the setting of bit 4 form one
				// step with respect to other code locking the same connection.
				synchronized (conn)
				{
					if ((conn.getState() & 1) == 0)
						setState((byte) (getState() | 4));
					else
						connectionIsAboutToBeClosed = true;
				}
				
				// Every Throwable is caught so one failing request cannot end the worker thread;
				// RfcException is not traced here.
				try {
					if (!connectionIsAboutToBeClosed)
						dispatch();		//hook method:
					                            //method of derived class responsible for further server loop handling
				}
				catch (Throwable th)
				{
					if (!(th instanceof RfcException))
						Trace.fireTraceCritical("[JCoAPI] ServerWorker.dispatch() threw an exception:", th);
				}
				finally
				{
					// Runs even when dispatch was skipped for a closing connection, so the queue
					// is told about every request taken from it. Example: state 5 (bits 1 and 4)
					// becomes 1.
					setState((byte) (getState() & ~4));
					server.getRequestQueue().requestFinished();
				}
			}
		}		
		//deregister associated worker 
		server.removeListener(this);
	}

	
	/**
	 * Hook method for dispatch handling in derived classes.
	 *
	 */
	protected abstract void dispatch() throws JCoException, RfcException;
	
	
	/**
	 * Takes effect at loop's next check of the flag, not in the middle of a request.
	 */
	public void setStopping(boolean newState) 
	{
		stopping = newState;
	}


	public boolean isStopping() 
	{
		return stopping;
	}


	/**
	 * Traces at level 2, aborts the connection only while it is valid, and in the finally always
	 * clears bit 8 of the connection state, even if the abort throws. Example: state 12 (bits 4
	 * and 8) becomes 4.
	 */
	protected final void abort(String message) throws JCoException
	{
		if (Trace.isOn(2, true))
			Trace.fireTrace(2, new StringBuilder(128)
			.append("[JCoAPI] ServerWorker.abort(\"").append(message).append("\") on handle [").append(conn.getConnectionHandle()).append(']')
			.toString());
		
		try
		{
			if (conn.isValid())
				conn.abort(this, message);
		}
		finally
		{
			setState((byte) (conn.state & ~8));
		}
	}

	
	/**
	 * Removes the connection through the server the connection reports, not through this worker's
	 * server field.
	 */
	void removeConnectionHandle()
	{
		conn.getServer().removeConnection(conn);
	}

	
	/**
	 * Increases the server's count of requests in process, which fireSessionEnd decreases again.
	 * Without a provider it returns null. With one, an existing session ID on the connection is
	 * reported as continued and returned; otherwise the provider is asked to start a session, and
	 * a null or empty ID falls back to the conversation ID and then the connection ID, as in
	 * setStateful.
	 */
	final String fireSessionBegin()
	{
		server.increaseRequestsInProcess();
		sessionRefProvider = sessionManager.getSessionReferenceProvider();
		
		if (Trace.isOn(16))
			Trace.fireTrace(16, new StringBuilder(160)
				.append("[JCoAPI] ServerWorker.fireSessionBegin() uses SessionReferenceProvider: ")
				.append(sessionRefProvider == null ? "null" : sessionRefProvider.getClass().getName())
				.toString());
		
		String currentSessionID = null;
		if (sessionRefProvider != null)
		{
			try
			{
				currentSessionID = conn.getSessionId();
				if (currentSessionID == null)
				{
					JCoSessionReference ref = sessionRefProvider.jcoServerSessionStarted();
					if (ref != null)
						currentSessionID = ref.getID();
					// Example: the provider returns a reference whose ID is empty and the
					// conversation ID starts with '<', so the connection ID is returned.
					if (currentSessionID == null || currentSessionID.length() == 0)
					{
						if (Trace.isOn(2))
							Trace.fireTrace(2, new StringBuilder(92)
								.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionStarted() returns session ")
								.append(ref == null ? "reference " : "ID ")
								.append(currentSessionID == null ? "<null>" : "<empty>")
								.toString());

						currentSessionID = conn.getConversationID();
						if (currentSessionID == null
						|| currentSessionID.length() == 0
						|| currentSessionID.charAt(0) == '<')
						{
							currentSessionID = conn.getConnectionId();
						}
					}
					else if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(80 + currentSessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionStarted() returns session ID ")
							.append(currentSessionID)
							.toString());
				}
				else
				{
					sessionRefProvider.jcoServerSessionContinued(currentSessionID);
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(62 + currentSessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionContinued(")
							.append(currentSessionID).append(')')
							.toString());
				}
			}
			catch (Error | RuntimeException e)
			{
				if (Trace.isOn(2))
				{
					if (currentSessionID == null)
						Trace.fireTrace(2, new StringBuilder(80)
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionStarted() threw an ")
							.append(e instanceof Error ? "error:" : "exception:")
							.toString(), e);
					else
						Trace.fireTrace(2, new StringBuilder(82 + currentSessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionContinued(")
							.append(currentSessionID).append(") threw an ")
							.append(e instanceof Error ? "error:" : "exception:")
							.toString(), e);
				}
				// Dropping the provider makes fireSessionEnd skip its provider calls; the request
				// count has already been increased when the exception leaves this method.
				sessionRefProvider = null;
				throw e;
			}
		}
		
		if (Trace.isOn(16))
			Trace.fireTrace(16, new StringBuilder((currentSessionID != null) ? 60 + currentSessionID.length() : 66)
				.append("[JCoAPI] ServerWorker.fireSessionBegin() returns session ID ")
				.append((currentSessionID != null) ? currentSessionID : "<null>")
				.toString());
		return currentSessionID;
	}
	
	
	/**
	 * When the connection did not become stateful, the context for the ID returned by
	 * fireSessionBegin is unbound and the session reported finished; when it holds a session ID,
	 * the session is reported passivated so it persists. Provider failures are traced and not
	 * rethrown, and the request count is decreased afterwards.
	 */
	final void fireSessionEnd(String currentSessionID)
	{
		if (sessionRefProvider != null)
		{
			if (Trace.isOn(16))
				Trace.fireTrace(16, new StringBuilder(160)
					.append("[JCoAPI] ServerWorker.fireSessionEnd() uses cached SessionReferenceProvider: ")
					.append(sessionRefProvider.getClass().getName())
					.toString());
				
			String sessionID = conn.getSessionId();
			try
			{
				if (sessionID == null)
				{
		           	// Create flag false, so only an existing context is unbound.
		           	Context context = sessionManager.getRuntimeContext(currentSessionID, false);
		            if(context != null)
		            	context.setServerConnection(null);
					sessionRefProvider.jcoServerSessionFinished(currentSessionID);
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder((currentSessionID != null) ? 60 + currentSessionID.length() : 64)
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionFinished(")
							.append(currentSessionID).append(')')
							.toString());
				}
				else
				{
					sessionRefProvider.jcoServerSessionPassivated(sessionID);
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(62 + sessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionPassivated(")
							.append(sessionID).append(')')
							.toString());
				}
			}
			catch (Error | RuntimeException e)
			{
				if (Trace.isOn(2))
				{
					if (sessionID == null)
						Trace.fireTrace(2, new StringBuilder((currentSessionID != null) ? 80 + currentSessionID.length() : 84)
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionFinished(")
							.append(currentSessionID).append(") threw an ")
							.append(e instanceof Error ? "error:" : "exception:")
							.toString(), e);
					else
						Trace.fireTrace(2, new StringBuilder(82 + sessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionPassivated(")
							.append(sessionID).append(") threw an ")
							.append(e instanceof Error ? "error:" : "exception:")
							.toString(), e);
				}
			}
			// Cleared after either outcome, so the next request starts without a cached provider.
			sessionRefProvider = null;
		}
		server.decreaseRequestsInProcess();
	}
	
	
	/**
	 * Returns false when no provider is cached, when the connection has no session ID, or when the
	 * provider throws; otherwise returns the provider's answer.
	 */
	final boolean resetSession()
	{
		if (Trace.isOn(16))
			Trace.fireTrace(16, new StringBuilder(150)
				.append("[JCoAPI] ServerWorker.resetSession() uses cached SessionReferenceProvider: ")
				.append(sessionRefProvider == null ? "null" : sessionRefProvider.getClass().getName())
				.toString());
	
		boolean resetSessionDone = false;
		if (sessionRefProvider != null)
		{
			String sessionID = conn.getSessionId();
			if (sessionID != null)
			{
				try
				{
					resetSessionDone = sessionRefProvider.jcoServerSessionReset(sessionID);
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(72 + sessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionReset(").append(sessionID)
							.append(") returns ").append(resetSessionDone)
							.toString());
				}
				catch (Error | RuntimeException e)
				{
					if (Trace.isOn(2))
						Trace.fireTrace(2, new StringBuilder(78 + sessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionReset(").append(sessionID)
							.append(") threw an ")
							.append(e instanceof Error ? "error:" : "exception:")
							.toString(), e);
				}
			}
		}
		return resetSessionDone;
	}
	
	
	/**
	 * When the connection has a session and no provider is cached, a provider is fetched and told
	 * the session continues before being told it finished. The call handler factory is then
	 * notified, the runtime context unbound and released, and the session reported finished. Each
	 * step traces its own failures, so the later steps still run.
	 */
	final void closeSession(String message, boolean error)
	{
		if (Trace.isOn(16))
			Trace.fireTrace(16, new StringBuilder((message != null)  ? 46 + message.length() : 52)
				.append("[JCoAPI] ServerWorker.closeSession(")
                .append((message != null) ? message : "<null>")
                .append(error ? ", error)" : ", no error)")
				.toString());
		
		String sessionID = conn.getSessionId();
		if (sessionID != null)
		{
			if (sessionRefProvider == null)
			{
				sessionRefProvider = sessionManager.getSessionReferenceProvider();
				if (sessionRefProvider != null)
				{
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(160)
							.append("[JCoAPI] ServerWorker.closeSession() uses SessionReferenceProvider: ")
							.append(sessionRefProvider.getClass().getName())
							.toString());
					try
					{
						sessionRefProvider.jcoServerSessionContinued(sessionID);
						if (Trace.isOn(16))
							Trace.fireTrace(16, new StringBuilder(62 + sessionID.length())
								.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionContinued(")
								.append(sessionID).append(')')
								.toString());
					}
					catch (Error | RuntimeException e)
					{
						if (Trace.isOn(2))
							Trace.fireTrace(2, new StringBuilder(82 + sessionID.length())
								.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionContinued(")
								.append(sessionID).append(") threw an ")
								.append(e instanceof Error ? "error:" : "exception:")
								.toString(), e);
					}
				}
			}
		}
		try
		{
			// Called even for a stateless connection, with the shared context and the given
			// message and error flag.
			callHandlerFactory.sessionClosed(ctx, message, error);
		}
		catch (Error | RuntimeException e)
		{
			if (Trace.isOn(2))
				Trace.fireTrace(2, new StringBuilder(58)
					.append("[JCoAPI] ServerWorker.sessionClosed() threw an ")
					.append(e instanceof Error ? "error:" : "exception:")
					.toString(), e);
		}
	
		if (sessionID != null)
		{
			// Create flag false, so closing never creates a context; only an existing one is
			// unbound and released.
			Context context = sessionManager.getRuntimeContext(sessionID, false);
			if (context != null)
			{
				try
				{
					context.setServerConnection(null);
					sessionManager.releaseRuntimeContext(context);
				}
				catch (Error | RuntimeException e)
				{
					if (Trace.isOn(2))
						Trace.fireTrace(2, new StringBuilder(65)
							.append("[JCoAPI] ServerWorker.releaseRuntimeContext() threw an ")
							.append(e instanceof Error ? "error:" : "exception:")
							.toString(), e);
				}
			}
			
			if (sessionRefProvider != null)
			{
				try
				{
					sessionRefProvider.jcoServerSessionFinished(sessionID);
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(60 + sessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionFinished(").append(sessionID)
							.append(')')
							.toString());
				}
				catch (Error | RuntimeException e)
				{
					if (Trace.isOn(2))
						Trace.fireTrace(2, new StringBuilder(80 + sessionID.length())
							.append("[JCoAPI] SessionReferenceProvider.jcoServerSessionFinished(").append(sessionID)
							.append(") threw an ")
							.append(e instanceof Error ? "error:" : "exception:")
							.toString(), e);
				}
				// Cleared so no later call reuses the provider of a closed session.
				sessionRefProvider = null;
			}
		}
	}
	

	/**
	 * Writes the state of the current connection, so it needs conn to be set.
	 */
	protected void setState(byte state) 
	{
		conn.setState(state);		
	}


	/**
	 * Reads the connection's state field directly rather than through a method.
	 */
	protected byte getState() 
	{
		return conn.state;
	}

	
	protected long getConnectionHandle()
	{
		return conn.getConnectionHandle();
	}


	/**
	 * Shared function lookup for both dispatchers, through the repository the server picks for the
	 * given context.
	 */
	protected abstract class CallDispatcher implements ServerCallDispatcher
	{

		public JCoFunction getFunction(JCoServerContext serverCtx, String functionName) throws JCoException
		{
			return AbstractServerWorker.this.server.getRepository(serverCtx).getFunction(functionName);
		}

	}//class CallDispatcher

	
	
	/**
	 * Dispatches each request to a function handler that works on the JCoFunction in place.
	 */
	protected class FunctionDispatcher extends  CallDispatcher
	{
		private JCoServerFunctionHandlerFactory aFactory;
		
		protected FunctionDispatcher(JCoServerFunctionHandlerFactory  factory)
		{
			this.aFactory = factory;
		}
		
		/**
		 * Asks the factory for a handler by function name, tracing a failure at level 2 before it
		 * propagates; a null handler becomes a not-supported runtime exception. The elapsed time
		 * in the final trace is measured from conn.start_time, not from the start of this method.
		 */
		public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws  AbapException, AbapClassException
		{
			JCoServerFunctionHandler handler = null;
			String errorMsg = null;
			if(Trace.isOn(8))
				Trace.fireTrace(8, new StringBuilder(125)
					.append("[JCoAPI] FunctionDispatcher.handleRequest(")
					.append(function.getName()).append(") on handle [").append(conn.getConnectionHandle())
					.append("] before getCallHandler()")
					.toString());

			try
			{
				// A RuntimeException or Error from the factory is recorded only to pick the trace
				// message in the finally, then rethrown unchanged.
				handler = aFactory.getCallHandler(serverCtx, function.getName());
			}
			catch(RuntimeException rex)
			{
				errorMsg = rex.toString();
				throw rex;
			}
			catch(Error er)
			{
				errorMsg = er.toString();
				throw er;
			}
			finally
			{
				// Exactly one trace is written for the lookup: the failure at level 2, or the
				// handler class name (or null) at level 8.
				if(errorMsg != null)
					Trace.fireTrace(2, new StringBuilder(160)
						.append("[JCoAPI] FunctionDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [").append(conn.getConnectionHandle())
						.append("] getCallHandler() fails with: ").append(errorMsg)
						.toString());
				else if(Trace.isOn(8))
					Trace.fireTrace(8, new StringBuilder(200)
						.append("[JCoAPI] FunctionDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [").append(conn.getConnectionHandle())
						.append("] after getCallHandler() returns ").append(handler != null
								? handler.getClass().getName()
								: "null")
						.toString());
			}
			
			if(handler == null)
				throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",
						new StringBuilder(180)
							.append("The JCoServerFunctionHandlerFactory ").append(aFactory.getClass().getName())
							.append(" returns null for function name ").append(function.getName())
							.toString());
			
			if(Trace.isOn(8))
			{
              StringBuilder sb = new StringBuilder(125)
  				.append("[JCoAPI] FunctionDispatcher.handleRequest(")
  				.append(function.getName()).append(") on handle [").append(conn.getConnectionHandle())
  				.append("] before handleRequest()");
              if (Trace.isOn(32))
                  Trace.dumpFunction(sb, true, true, false, function);
              Trace.fireTrace(8, sb.toString());
			}
				
			//call application
			handler.handleRequest(serverCtx, function);
			
			if(Trace.isOn(8))
			{
              StringBuilder sb = new StringBuilder(150)
				  .append("[JCoAPI] FunctionDispatcher.handleRequest(")
				  .append(function.getName()).append(") on handle [")
				  .append(conn.getConnectionHandle())
				  .append("] after handleRequest() returns after ")
				  .append(System.currentTimeMillis()-conn.start_time).append(" ms");
              if (Trace.isOn(32))
                  Trace.dumpFunction(sb, false, false, true, function);
              Trace.fireTrace(8, sb.toString());
			}
		}
        
	}//class FunctionDispatcher


	
	/**
	 * Dispatches each request to a request handler, which receives request and response objects
	 * built around the function instead of the function itself.
	 */
	protected class RequestDispatcher extends  CallDispatcher
	{
		private JCoServerRequestHandlerFactory aFactory;
		
		protected RequestDispatcher(JCoServerRequestHandlerFactory  factory)
		{
			this.aFactory = factory;
		}
		
		public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws  AbapException, AbapClassException
		{
			JCoServerRequestHandler  handler = null;
			String errorMsg = null;
			if(Trace.isOn(8))
				Trace.fireTrace(8, new StringBuilder(125)
					.append("[JCoAPI] RequestDispatcher.handleRequest(")
					.append(function.getName()).append(") on handle [").append(conn.getConnectionHandle())
					.append("] before getCallHandler()")
					.toString());

			try
			{
				// Same failure handling as in FunctionDispatcher: the error text only selects the
				// trace message and the exception is rethrown.
				handler = aFactory.getCallHandler(serverCtx, function.getName());
			}
			catch(RuntimeException rex)
			{
				errorMsg = rex.toString();
				throw rex;
			}
			catch(Error er)
			{
				errorMsg = er.toString();
				throw er;
			}
			finally
			{
				if(errorMsg != null)
					Trace.fireTrace(2, new StringBuilder(160)
						.append("[JCoAPI] RequestDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [").append(conn.getConnectionHandle())
						.append("]  getCallHandler() fails with: ").append(errorMsg)
						.toString());
				else if(Trace.isOn(8))
					Trace.fireTrace(8, new StringBuilder(200)
						.append("[JCoAPI] RequestDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [").append(conn.getConnectionHandle())
						.append("] after getCallHandler() returns ").append(handler != null
								? handler.getClass().getName()
								: "null")
						.toString());
			}
			
			// A factory returning null is treated as not supporting that function name.
			if(handler == null)
				throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",
						new StringBuilder(180)
							.append("The JCoServerRequestHandlerFactory ").append(aFactory.getClass().getName())
							.append(" returns null for function name ").append(function.getName())
							.toString());

			if(Trace.isOn(8))
			{
              StringBuilder sb = new StringBuilder(125)
  				.append("[JCoAPI] RequestDispatcher.handleRequest(")
  				.append(function.getName()).append(") on handle [")
  				.append(conn.getConnectionHandle())
  				.append("] before handleRequest()");
              if (Trace.isOn(32))
                  Trace.dumpFunction(sb, true, true, false, function);
              Trace.fireTrace(8, sb.toString());
			}
			
			// Server FW: construct request and response objects
			DefaultRequest request = new DefaultRequest(function);
			DefaultResponse response = request.getResponse();
			
			//call application
			handler.handleRequest(serverCtx, request, response);
			
			if(Trace.isOn(8))
			{
              StringBuilder sb = new StringBuilder(150)
				  .append("[JCoAPI] RequestDispatcher.handleRequest(")
				  .append(function.getName()).append(") on handle [")
				  .append(conn.getConnectionHandle())
				  .append("] after handleRequest() returns after ")
				  .append(System.currentTimeMillis()-conn.start_time).append(" ms");
              if (Trace.isOn(32))
                  Trace.dumpFunction(sb, false, false, true, function);
              Trace.fireTrace(8, sb.toString());
			}
		}
        
	}//class RequestDispatcher


	/**
	 * Every method throws an illegal-state runtime exception with code 136; the unit methods name
	 * the missing background unit handler and the TID methods the missing transaction handler.
	 */
	private static class DenyTxHandler implements JCoServerTIDHandler, JCoServerUnitIDHandler
	{

		public boolean checkUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No background unit handler is installed. Unable to process bgRFC units.");
		}

		public void commit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No background unit handler is installed. Unable to process bgRFC units.");
		}

		public void confirmUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No background unit handler is installed. Unable to process bgRFC units.");
		}

		public JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No background unit handler is installed. Unable to process bgRFC units.");
		}

		public void rollback(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No background unit handler is installed. Unable to process bgRFC units.");
		}

		public boolean checkTID(JCoServerContext serverCtx, String tid)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
						"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}

		public void commit(JCoServerContext serverCtx, String tid)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}

		public void confirmTID(JCoServerContext serverCtx, String tid)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}

		public void rollback(JCoServerContext serverCtx, String tid)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
					"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}
	}//class DenyTxHandler
}
