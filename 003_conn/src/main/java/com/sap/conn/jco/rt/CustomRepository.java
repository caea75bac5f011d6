/*
 * Holds metadata for an ABAP repository that callers can fill by hand, and can optionally back
 * with a destination for lookups the cache cannot answer. setDestination swaps the current entry
 * in destinationList. It opens a connection only when the new destination's origin ID differs from
 * the old one; that connection supplies the release data behind repositoryVersion, partnerRelease,
 * containsUnicodeInfo and ddicHelper. setQueryMode changes flags that later setDestination and
 * getClient calls read. Without the repository pool, getClient and releaseClient must be called in
 * pairs, because they share ctx as a lock.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

public class CustomRepository extends AbapRepository implements JCoCustomRepository{
	
	/**
	 * Set only by NON_UNICODE_LAYOUT_ONLY; while true, setDestination always leaves
	 * containsUnicodeInfo false, whatever the system release.
	 */
	private boolean useNonUnicodeLayoutOnly = false; 
	/**
	 * Passed to origin ID lookups and connection calls; once DISABLE_REPOSITORY_POOL clears it,
	 * nothing in this class sets it back to true.
	 */
	private boolean useRepositoryConnections = true;
	/**
	 * Runtime context of the one query running while the pool is disabled; a non-null value means
	 * the repository is busy.
	 */
	private Context ctx;
	
	protected CustomRepository(String repositoryName) {
		super(repositoryName);
	}

	/**
	 * Direct override of the Unicode flag; a later setDestination or setQueryMode call overwrites
	 * it again.
	 */
	public void setContainsUnicodeInfo(boolean containsUnicodeInfo) {
		this.containsUnicodeInfo = containsUnicodeInfo;
	}
	
	/**
	 * The three cache adders hand custom metadata to the inherited cache, so it is stored like
	 * metadata queried from a system.
	 */
	@Override
	public void addFunctionTemplateToCache(JCoFunctionTemplate meta) {
		addFunctionTemplate(meta);
	}

	@Override
	public void addRecordMetaDataToCache(JCoRecordMetaData meta) {
		addRecordMetaData(meta);
	}

	@Override
	public void addClassMetaDataToCache(JCoClassMetaData meta) {
		addClassMetaData(meta);
	}
	
	@Override
	public void setDestination(JCoDestination abapDestination) throws JCoException, JCoRuntimeException {
		lastAccessTimestamp = System.currentTimeMillis();
		
		InternalDestination oldDestination = destinationList.getCurrentDestination(); 
		
		// Removing the destination also resets the release data to the values of an unconnected
		// repository; version 0 is what setQueryMode treats as "no destination yet".
		if (abapDestination == null) {
			// the simple case: setting to null removes the current destination:
			if (oldDestination != null) {
				destinationList.removeDestination(oldDestination);
			}
			partnerRelease = null;
			repositoryVersion = 0;
			containsUnicodeInfo = true;
			ddicHelper = null;
		}
		else {
			
			// Only InternalDestination works with destinationList and the connection manager, so
			// other implementations are rejected before any state changes.
			if (!(abapDestination instanceof InternalDestination)) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
								"Only destination instances that have been created by the JCo runtime are allowed. Passed destination "
								+ abapDestination.getDestinationName()
								+ " is an instance of class " + abapDestination.getClass().getName());
			}
			
			InternalDestination newDestination = (InternalDestination) abapDestination;
			
			if (newDestination == oldDestination) {
				// the same, nothing to do
			}
			else if (oldDestination != null 
					&& oldDestination.getOriginDestinationID(useRepositoryConnections) != null 
					&& oldDestination.getOriginDestinationID(useRepositoryConnections).equals(
						 newDestination.getOriginDestinationID(useRepositoryConnections))) {
				// the defined connection parameter did not change
				// we can simply add it to the list
				destinationList.addDestination(newDestination);
				// and remove the old one: 
				if (oldDestination != null) {
					// would always be true, but anyway ...
					destinationList.removeDestination(oldDestination);
				}	
			}
			else {
				// we have to check if we can connect with the defined destination
				
				ClientConnection client = null;
				int version;
				String release;
				try {
					// The connection is held only to read the partner release; finally returns it
					// even if reading the attributes throws, and an exception here leaves the old
					// destination and release data untouched.
					client = ConnectionManager.getConnectionManager().getClient(newDestination, useRepositoryConnections, false);
					version = client.getAttributes().getPartnerReleaseNumber();
					release = client.getAttributes().getPartnerRelease();
				}
				finally {
					if (client != null) {
						ConnectionManager.getConnectionManager().releaseClient(client);
					}
				}
				// This check runs before the list is changed, so a rejected destination leaves the
				// repository exactly as it was.
				if (version == 0) {
					throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
									"Only destinations to an SAP AS ABAP system are allowed. Passed destination "
									+ abapDestination.getDestinationName()
									+ " is invalid because the system reports its release to be of version 0");
				}
				destinationList.addDestination(newDestination);
				// and finally remove the old one: 
				if (oldDestination != null) {
					destinationList.removeDestination(oldDestination);
				}	
				partnerRelease = release;
				repositoryVersion = version;
				// Unicode layout info is assumed only for release numbers above 463: 700 gives
				// true, 463 gives false.
				if (this.useNonUnicodeLayoutOnly)
					containsUnicodeInfo = false;
				else
					containsUnicodeInfo = repositoryVersion > 463;
				ddicHelper = initDDICHelper();				
			}
		}
	
	}

	@Override
	public void setQueryMode(QueryMode queryMode) {
		lastAccessTimestamp = System.currentTimeMillis();
		switch(queryMode) {
		case ALL_AVAILABLE_LAYOUTS:
			useNonUnicodeLayoutOnly = false;
			// Version 0 (no destination set) counts as Unicode-capable, the same default that
			// setDestination(null) restores.
			containsUnicodeInfo = repositoryVersion > 463 || repositoryVersion == 0;
			break;

		case NON_UNICODE_LAYOUT_ONLY:
			useNonUnicodeLayoutOnly = true;
			containsUnicodeInfo = false;
			break;

		case DISABLE_REPOSITORY_POOL:
			// Only the pool flag changes here; the layout flags stay as they were.
			useRepositoryConnections = false;
			break;
		
		// unknown modes are ignored
		default:
		}
		
	}
	
	@Override
	ClientConnection getClient(InternalDestination destination, boolean useRepositoryPool) throws JCoException  {
		// Without the repository pool, ctx works as a one-slot lock. It is set here under
		// semaphore and cleared in releaseClient, or here when no connection is got, so a second
		// query before that release fails with error 136.
		if (useRepositoryConnections) {
			// The pooled path uses the inherited behaviour and never touches ctx.
			return super.getClient(destination, useRepositoryPool);
		} else {
			synchronized (semaphore) {
				// without the repository pool only one query may run at a time
				if (ctx != null) {
					throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", 
							"This instance of the custom repository is currently used. Because the DISABLE_REPOSITORY_POOL mode " +
							"is set only one query may be executed.");
				}
				// ctx is set before connecting, so the trace below can report its session ID.
				ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(null);
				if (Trace.isOn(8)) {
					StringBuilder buf = new StringBuilder("[JCoAPI] destination ").append(name)
							.append(" destinationID=").append(destination.getDestinationID())
							.append(" executes repository call sessionID=").append(ctx.sessionID)
							.append(", threadID=0x").append(Long.toHexString(Thread.currentThread().getId()));
					Trace.fireTrace(8, buf.toString());
				}
				ClientConnection connection = null;
				try {
					// If getConnection throws or returns null, the finally block clears ctx, so a
					// failed attempt does not leave the repository locked.
					connection = ctx.getConnection(destination, false);
				} finally {
					if (connection == null) {
						ctx = null;
					}
				}
				return connection;
			}
		}
	}

	@Override
	void releaseClient(ClientConnection client, InternalDestination destination) throws JCoException {
		// Uses the same flag as getClient to choose the path, so a connection goes back to the
		// context it came from.
		if (useRepositoryConnections) {
			super.releaseClient(client, destination);
		} else  {
			try {
				ctx.releaseConnection(destination, client);
			} finally {
				// we have to free the CustomRepository, regardless if an exception occurs while releasing
				ctx = null;
			}
		}
	}

	@Override
	DefaultClassMetaData queryClassMetaData(String className, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
		// With no destination, the lookup returns null instead of contacting a system.
		if (destination == null) {
			return null;
		}
		return super.queryClassMetaData(className, destination, useRepositoryPool);
	}

	@Override
	JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
		if (destination == null) {
			return null;
		}
		return super.queryFunctionTemplate(functionName, destination, useRepositoryPool);
	}

	@Override
	DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
		if (destination == null) {
			return null;
		}
		return super.queryRecordMetaData(recordName, destination, useRepositoryPool);
	}

	@Override
	public void resolveDynamicRecordMetaData(DynamicRecordMetaData meta) throws JCoException {
		lastAccessTimestamp = System.currentTimeMillis();

		// Dynamic metadata stays unresolved while no destination is set.
		InternalDestination destination = destinationList.getCurrentDestination(); 
		if (destination != null) {
			ddicHelper.resolveDynamicRecordMetaData(meta, destination, useRepositoryConnections);
		}
	}

}
