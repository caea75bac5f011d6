/*
 * Keeps function templates, record metadata and class metadata for one named repository in a
 * MetaDataStorage, and serves lookups, removals and listings of that cache through the
 * JCoRepository interface. Nearly every method first stamps lastAccessTimestamp with the current
 * time, so the lazily created BasicRepositoryMonitor can report when the repository was last
 * touched. Names given to the get, get-from-cache and remove calls pass through
 * StringUtil.rightTrim before reaching the storage, while the add and contains methods hand their
 * arguments over unchanged. The whole cache can be replaced from a Reader through RepReader and
 * written out through RepWriter.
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
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;
import com.sap.conn.jco.rt.json.RepReader;
import com.sap.conn.jco.rt.json.RepWriter;
import com.sap.conn.jco.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BasicRepository implements JCoRepository, RepositoryProvider {

    static final long serialVersionUID = 310720221004L;

    protected String name;
    
    /**
     * Read only by isUnicode in this class, so its default of true is what isUnicode returns when
     * nothing has set it.
     */
    protected boolean containsUnicodeInfo = true;
    
    /**
     * Returned by getCheckInterval; this class never changes it from 0, and its
     * removeOutdatedMetaDataFromCache does no time-based eviction either.
     */
    protected int checkInterval = 0;

    /**
     * Holds the three metadata caches. It is created once in the constructor and read by the
     * monitor, so clear and load act on the same instance the monitor counts.
     */
    private MetaDataStorage storage = null;

	/**
	 * The repository monitor delivers specific statistics-data of a specified repository.
	 * 
	 * @see JCoRepositoryMonitor
	 */
    private BasicRepositoryMonitor monitor = null;
	
	/**
	 * the time stamp in milliseconds when this basic repository instance was created
	 */
    long creationTimestamp;

    /**
     * the last time stamp in milliseconds when this basic repository instance was touched on 
     * one of it's methods
     */
    long lastAccessTimestamp;
    
    /**
     * the tenant context this repository belongs to
     */
    TenantContext context;    
    
    /**
     * Creation and last-access times start equal, so a monitor queried before any other call
     * reports the creation time as the last access; the storage receives this repository as a
     * back-reference.
     */
    BasicRepository(TenantContext context, String name) {
        this.name = name;
        this.context = context;
        storage = new MetaDataStorage(this);
        creationTimestamp = System.currentTimeMillis();
        lastAccessTimestamp = creationTimestamp;
    }

    // implementation of JCoRepository

    public JCoRepository getRepository() {
        return this;
    }

	public String getName() {
	    return name;
	}
	
	public int getCheckInterval() {
		return checkInterval;
	}
	
	/**
	 * Returns whatever storage.saveFunctionTemplate returns for the template's name, which the
	 * code treats as the removed entry. The cast accepts only AbapFunctionTemplate instances; any
	 * other JCoFunctionTemplate implementation lands in the ClassCastException branch and becomes
	 * a JCoRuntimeException with the illegal-argument key.
	 */
	JCoFunctionTemplate addFunctionTemplate(JCoFunctionTemplate functionTemplate) {
		lastAccessTimestamp = System.currentTimeMillis();
		try {
			AbapFunctionTemplate removed = storage.saveFunctionTemplate((AbapFunctionTemplate) functionTemplate);
			return removed;
		} catch (ClassCastException cce) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Only function templates created by JCo.createFunctionTemplate(...) can be saved in repository cache");
		}
    }
	
	DefaultRecordMetaData addRecordMetaData(JCoRecordMetaData recordMetaData) {
		lastAccessTimestamp = System.currentTimeMillis();
		// Locking happens before the type check, so the caller's metadata is locked whether or not
		// the cast to DefaultRecordMetaData succeeds.
		recordMetaData.lock();
		try {
			DefaultRecordMetaData removed = storage.saveRecordMetaData((DefaultRecordMetaData) recordMetaData);
			return removed;
		} catch (ClassCastException cce) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Only metadata created by JCo.createRecordMetaData(...) can be saved in repository cache");
		}
	}

	DefaultClassMetaData addClassMetaData(JCoClassMetaData classMetaData) {
		lastAccessTimestamp = System.currentTimeMillis();
		// As with record metadata, lock precedes the cast, here to DefaultClassMetaData.
		classMetaData.lock();
		try {
			DefaultClassMetaData removed = storage.saveClassMetaData((DefaultClassMetaData) classMetaData);
			return removed;
		} catch (ClassCastException cce) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Only metadata created by JCo.createClassMetaData(...) can be saved in repository cache");
		}
	}

    /**
     * Null is rejected before trimming. The trimmed name goes to storage.loadFunctionTemplate, and
     * this method, unlike getFunctionTemplateFromCache, declares JCoException.
     */
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
		lastAccessTimestamp = System.currentTimeMillis();
		if (functionName == null) {
			throw new IllegalArgumentException("Provide a valid function name: null is not allowed");
		};
		return storage.loadFunctionTemplate(StringUtil.rightTrim(functionName));
    }

	/**
	 * Final, so subclasses cannot change how cached templates are read; this variant declares no
	 * JCoException and uses loadFunctionTemplateFromCache.
	 */
	public final JCoFunctionTemplate getFunctionTemplateFromCache(String functionName) {
		lastAccessTimestamp = System.currentTimeMillis();
		if (functionName == null) {
			throw new IllegalArgumentException("Provide a valid function name: null is not allowed");
		};
    	return storage.loadFunctionTemplateFromCache(StringUtil.rightTrim(functionName));
    }

    /**
     * Encapsulates lookup of the function from the repository.
     * 
     * @param functionName Name of the function to lookup.
     * @return List meta data of the function or {@code null}
     *           if function is not found
     * @throws JCoException
     */
    public JCoListMetaData getFunctionInterface(String functionName) throws JCoException {
        // The interface, function and request accessors all go through getFunctionTemplate, so
        // they share its null check, trimming and timestamp update, and each returns null when no
        // template is found.
        JCoFunctionTemplate template = getFunctionTemplate(functionName);
        return (template != null) ? template.getFunctionInterface() : null;
    }


    /**
     * Encapsulates lookup of the function from the repository.
     * 
     * @param functionName Name of the function to lookup.
     * @return the function or {@code null}
     *           if function is not found
     * @throws JCoException
     */
    public JCoFunction getFunction(String functionName) throws JCoException {
        JCoFunctionTemplate template = getFunctionTemplate(functionName);
        return (template != null) ? template.getFunction() : null;
    }

    /**
     * Encapsulates lookup of the request from the repository.
     * 
     * @param functionName Name of the function to lookup.
     * @return the request of the function or {@code null}
     *           if function is not found
     * @throws JCoException
     */
    public JCoRequest getRequest(String functionName) throws JCoException {
        JCoFunctionTemplate template = getFunctionTemplate(functionName);
        return (template != null) ? template.getRequest() : null;
    }

    /**
     * Returns the concrete DefaultRecordMetaData type; getStructureDefinition delegates here, so
     * both names reach the same cache entry.
     */
    public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException {
		lastAccessTimestamp = System.currentTimeMillis();
		if (recordName == null) {
			throw new IllegalArgumentException("Provide a valid record name: null is not allowed");
		};
		return storage.loadRecordMetaData(StringUtil.rightTrim(recordName));
    }

	public final DefaultRecordMetaData getRecordMetaDataFromCache(String recordName) {
		lastAccessTimestamp = System.currentTimeMillis();
		if (recordName == null) {
			throw new IllegalArgumentException("Provide a valid record name: null is not allowed");
		};
    	return storage.loadRecordMetaDataFromCache(StringUtil.rightTrim(recordName));
    }

    public JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException {
    	return getRecordMetaData(structureName);
    }
        
    /**
     * Same null check, trim and timestamp pattern as the record lookup, applied to the class
     * cache.
     */
    public DefaultClassMetaData getClassMetaData(String className) throws JCoException {
		lastAccessTimestamp = System.currentTimeMillis();
		if (className == null) {
			throw new IllegalArgumentException("Provide a valid class name: null is not allowed");
		};
		return storage.loadClassMetaData(StringUtil.rightTrim(className));
    }

    public final DefaultClassMetaData getClassMetaDataFromCache(String className) {
		lastAccessTimestamp = System.currentTimeMillis();
		if (className == null) {
			throw new IllegalArgumentException("Provide a valid class name: null is not allowed");
		};
    	return storage.loadClassMetaDataFromCache(StringUtil.rightTrim(className));
    }

    /**
     * Always throws. The timestamp is still updated before the exception.
     */
    void resolveDynamicRecordMetaData(DynamicRecordMetaData meta) throws JCoException {
		lastAccessTimestamp = System.currentTimeMillis();
		throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",
            "Unable to resolve dynamic meta data. Use a custom repository connected to an SAP Application Server ABAP to lookup meta data containing generic boxes instead.");
	}

	/**
	 * Removals apply the same StringUtil.rightTrim normalisation as the lookups, so any name that
	 * finds an entry also removes it.
	 */
	public void removeFunctionTemplateFromCache(String functionName) {
		lastAccessTimestamp = System.currentTimeMillis();
		if (functionName == null) {
			throw new IllegalArgumentException("Provide a valid function name: null is not allowed");
		};
		storage.removeFunctionTemplate(StringUtil.rightTrim(functionName));
	}

	public void removeRecordMetaDataFromCache(String recordName) {
		lastAccessTimestamp = System.currentTimeMillis();
		if (recordName == null) {
			throw new IllegalArgumentException("Provide a valid record name: null is not allowed");
		};
		storage.removeRecordMetaData(StringUtil.rightTrim(recordName));
	}
    
    public void removeClassMetaDataFromCache(String className) {
		lastAccessTimestamp = System.currentTimeMillis();
		if (className == null) {
			throw new IllegalArgumentException("Provide a valid class name: null is not allowed");
		};
		storage.removeClassMetaData(StringUtil.rightTrim(className));
    }
    
    /**
     * Reports zero removed entries. Unlike most methods here, it neither touches the storage nor
     * updates lastAccessTimestamp.
     */
    public int removeOutdatedMetaDataFromCache() throws JCoException {
		return 0;
    }

    public void clear() {
        lastAccessTimestamp = System.currentTimeMillis();
        storage.clear();
    }

	/**
	 * Copies the storage's name collection into a fresh array sized to it. An empty collection
	 * yields a zero-length array, and the same holds for the record and class listings below.
	 */
	public String[] getCachedFunctionTemplateNames() {
		lastAccessTimestamp = System.currentTimeMillis();
        Collection<String> names = storage.getCachedFunctionNames();
        return names.toArray(new String[names.size()]);
    }

	public String[] getCachedRecordMetaDataNames() {
		lastAccessTimestamp = System.currentTimeMillis();
		Collection<String> names = storage.getCachedRecordNames();
        return names.toArray(new String[names.size()]);
    }
	
	public String[] getCachedClassMetaDataNames() {
		lastAccessTimestamp = System.currentTimeMillis();
		Collection<String> names = storage.getCachedClassNames();
        return names.toArray(new String[names.size()]);
    }

    public boolean isEmpty() {
        lastAccessTimestamp = System.currentTimeMillis();
        return storage.isEmpty();
    }

    /**
     * Returns <tt>true</tt> if configured ABAP system is unicode. Use this method to
     * determine how meta data should be processed.
     * If character set of a repository was not set this method will return <tt>true</tt>.
     * @return <tt>true</tt> if configured ABAP system is unicode
     */
    public boolean isUnicode() {
		lastAccessTimestamp = System.currentTimeMillis();
        return containsUnicodeInfo;
    }

	// internal methods
	
    protected boolean containsFunctionTemplate(String functionName) {
		lastAccessTimestamp = System.currentTimeMillis();
        return storage.containsFunctionTemplate(functionName);
    }

    protected boolean containsRecordMetaData(String recordName) {
		lastAccessTimestamp = System.currentTimeMillis();
		return storage.containsRecordMetaData(recordName);
    }

    protected boolean containsClassMetaData(String className) {
    	lastAccessTimestamp = System.currentTimeMillis();
    	return storage.containsClassMetaData(className);
    }

    /**
     * Returns <tt>false</tt> if the record or one of its nested structures contains
     * fields of type 29, 30 or 99 (strings and tables), <tt>true</tt> otherwise.
     * 
     * @param meta
     */
    protected static boolean checkNestedType1(DefaultRecordMetaData meta) {
        // Walks the fields in order and stops at the first field of type 29, 30 or 99. A type 17
        // field is followed into its child record only when isNestedType1Structure(i) is false and
        // the child's numOdata is non-zero; a false result from the child ends the walk. Example:
        // fields typed 17 then 29 return false at the second field, unless the child at the first
        // field already returned false.
        for (int i=0; i<meta.type.length; i++) {
          switch(meta.type[i]) {
            case 17:
              if (!meta.isNestedType1Structure(i)) {
                DefaultRecordMetaData childMeta = (DefaultRecordMetaData)meta.getRecordMetaData(i);
                if (childMeta.numOdata != 0) {
                  if (checkNestedType1(childMeta) == false) {
                    return false;
                  }
                }
              }
              break;
              
            case 29:
            case 30:
            case 99:
              return false;
          }
        }
        return true;
    }

    // monitoring
	public BasicRepositoryMonitor getMonitor() {
		// Created lazily with double-checked locking on this, so concurrent first calls share one
		// monitor instance.
		if (monitor == null) {
			synchronized (this) {
				if (monitor == null) {
					monitor = new BasicRepositoryMonitor();
				}
			}
		}
		return monitor;
	}

    /**
     * The cache is cleared before reading and cleared again if reading fails, so a failed load
     * leaves an empty repository rather than a mix of old and partial data. The finally block runs
     * on failure too, so a repository built without a name takes the name RepReader reports even
     * when loading failed.
     */
    public void load(Reader reader) throws IOException {
        RepReader repReader = new RepReader(this);
        clear();
        try {
            repReader.load(reader);
        } catch (Exception ex) {
            clear();
            throw ex;
        } finally {
            if (name == null)
                name = repReader.getLoadedName();                
        }
    }

    /**
     * RepWriter is given this repository to read from. Nothing here updates lastAccessTimestamp.
     */
    public void save(Writer writer) throws IOException {
        RepWriter repwtr = new RepWriter(this);
        repwtr.write(writer);
    }

    //
    // additional class to 
    // implement methods to interact with monitoring framework
    //
    class BasicRepositoryMonitor implements JCoRepositoryMonitor {
        
        /**
         * Reads the enclosing repository's fields directly, so every value reflects the live state
         * at call time rather than a snapshot.
         */
        public long getLastAccessTimestamp() {
            return lastAccessTimestamp;
        }

        /**
         * Always 0; nothing in this class performs remote queries.
         */
        public long getLastRemoteQueryTimestamp() {
            return 0;
        }

    	public int getFunctionMetaDataCount() {
    		return storage.getFunctionMetaDataCount();
    	}
    	
    	/**
    	 * The type count maps to the record-metadata count in storage.
    	 */
    	public int getTypeMetaDataCount() {
    		return storage.getRecordMetaDataCount();
    	}
    	
    	public int getClassMetaDataCount() {
    		return storage.getClassMetaDataCount();
    	}
    	
    	public List<String> getDestinationIDs()  {
    		// Returns a new empty list with initial capacity 0 on each call.
    		List<String> destIds = new ArrayList<String>(0);
    		return destIds;
    	}
    };
}
