package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.DefaultSharedStorage;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.SharedStorage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Class MetaDataStorage.
 */
public final class MetaDataStorage {
    
    /** The Constant PREFIX. */
    protected final static String PREFIX = "/com/sap/conn/jco/repository/"; //$NON-NLS-1$
	
    /** The Constant FUNCTIONS. */
    protected final static String FUNCTIONS = "functions"; //$NON-NLS-1$
    
	/** The Constant STRUCTURES. */
	protected final static String STRUCTURES = "structures"; //$NON-NLS-1$

    /** The Constant CLASSES. */
    protected final static String CLASSES = "classes"; //$NON-NLS-1$
    
    /** The storage name. */
    protected String storageName;
    
    /** The repository. */
    protected JCoRepository repository = null;

    /** The function. */
    private SharedStorage <String, AbapFunctionTemplate> functions ;
	
	/** The structure. */
	private SharedStorage <String, DefaultRecordMetaData> structures;
    
	/** The mutex. */
	private static Object mutex = new Object();

   	/** The Constant DEBUG. */
	private static final boolean DEBUG = false;

	/**
	 * Instantiates a new meta data storage.
	 *
	 * @param repository the repository
	 * @param name the name
	 * @param localChache the local chache
	 */
	public MetaDataStorage(JCoRepository repository, String name, boolean localChache) {
    	this.storageName = name;
    	this.repository = repository;
    	// For example, the name "R1" gives "/com/sap/conn/jco/repository/R1/functions" and
    	// ".../R1/structures".
    	String functionStorageName = PREFIX + name + '/' + FUNCTIONS;
    	String structureStorageName = PREFIX + name + '/' + STRUCTURES;
    	JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		// mutex is static, so all MetaDataStorage instances share a single lock.
		synchronized (mutex) {
			// With localChache set, both storages are private to this instance. Otherwise the
			// runtime creates them.
			if (localChache) {
		    	functions = new DefaultSharedStorage <String, AbapFunctionTemplate> (functionStorageName);
				structures = new DefaultSharedStorage <String, DefaultRecordMetaData> (structureStorageName);
			}
			else {
				functions = rt.createSharedStorage (functionStorageName); 
				structures = rt.createSharedStorage (structureStorageName);
			}
		}
    }
    
	/**
	 * Process all cached metadata and replace any references to the removed entry
	 * by the given metadata.
	 *
	 * @param removed the removed
	 * @param meta the meta
	 */
	private void updateParents (AbstractMetaData removed, Serializable meta) {
		Iterator<String> it = getCachedFunctionNames().iterator();
		while (it.hasNext()) {
			String name = it.next();
			AbapFunctionTemplate template = functions.getMutableValue(name);
			boolean updated = false;
			updated = updateParents((AbstractMetaData)template.getImportParameterList(), removed, meta);
			updated = updated | updateParents((AbstractMetaData)template.getImportParameterList(), removed, meta);
			updated = updated | updateParents((AbstractMetaData)template.getExportParameterList(), removed, meta);
			updated = updated | updateParents((AbstractMetaData)template.getChangingParameterList(), removed, meta);
			updated = updated | updateParents((AbstractMetaData)template.getTableParameterList(), removed, meta);
			if (updated)
				saveFunctionTemplate(template);
		}
		it = getCachedRecordNames().iterator();
		while (it.hasNext()) {
			String name = it.next();
			DefaultRecordMetaData rMd = structures.getMutableValue(name);
			boolean updated = false;
			if (updateParents((AbstractMetaData)rMd, removed, meta)) {
				saveRecordMetaData(rMd);
			}
		}
	}

	/**
	 * Update parents.
	 *
	 * @param parent the parent
	 * @param removed the removed
	 * @param meta the meta
	 * @return true, if successful
	 */
	private boolean updateParents(AbstractMetaData parent, AbstractMetaData removed, Serializable meta) {
		boolean updated = false;
		// Parents with numOdata of 0 are skipped without scanning their fields.
		if (parent != null && parent.numOdata > 0) {
			for (int i = 0; i < parent.numFields; ++i) {
				// Matching is by reference, not equals, so only fields that point at the exact
				// removed instance are replaced. Replacing with a String marks the parent
				// unresolved.
				if (parent.tabMeta[i] == removed) {
					parent.tabMeta[i] = meta;
					if (meta instanceof String)
						parent.allTypesResolved = false;
					updated = true;
				}
			}
		}
		return updated;
	}

	/**
	 * Store nested meta data.
	 *
	 * @param meta the meta
	 * @param tmpNewMD the tmp new md
	 */
	private void storeNestedMetaData (AbstractMetaData meta, HashMap<String, Object> tmpNewMD) {
		if (meta == null)
			return;
		for (int i = 0; i < meta.getFieldCount(); ++i) {
			switch (meta.getType(i)) {
			case 17 :
			case 99 :
				if (meta.tabMeta[i] instanceof DefaultRecordMetaData) {
					DefaultRecordMetaData md = (DefaultRecordMetaData)meta.tabMeta[i];
					// An entry in tmpNewMD overrides the field's reference. If that entry is not
					// record metadata, an internal error is thrown.
					Object newMD = tmpNewMD.get(md.recName);
					if (newMD == null)
						newMD = md;
					if (newMD instanceof DefaultRecordMetaData == false) {
						throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
								"Unexpected type: name " + md.recName + " has type " + newMD.getClass().getName()+ ". Expected was a record type.");
					}
					DefaultRecordMetaData newRMD = (DefaultRecordMetaData)newMD;
					if (md != newMD)
						meta.tabMeta[i] = newRMD;
					DefaultRecordMetaData savedMD = structures.get(md.recName);
					// A nested record is saved only when it is not the very instance already
					// cached. saveRecordMetaData in turn stores that record's own nested records.
					if (newRMD != savedMD)
						saveRecordMetaData (newRMD, tmpNewMD);
				}
			}
		}
	}

	/**
	 * Compare.
	 *
	 * @param meta1 the meta1
	 * @param meta2 the meta2
	 * @return true, if successful
	 */
	private boolean compare(DefaultRecordMetaData meta1, DefaultRecordMetaData meta2) {
		// Two identical references, including both null, count as equal. Otherwise every field's
		// type, name, decimals, and offset and length for codepage types 0 and 1 must match, while
		// nested metadata must be the same instance.
		if (meta1 != meta2) {
			if (meta1 == null || meta2 == null)
				return false;
			if (meta1.numFields != meta2.numFields)
				return false;
			for (int i = 0; i < meta1.numFields; ++i) {
				if (meta1.type[i] != meta2.type[i])
					return false;
				if (meta1.length[1][i] != meta2.length[1][i])
					return false;
				if (meta1.length[0][i] != meta2.length[0][i])
					return false;
				if (meta1.offset[1][i] != meta2.offset[1][i])
					return false;
				if (meta1.offset[0][i] != meta2.offset[0][i])
					return false;
				if (meta1.name[i].equals(meta2.name[i]) == false)
					return false;
				if (meta1.decimals[i] != meta2.decimals[i])
					return false;
				if (meta1.tabMeta[i] != meta2.tabMeta[i])
					return false;
			}
		}
		return true;
	}

	/**
	 * For all fields with structure or table type resolve metadata description.
	 *
	 * @param <MD> the generic type
	 * @param meta the meta
	 * @return the given metadata, or null if a record description could not be resolved
	 * @throws JCoException the j co exception
	 */
	@SuppressWarnings("unchecked")
	private <MD extends AbstractMetaData> MD resolveMetaData(MD meta) throws JCoException {
		if (meta == null)
			return null;
		for (int i = 0; i < meta.getFieldCount(); ++i) {
			switch (meta.getType(i)) {
			case 17 :
			case 99 :
				Serializable tabMeta = meta.tabMeta[i];
				if (tabMeta instanceof String) {
					Serializable md = null;
					// A String in tabMeta is a record name still waiting for resolution. The cache
					// is tried first, and the repository is asked only on a miss.
					md = loadRecordMetaData ((String)tabMeta);
					if (md == null) {
						// The repository result is used only to detect that the record is unknown,
						// which makes this method return null so that callers throw. The field
						// receives the entry loaded from the cache afterwards.
						md = repository.getRecordMetaData((String)tabMeta);
						if (md == null)
							return null;						
						md = loadRecordMetaData ((String)tabMeta);
					}
					meta.tabMeta[i] = md;
				}
				else
					if (tabMeta instanceof DefaultRecordMetaData && ((DefaultRecordMetaData)meta.tabMeta[i]).allTypesResolved == false) {
						// A nested record that is already resolved but not yet fully resolved is
						// completed in place. The return value is ignored because the object is
						// modified directly.
						resolveMetaData((DefaultRecordMetaData)tabMeta);
					}
			}
		}
		return meta;
	}

	/**
	 * Load function template.
	 *
	 * @param name the name
	 * @return the abap function template
	 * @throws JCoException the j co exception
	 */
	AbapFunctionTemplate loadFunctionTemplate (String name)throws JCoException {
		AbapFunctionTemplate template = null;
		
		template = functions.get(name);
		if (template != null) {
			boolean resolved = false;
			AbstractMetaData imports = (AbstractMetaData)template.getImportParameterList();
			AbstractMetaData changings = (AbstractMetaData)template.getChangingParameterList();
			AbstractMetaData exports = (AbstractMetaData)template.getExportParameterList();
			AbstractMetaData tables = (AbstractMetaData)template.getTableParameterList();
			// This is the fast path: if every non-null parameter list is already resolved, the
			// cached template is returned unchanged. A null list counts as resolved.
			resolved = imports == null || imports.allTypesResolved;
			resolved = resolved && (changings == null || changings.allTypesResolved);
			resolved = resolved && (exports == null || exports.allTypesResolved);
			resolved = resolved && (tables == null || tables.allTypesResolved);
			if (!resolved) {
				// Resolution works on the mutable value, and the result is written back through
				// saveFunctionTemplate at the end.
				template = functions.getMutableValue(name);
				imports = (AbstractMetaData)template.getImportParameterList();
				changings = (AbstractMetaData)template.getChangingParameterList();
				exports = (AbstractMetaData)template.getExportParameterList();
				tables = (AbstractMetaData)template.getTableParameterList();
				try {
					if (imports != null && !imports.allTypesResolved) {
						imports = resolveMetaData(imports);
						if (imports == null) {
							throw new JCoRuntimeException(101, "JCO_ERROR_PROGRAM",
									"Not able to resolve the metadata description for the function " + name);
						}
						imports.allTypesResolved = true;
					}
					if (changings != null && !changings.allTypesResolved) {
						changings = resolveMetaData(changings);
						if (changings == null) {
							throw new JCoException(101, "JCO_ERROR_PROGRAM",
									"Not able to resolve the metadata description for the function " + name);
						}
						changings.allTypesResolved = true;
						
					}
					if (exports != null && !exports.allTypesResolved) {
						exports = resolveMetaData(exports);
						if (exports == null) {
							throw new JCoException(101, "JCO_ERROR_PROGRAM",
									"Not able to resolve the metadata description for the function " + name);
						}
						exports.allTypesResolved = true;
						
					}
					if (tables != null && !tables.allTypesResolved) {
						tables = resolveMetaData(tables);
						if (tables == null) {
							throw new JCoException(101, "JCO_ERROR_PROGRAM",
									"Not able to resolve the metadata description for the function " + name);
						}
						tables.allTypesResolved = true;
						
					}
				}
				catch (JCoException je) {
					Trace.fireTraceCritical(je.getMessage(), true);
					throw je;
				}
				catch (Throwable t) {
					Trace.fireTraceCritical(t.getMessage(), true);
					if (t instanceof RuntimeException)
						throw (RuntimeException)t;
					if (t instanceof Error)
						throw (Error)t;
					throw new Error(t);
				}
				saveFunctionTemplate(template);	
			}
		}
		return template;
	}

	/**
	 * Save function template.
	 *
	 * @param template the template
	 * @return the abap function template
	 */
	AbapFunctionTemplate saveFunctionTemplate(AbapFunctionTemplate template) {
		AbapFunctionTemplate removed = null;
		if (template == null)
			return null;
		if  (template.getName() == null)
			throw new IllegalArgumentException("Function name in the template is null.");
		synchronized (mutex) {
			HashMap<String, Object> tmpHashMap = new HashMap<String, Object>();
			// Nested records are stored before the template, so the template is cached only after
			// its records. A template or name of null is rejected before the mutex is taken.
			storeNestedMetaData((DefaultListMetaData)template.getImportParameterList(), tmpHashMap);
			storeNestedMetaData((DefaultListMetaData)template.getChangingParameterList(), tmpHashMap);
			storeNestedMetaData((DefaultListMetaData)template.getExportParameterList(), tmpHashMap);
			storeNestedMetaData((DefaultListMetaData)template.getTableParameterList(), tmpHashMap);
			removed = functions.store(template.getName(),template);
		}
		return removed;
	}

	/**
	 * Removes the function template.
	 *
	 * @param name the name
	 * @return the abap function template
	 */
	AbapFunctionTemplate removeFunctionTemplate(String name) {
		AbapFunctionTemplate removed = null;
		if (name == null)
			return null;
		synchronized (mutex) {
			// Only the function entry is removed. Records that its parameter lists refer to stay
			// cached.
			removed = functions.remove(name);
		}
		if (removed == null) 
			return null;
		return removed;
	}

	/**
	 * Load record meta data.
	 *
	 * @param name the name
	 * @return the default record meta data
	 * @throws JCoException the j co exception
	 */
	DefaultRecordMetaData loadRecordMetaData (String name) throws JCoException {
		DefaultRecordMetaData meta = null;
		meta = structures.get(name);
		if (meta != null) {
			if (!meta.allTypesResolved) {
				meta = structures.getMutableValue(name);
				meta = resolveMetaData(meta);
				if (meta == null) {
					throw new JCoRuntimeException(101, "JCO_ERROR_PROGRAM",
							"not able to resolve the metadata description for " + name);
				}
				meta.allTypesResolved = true;
				saveRecordMetaData(meta);
				// The entry is read again after saving, so the caller receives the instance held
				// in the cache.
				meta = structures.get(name);
			}
		}
		return meta;
	}
		
		/**
		 * Save meta data.
		 *
		 * @param meta the meta
		 * @return the default record meta data
		 */
		DefaultRecordMetaData saveRecordMetaData(DefaultRecordMetaData meta) {
			DefaultRecordMetaData removed = null;
			if (meta == null)
				return null;
			if  (meta.recName == null) {
				throw new IllegalArgumentException("Record name is null.");
			}
			HashMap<String, Object> tmpNewMD = new HashMap<String, Object>();
			removed = saveRecordMetaData(meta, tmpNewMD);
			return removed;
		}

		/**
		 * Save meta data.
		 *
		 * @param meta the meta
		 * @param tmpNewMD the tmp new md
		 * @return the default record meta data
		 */
		private DefaultRecordMetaData saveRecordMetaData(DefaultRecordMetaData meta, HashMap<String, Object> tmpNewMD) {
			DefaultRecordMetaData removed = null;
			synchronized (mutex) {
				removed = structures.get(meta.getName());
				// The record is replaced only when nothing is cached or the layout differs, so a
				// structurally equal record leaves the cached instance and its nested records as
				// they are.
				if (removed == null || (compare(removed, meta) == false)) {
					removed = structures.store(meta.getName(),meta);
					storeNestedMetaData((DefaultRecordMetaData)meta, tmpNewMD);
				}
				// This runs whenever an entry was cached, even if compare found it equal and kept
				// it. References to that cached object are then redirected to meta.
				if (removed != null) 
						updateParents(removed, (DefaultRecordMetaData)meta);
			}
			return removed;
		}

		/**
		 * Removes the meta data.
		 *
		 * @param name the name
		 * @return the default record meta data
		 */
		DefaultRecordMetaData removeRecordMetaData(String name) {
			if (name == null)
				return null;
			DefaultRecordMetaData removed = null;
			synchronized (mutex) {
				removed = structures.remove(name);
				// References to the removed record turn back into its name string and are marked
				// unresolved. The next load therefore resolves them again through the repository.
				if (removed != null)
					updateParents(removed, removed.recName);
			}
			return removed;
		}

		/**
		 * Clear.
		 */
		void clear() {
			synchronized (mutex) {
				functions.clear();
				structures.clear();
			}
		}
    
    /**
     * Removes the function and structure storages from the runtime.
	 */
	void destroy() {
		JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		synchronized (mutex) {
			// Unlike clear, which only empties both storages, destroy detaches them from the
			// runtime.
			rt.removeSharedStorage(functions);
			rt.removeSharedStorage(structures);
		}
	}

	/**
	 * Gets the cached function names.
	 *
	 * @return the cached function names
	 */
	Collection <String> getCachedFunctionNames() {
		Collection <String> names = null;
		synchronized (mutex) {
			names = functions.getAllKeys();
		}
		return names;
	}

	/**
	 * Gets the cached record names.
	 *
	 * @return the cached record names
	 */
	Collection <String> getCachedRecordNames() {
		Collection <String> names = null;
		synchronized (mutex) {
			names = structures.getAllKeys();
		}
		return names;
	}

	/**
	 * Contains record.
	 *
	 * @param name the name
	 * @return true, if successful
	 */
	boolean containsRecord(String name) {
		synchronized (mutex) {
			return null != structures.get(name);
		}
	}

	/**
	 * Gets the function meta data count.
	 *
	 * @return the function meta data count
	 */
	int getFunctionMetaDataCount() {
		synchronized (mutex) {
			return functions.getAllKeys().size();
		}
	}

	/**
	 * Gets the record meta data count.
	 *
	 * @return the record meta data count
	 */
	int getRecordMetaDataCount() {
		synchronized (mutex) {
			return structures.getAllKeys().size();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		FastStringBuffer buffer = new FastStringBuffer();
		buffer.append("cached functions ["); //$NON-NLS-1$
		// Each getCachedFunctionNames call takes the lock on its own, so the count and the listed
		// names can differ if the cache changes in between.
		buffer.append(getCachedFunctionNames().size());
		buffer.append("] :"); //$NON-NLS-1$
		Iterator<String> it = getCachedFunctionNames().iterator();
		while (it.hasNext()) {
			buffer.append(it.next());
			if (it.hasNext())
				buffer.append(", "); //$NON-NLS-1$
		}
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append("cached structures ["); //$NON-NLS-1$
		buffer.append(getCachedRecordNames().size());
		buffer.append("] :"); //$NON-NLS-1$
		it = getCachedRecordNames().iterator();
		while (it.hasNext()) {
			buffer.append(it.next());
			if (it.hasNext())
				buffer.append(", "); //$NON-NLS-1$
		}
		return buffer.toString();
	}

}
