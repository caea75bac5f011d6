/*
 * Keeps function templates, record metadata and class metadata in a MetaDataStorage that is
 * created with the repository. Lookups, removals, listings and adds all go to that storage. Most
 * methods first stamp lastAccessTimestamp with the current time. The inner monitor reads that
 * field and the storage counts, reports no remote queries and no destinations, and cannot resolve
 * dynamic metadata. The contents can be read from a Reader or written to a Writer by RepReader and
 * RepWriter, which are each given this repository.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;
import com.sap.conn.jco.rt.json.RepReader;
import com.sap.conn.jco.rt.json.RepWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Internal implementation
 */ 
public class BasicRepository implements JCoRepository, RepositoryProvider
{
	static final long serialVersionUID =  3000120080918L;

	protected String name;
	/**
	 * Returned by isUnicode; this class never reassigns it, but it is protected so a subclass can
	 * change it.
	 */
	protected boolean containsUnicodeInfo = true;
	private MetaDataStorage storage = null;
	private BasicRepositoryMonitor monitor = null;
	/**
	 * Wall-clock milliseconds set by nearly every accessor below and read live by the monitor;
	 * getName, getRepository, load and save leave it unchanged.
	 */
	long lastAccessTimestamp;
	TenantContext context;

	BasicRepository(TenantContext context, String name)
	{
		this.name = name;
		this.context = context;
		// The storage is given a reference back to this repository, so it must be built after name
		// and context are set.
		storage = new MetaDataStorage(this);
		lastAccessTimestamp = System.currentTimeMillis();
	}

	/**
	 * Satisfies RepositoryProvider by handing out this same instance rather than a wrapper.
	 */
	public JCoRepository getRepository()
	{
		return this;
	}
	/*
	  @see com.sap.conn.jco.JCoRepository#getName()
	*/
	public String getName()
	{
		return name;
	}

	/**
	 * Only AbapFunctionTemplate instances can be stored; any other JCoFunctionTemplate fails the
	 * cast, and that ClassCastException is rethrown as JCoRuntimeException 131. The returned
	 * template is whatever saveFunctionTemplate hands back, which may not be the argument.
	 */
	JCoFunctionTemplate addFunctionTemplate(JCoFunctionTemplate functionTemplate)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		try {
			return storage.saveFunctionTemplate((AbapFunctionTemplate)functionTemplate);
		} catch (ClassCastException e) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only function templates created by JCo.createFunctionTemplate(...) can be saved in repository cache");
		}
	
	}

	DefaultRecordMetaData addRecordMetaData(JCoRecordMetaData recordMetaData)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		// Locking comes before the cast, so metadata of an unsupported class is still locked when
		// it is rejected with error 131.
		recordMetaData.lock();
		try {
			return storage.saveRecordMetaData((DefaultRecordMetaData)recordMetaData);
		} catch (ClassCastException e) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only metadata created by JCo.createRecordMetaData(...) can be saved in repository cache");
		}
	}

	
	DefaultClassMetaData addClassMetaData(JCoClassMetaData classMetaData)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		// As with records, the metadata is locked before the cast and save, even when the save
		// then fails.
		classMetaData.lock();
		try {
			return storage.saveClassMetaData((DefaultClassMetaData)classMetaData);
		} catch (ClassCastException e) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only metadata created by JCo.createClassMetaData(...) can be saved in repository cache");
		}
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getFunctionTemplate(java.lang.String)
	*/
	public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (functionName == null)
			throw new IllegalArgumentException("Provide a valid function name: null is not allowed");
			// Unlike getFunctionTemplateFromCache, this path goes through loadFunctionTemplate and
			// is declared to throw JCoException. Callers must handle a checked failure here, and a
			// null name is refused before storage is touched.
			return storage.loadFunctionTemplate(functionName);
	}

	public final JCoFunctionTemplate getFunctionTemplateFromCache(String functionName)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (functionName == null)
			throw new IllegalArgumentException("Provide a valid function name: null is not allowed");
		
		return storage.loadFunctionTemplateFromCache(functionName);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getFunctionInterface(java.lang.String)
	*/
	public JCoListMetaData getFunctionInterface(String functionName) throws JCoException
	{
		JCoFunctionTemplate template = this.getFunctionTemplate(functionName);
		// A null template from storage gives a null interface rather than an exception;
		// getFunction and getRequest below follow the same rule.
		return template != null ? template.getFunctionInterface() : null;
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getFunction(java.lang.String)
	*/
	public JCoFunction getFunction(String functionName) throws JCoException
	{
		JCoFunctionTemplate template = this.getFunctionTemplate(functionName);
		return template != null ? template.getFunction() : null;
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getRequest(java.lang.String)
	*/
	public JCoRequest getRequest(String functionName) throws JCoException
	{
		JCoFunctionTemplate template = this.getFunctionTemplate(functionName);
		return template != null ? template.getRequest() : null;
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getRecordMetaData(java.lang.String)
	*/
	public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (recordName == null)
			throw new IllegalArgumentException("Provide a valid record name: null is not allowed");
		
		// The checked-exception lookup path; the FromCache variant below uses
		// loadRecordMetaDataFromCache and declares no JCoException.
		return storage.loadRecordMetaData(recordName);
	}

	public final DefaultRecordMetaData getRecordMetaDataFromCache(String recordName)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (recordName == null)
			throw new IllegalArgumentException("Provide a valid record name: null is not allowed");
		
		return storage.loadRecordMetaDataFromCache(recordName);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getStructureDefinition(java.lang.String)
	*/
	public JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException
	{
		// Same lookup as getRecordMetaData, so it also refreshes the access timestamp and rejects
		// a null name.
		return getRecordMetaData(structureName);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getClassMetaData(java.lang.String)
	*/
	public DefaultClassMetaData getClassMetaData(String className) throws JCoException
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (className == null)
			throw new IllegalArgumentException("Provide a valid class name: null is not allowed");
		
		return storage.loadClassMetaData(className);
	}

	public final DefaultClassMetaData getClassMetaDataFromCache(String className)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (className == null)
			throw new IllegalArgumentException("Provide a valid class name: null is not allowed");
		
		return storage.loadClassMetaDataFromCache(className);
	}

	/**
	 * Always fails with error 128 after refreshing the timestamp, so dynamic metadata cannot be
	 * resolved through this repository.
	 */
	void resolveDynamicRecordMetaData(DynamicRecordMetaData meta) throws JCoException
	{
		lastAccessTimestamp = System.currentTimeMillis();
		throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED", "Unable to resolve dynamic meta data. Use a custom repository connected to an SAP Application Server ABAP to lookup meta data containing generic boxes instead.");
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#removeFunctionTemplateFromCache(java.lang.String)
	*/
	public void removeFunctionTemplateFromCache(String functionName)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (functionName == null)
			throw new IllegalArgumentException("Provide a valid function name: null is not allowed");
		// The timestamp is updated even though the call only removes an entry; a null name is
		// rejected before storage is changed.
		storage.removeFunctionTemplate(functionName);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#removeRecordMetaDataFromCache(java.lang.String)
	*/
	public void removeRecordMetaDataFromCache(String recordName)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (recordName == null)
			throw new IllegalArgumentException("Provide a valid record name: null is not allowed");
		storage.removeRecordMetaData(recordName);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#removeClassMetaDataFromCache(java.lang.String)
	*/
	public void removeClassMetaDataFromCache(String className)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		if (className == null)
			throw new IllegalArgumentException("Provide a valid class name: null is not allowed");
		storage.removeClassMetaData(className);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#clear()
	*/
	public void clear()
	{
		lastAccessTimestamp = System.currentTimeMillis();
		// Empties every kind of cached metadata in one storage call.
		storage.clear();
	}
	
	/*
	  @see com.sap.conn.jco.JCoRepository#getCachedFunctionTemplateNames()
	*/
	public String[] getCachedFunctionTemplateNames()
	{
		lastAccessTimestamp = System.currentTimeMillis();
		Collection<String> names = storage.getCachedFunctionNames();
		// Copies the storage's name collection into an array sized to fit; an empty cache gives a
		// zero-length array, never null.
		return names.toArray(new String[names.size()]);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getCachedRecordMetaDataNames()
	*/
	public String[] getCachedRecordMetaDataNames()
	{
		lastAccessTimestamp = System.currentTimeMillis();
		Collection<String> names = storage.getCachedRecordNames();
		return names.toArray(new String[names.size()]);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#getCachedClassMetaDataNames()
	*/
	public String[] getCachedClassMetaDataNames()
	{
		lastAccessTimestamp = System.currentTimeMillis();
		Collection<String> names = storage.getCachedClassNames();
		return names.toArray(new String[names.size()]);
	}

	/*
	  @see com.sap.conn.jco.JCoRepository#isUnicode()
	*/
	public boolean isUnicode()
	{
		lastAccessTimestamp = System.currentTimeMillis();
		return containsUnicodeInfo;
	}

	protected boolean containsRecordMetaData(String typeName)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		// Unlike the public lookups, no null check is made here; typeName goes straight to
		// storage.
		return storage.containsRecord(typeName);
	}

	/**
	 * Walks the field type codes and answers false as soon as it meets code 29, 30 or 99. For code
	 * 17 it recurses into the child record, unless isNestedType1Structure already marks that
	 * field, or the child has numOdata of 0. For example, fields coded [0, 17] whose child holds a
	 * 29 give false, while a child holding only code 0 gives true.
	 */
	protected static boolean checkType1(DefaultRecordMetaData meta)
	{		
		for (int i = 0; i < meta.type.length; ++i)
		{
			switch (meta.type[i])
			{
			case 17:
				// nested records are checked recursively
				if (meta.isNestedType1Structure(i))
					break;
				DefaultRecordMetaData childMeta = (DefaultRecordMetaData) meta.getRecordMetaData(i);
				if (childMeta.numOdata != 0 && !checkType1(childMeta))
					return false;			
				break;
			case 29:
			case 30:
			case 99:
				return false;				
			}			
		}
		return true;			
	}	

	public BasicRepositoryMonitor getMonitor()
	{
		// The lock makes sure only one monitor is ever created even when the first calls race. The
		// field is read again outside the block, and it is never set back to null.
		synchronized(this)
		{
			if(monitor == null)
			{
				monitor = new BasicRepositoryMonitor();
			}
		}
		return monitor;
	}
	
	/**
	 * As an inner class it reads the outer fields at call time, so the counts and the timestamp
	 * reflect the current storage rather than a snapshot.
	 */
	class BasicRepositoryMonitor implements JCoRepositoryMonitor
	{
		
		BasicRepositoryMonitor()
		{
			
		}

		/* (non-Javadoc)
		 * @see com.sap.conn.jco.monitor.JCoRepositoryMonitor#getLastAccessTimestamp()
		 */
		public long getLastAccessTimestamp()
		{
			return lastAccessTimestamp;
		}

		
		/* (non-Javadoc)
		 * @see com.sap.conn.jco.monitor.JCoRepositoryMonitor#getLastRemoteQueryTimestamp()
		 */
		public long getLastRemoteQueryTimestamp()
		{
			// Always 0, since this repository answers from its local storage and this class
			// records no remote query time.
			return 0;
		}

		
		/* (non-Javadoc)
		 * @see com.sap.conn.jco.monitor.JCoRepositoryMonitor#getFunctionMetaDataCount()
		 */
		public int getFunctionMetaDataCount()
		{
			return storage.getFunctionMetaDataCount();
		}

		
		/* (non-Javadoc)
		 * @see com.sap.conn.jco.monitor.JCoRepositoryMonitor#getTypeMetaDataCount()
		 */
		public int getTypeMetaDataCount()
		{
			return storage.getRecordMetaDataCount();
		}

		
		/* (non-Javadoc)
		 * @see com.sap.conn.jco.monitor.JCoRepositoryMonitor#getClassMetaDataCount()
		 */
		public int getClassMetaDataCount()
		{
			return storage.getClassMetaDataCount();
		}

		
		/* (non-Javadoc)
		 * @see com.sap.conn.jco.monitor.JCoRepositoryMonitor#getDestinationIDs()
		 */
		public List<String> getDestinationIDs()
		{
			// A fresh empty list on each call, so callers may change it without affecting the
			// repository.
			return new ArrayList<String>(0);
		}

		
		/* (non-Javadoc)
		 * @see com.sap.conn.jco.monitor.JCoRepositoryMonitor#getRespositoryDestinationMonitor(java.lang.String)
		 */
		public JCoDestinationMonitor getRespositoryDestinationMonitor(
				String destinationID)
		{
			// Always throws, whatever the ID, because this repository uses no destinations. The
			// message names both the ID and this repository.
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The destination with ID " + destinationID + " is not used by this repository " + BasicRepository.this.getName());
		}
		
	}

	
	public void load(Reader r) throws IOException
	{
		// A new RepReader is built on each call and fills this repository through its own methods;
		// IOExceptions from the Reader are passed to the caller.
		new RepReader(this).load(r);
	}

	
	public void save(Writer w) throws IOException
	{
		// Mirrors load: a new RepWriter serializes this repository's contents to w.
		new RepWriter(this).write(w);		
	}

}
