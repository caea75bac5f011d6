/*
 * Tracks JCo session references per thread, creating client sessions on demand and managing server
 * sessions through start, passivate, continue and finish. The current session of a thread lives in
 * a ThreadLocal. Client sessions are registered in a map so their liveness can be checked by ID
 * later. Passivated server sessions are kept in a second map so a later continue call, possibly on
 * another thread, can rebind them. Nested scope references derive their IDs from the parent
 * session ID plus a ":[scopeType]" suffix.
 */
package com.sap.conn.jco.ext;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
*   The default implementation of the interface {@link SessionReferenceProvider} for JCo ext package.
 */
public class DefaultSessionReferenceProvider
	implements SessionReferenceProvider
{
	
	/**
	 * Holds the current session of each thread, client or server; null means no session is bound
	 * yet or the last server session was passivated or finished.
	 */
	private ThreadLocal<SessionReference> threadLocalSessionRef = new ThreadLocal<SessionReference>();
	
	// the following maps inherit synchronization from the Collections.synchronizedMap
	private Map<String, SessionReference> activeClientSessions = Collections.synchronizedMap(new HashMap<String, DefaultSessionReferenceProvider.SessionReference>());
	/**
	 * Keyed by server session ID; holds passivated server sessions until jcoServerSessionFinished
	 * removes them, so jcoServerSessionContinued can look them up.
	 */
	private Map<String, SessionReference> statefulServerSessions = Collections.synchronizedMap(new HashMap<String, DefaultSessionReferenceProvider.SessionReference>());
	/**
	 * When false, getCurrentSessionReference ignores scopeType and always returns the plain thread
	 * session.
	 */
	private boolean supportsScopes;
	
	public DefaultSessionReferenceProvider()
	{
		this(true);
	}

	public DefaultSessionReferenceProvider(boolean supportScopes) {
		this.supportsScopes = supportScopes;
	}
	
	/**
	 * in this implementation of a session id a
	 * ':[' + scopeType + ']' at the end of the
	 * session id indicates a scope context for
	 * a sub session. The real session id is
	 * the substring before ':'.
	 * 
	 */
	public JCoSessionReference getCurrentSessionReference(String scopeType)
	{
		// On the first call in a thread a client session is created, registered for isSessionAlive
		// and bound to the thread; later calls reuse it.
		SessionReference ref = threadLocalSessionRef.get();
		
		if(ref == null)
		{
			ref = new SessionReference(false);
			activeClientSessions.put(ref.getID(), ref);
			threadLocalSessionRef.set(ref);
		}
		
		if(scopeType != null && supportsScopes)
			return ref.getScopeSessionReference(scopeType);
		else
			return ref;
	}

	public boolean isSessionAlive(String sessionId) 
	{
		// Server IDs start with "Server", so they always count as alive here. An empty ID makes
		// charAt(0) throw StringIndexOutOfBoundsException.
		if(sessionId.charAt(0) == 'S')
			return true;
		
		// ignore scope type,
		// it does not make
		// a difference for
		// alive check
		String clientSessionID = sessionId;
		if(sessionId.charAt(sessionId.length()-1) == ']')
		{
			// Strips the scope suffix, e.g. "Client-12-3:[T1]" becomes "Client-12-3", so scoped
			// and plain IDs share one map entry.
			clientSessionID = sessionId.substring(0, sessionId.indexOf(':'));
		}
			
		SessionReference ref = activeClientSessions.get(clientSessionID);
		if(ref != null)
		{
			if(!ref.isAlive())
			{
				// Entries for dead or collected threads are removed lazily, only when they are
				// checked.
				activeClientSessions.remove(clientSessionID);
			}
			else
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * The new server session is not put in either map; it only reaches statefulServerSessions when
	 * it is passivated.
	 */
	public JCoSessionReference jcoServerSessionStarted()
	{
		SessionReference ref = threadLocalSessionRef.get();
		if(ref != null)
		{
			// a server session can only be started if there
			// is no server session bound to the current thread
			if(!ref.isClientSession())
				throw new SessionException(SessionException.Type.CREATE_SESSION, "Session conflict. A new session could not be created within the current thread session '" + ref.getID() + "'.");

			// the current thread session is a client session,
			// it is dropped in favour of the new server session
			activeClientSessions.remove(ref.getID());
		}
		
		// create a new server session and bind 
		// it to the current thread
		ref = new SessionReference(true);
		threadLocalSessionRef.set(ref);
		return ref;
	}

	public void jcoServerSessionContinued(String sessionID)
	{
		SessionReference ref = threadLocalSessionRef.get();
		if(ref != null)
		{
			// a server session can only be continued if there
			// is no server session bound to the current thread
			if(!ref.isClientSession())
				throw new SessionException(SessionException.Type.RESTORE_SESSION, "Session conflict. The passivated session '" + sessionID + "' could not be restored within the current thread session '" + ref.getID() + "'.");
			
			// the current thread session is a client session,
			// it is dropped in favour of the restored server session
			activeClientSessions.remove(ref.getID());
		}
		
		ref = statefulServerSessions.get(sessionID);
		// A session whose refToThread is still set is bound to some thread, so it cannot be
		// restored a second time.
		if(ref == null || ref.isActive())
		{
			throw new SessionException(SessionException.Type.RESTORE_SESSION, "Session not found. The passivated session '" + sessionID + "' could not be restored.");
		}
		
		// Rebinds the session to the calling thread, so isActive is true again until the next
		// passivate.
		ref.activate();
		threadLocalSessionRef.set(ref);
	}

	public void jcoServerSessionPassivated(String sessionID)
	{
		// Passivation requires the calling thread to hold a server session with exactly the given
		// ID; each mismatch raises its own SessionException.
		SessionReference ref = threadLocalSessionRef.get();
		if(ref == null)
		{
			throw new SessionException(SessionException.Type.PASSIVATE_SESSION, "Session not active. The session '" + sessionID + "' could not be passivated within the current thread.");
		}
		else if(ref.isClientSession())
		{
			throw new SessionException(SessionException.Type.PASSIVATE_SESSION, "Session type mismatch. The session '" + sessionID + "' could not be passivated within the current thread session '" + ref.getID() + "'.");
		}
		else if(!ref.getID().equals(sessionID))
		{
			throw new SessionException(SessionException.Type.PASSIVATE_SESSION, "Session ID mismatch. The session '" + sessionID + "' could not be passivated within the current thread session '" + ref.getID() + "'.");
		}
		
		// The stateful flag is false only before the first passivation, so the session is added to
		// the map once; passivate() then sets the flag.
		if(!ref.isServerContextStateful())
			statefulServerSessions.put(ref.getID(), ref);
		
		ref.passivate();
		// After this the thread has no session, and the next getCurrentSessionReference call
		// creates a fresh client session.
		threadLocalSessionRef.set(null);
	}


	public void jcoServerSessionFinished(String sessionID)
	{
		SessionReference ref = threadLocalSessionRef.get();
		if(ref == null)
		{
			throw new SessionException(SessionException.Type.DESTROY_SESSION, "Session not active. The session '" + sessionID + "' could not be destroyed within the current thread.");
		}
		else if(ref.isClientSession())
		{
			throw new SessionException(SessionException.Type.DESTROY_SESSION, "Session type mismatch. The session '" + sessionID + "' could not be destroyed within the current thread session '" + ref.getID() + "'.");
		}
		else if(!ref.getID().equals(sessionID))
		{
			throw new SessionException(SessionException.Type.DESTROY_SESSION, "Session ID mismatch. The session '" + sessionID + "' could not be destroyed within the current thread session '" + ref.getID() + "'.");
		}
		
		// Only sessions that were passivated at least once can be in the map, so only those need
		// removing.
		if(ref.isServerContextStateful())
			statefulServerSessions.remove(ref.getID());
		
		// Clears the thread binding, so the reference reports isActive false afterwards.
		ref.passivate();
		threadLocalSessionRef.set(null);
	}

	public boolean supportsEvents() 
	{
		// Events are unsupported, so the listener passed to setSessionEventListener is discarded.
		return false;
	}

	public void setSessionEventListener(SessionEventListener eventListener) 
	{
		
	}

	static class SessionReference implements JCoSessionReference
	{
		/**
		 * Both counters are static and shared by every provider instance; the class lock in the
		 * constructor keeps them from handing out the same number twice.
		 */
		private static long clientSessionCounter = 0;
		private static long serverSessionCounter = 0;
		
		private String ID = null;
		private boolean isServerSession = false;
		private boolean isServerContextStateful = false;
		private boolean isClientContextStateful = false;
		/**
		 * Weak, so a session does not keep its thread reachable; null means the session is
		 * passivated.
		 */
		private WeakReference<Thread> refToThread = new WeakReference<Thread>(Thread.currentThread());
		private Map<String, ScopeSessionReference> scopeSessionRefs = null;
		
		SessionReference(boolean serverSession)
		{
			long counter;
			synchronized (SessionReference.class) 
			{
				if(serverSession)
					counter = ++serverSessionCounter;
				else
					counter = ++clientSessionCounter;
			}
			
			// IDs look like "Client-12-3": the kind, the creating thread's id, then the per-kind
			// counter.
			ID = new StringBuilder(48).append(serverSession ? "Server" : "Client")
					.append('-').append(Thread.currentThread().getId())
					.append('-').append(counter).toString();
			
			isServerSession = serverSession;
		}
		
		/**
		 * Returns one ScopeSessionReference per scopeType and reuses it on repeat calls; the map
		 * is created lazily on the first scope request.
		 */
		ScopeSessionReference getScopeSessionReference(String scopeType)
		{
			ScopeSessionReference sref = null;
			
			if(scopeSessionRefs == null)
			{
				scopeSessionRefs = new HashMap<String, DefaultSessionReferenceProvider.ScopeSessionReference>(3);
			}
			else
			{
				sref = scopeSessionRefs.get(scopeType);
			}
			
			if(sref == null)
			{
				sref = new ScopeSessionReference(this, scopeType);
				scopeSessionRefs.put(scopeType, sref);
			}
			
			return sref;
		}
		
		boolean isClientSession()
		{
			return !isServerSession;
		}
		
		boolean isServerSession()
		{
			return isServerSession;
		}
		
		/**
		 * A client session is alive only while its creating thread is both reachable and running.
		 */
		boolean isAlive()
		{
			if(isServerSession)
				return true;
			
			Thread thread = refToThread != null ? refToThread.get() : null;
			if(thread != null)
				return thread.isAlive();
			
			return false;
		}
		
		void activate()
		{
			refToThread = new WeakReference<Thread>(Thread.currentThread());
		}
		
		boolean isActive()
		{
			return refToThread != null;
		}
		
		void passivate()
		{
			refToThread = null;
			// Once set, this flag is never reset by the code here, which is what lets passivate
			// and finish tell first-time passivation apart.
			isServerContextStateful = true;
		}
		
		boolean isServerContextStateful()
		{
			return isServerContextStateful;
		}
		
		public String getID()
		{
			return ID;
		}

		/**
		 * Only affects the stateful marker printed by toString.
		 */
		public void contextStarted() 
		{
			isClientContextStateful = true;
		}

		public void contextFinished() 
		{
			isClientContextStateful = false;
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(80);
			sb.append("Session Reference ").append(ID);
			sb.append(isClientContextStateful ? " [stateful]" : " [stateless]");
			return sb.toString();
		}
	}
	
	/**
	 * A sub-session view of a parent SessionReference for one scope type; it has no lifecycle of
	 * its own and is checked through its parent ID.
	 */
	final static class ScopeSessionReference implements JCoSessionReference
	{
		private String ID = null;
		private String scopeType = null;
		private SessionReference parentSessionRef = null;
		private boolean inStatefulContext = false;
		
		ScopeSessionReference(SessionReference parent, String scopeType)
		{
			String parentSessionID = parent.getID();
			// Capacity adds 3 for ":[" and "]"; parent "Client-12-3" with scope "T1" yields
			// "Client-12-3:[T1]".
			ID = new StringBuilder(parentSessionID.length() + scopeType.length() + 3)
				.append(parentSessionID).append(":[").append(scopeType).append(']').toString();
			this.scopeType = scopeType;
			this.parentSessionRef = parent;
		}
		
		String getScopeType()
		{
			return scopeType;
		}
		
		public String getID() 
		{
			return ID;
		}

		public void contextStarted() 
		{
			// As in the parent, this flag only changes the toString output.
			inStatefulContext = true;
		}

		public void contextFinished() 
		{
			inStatefulContext = false;
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(100);
			sb.append("Scope Session Reference ").append(ID);
			sb.append(inStatefulContext ? " [stateful]" : " [stateless]");
			return sb.toString();
		}
	}
}
