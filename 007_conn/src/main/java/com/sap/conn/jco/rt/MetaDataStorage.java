package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache for remote metadata.
 */
final class MetaDataStorage
{
    /**
     * Three name-keyed caches. Writes to any of them are serialized on functionsMutex, while reads
     * go to the concurrent maps without locking.
     */
    protected BasicRepository repository = null;
    private final Map<String, AbapFunctionTemplate> functions;
    private final Object functionsMutex = new Object();
    private final Map<String, DefaultRecordMetaData> structures;
    private final Map<String, DefaultClassMetaData> classes;

    MetaDataStorage(BasicRepository repository)
    {
        this.repository = repository;
        functions = new ConcurrentHashMap<String,AbapFunctionTemplate>();
        structures = new ConcurrentHashMap<String,DefaultRecordMetaData>();
        classes = new ConcurrentHashMap<String,DefaultClassMetaData>();
    }

    /**
     * Redirects every cached reference that points to removed (by identity) to meta. meta is
     * either the replacing object or, on removal, the name String, so the field is resolved again
     * later. Function parameter lists and structures are scanned; entries of the classes map are
     * not. The key set views are weakly consistent, so re-saving entries while iterating does not
     * throw.
     */
    private void updateParents(AbstractMetaData removed, Serializable meta)
    {
        Iterator<String> iter = getCachedFunctionNames().iterator();
        AbapFunctionTemplate template;
        while(iter.hasNext())
        {
            String name = iter.next();
            template = functions.get(name);
            if (template == null)
                continue;
            boolean updated = updateParents((AbstractMetaData)template.getImportParameterList(), removed, meta);
            updated = updateParents((AbstractMetaData)template.getExportParameterList(), removed, meta) || updated;
            updated = updateParents((AbstractMetaData)template.getChangingParameterList(), removed, meta) || updated;
            updated = updateParents((AbstractMetaData)template.getTableParameterList(), removed, meta) || updated;
            if (updated)
            {
                // Re-saving also stores the newly referenced nested metadata in the caches.
                saveFunctionTemplateInternal(template); //put template back as protocol to cache
            }
        }
        iter = getCachedRecordNames().iterator();
        DefaultRecordMetaData rMd;
        while(iter.hasNext())
        {
            String name = iter.next();
            rMd = structures.get(name);
            if (updateParents(rMd, removed, meta))
            {
                saveRecordMetaDataInternal(rMd); //put template back as protocol to cache
            }
        }
    }

    /**
     * Lists whose numOdata is zero are skipped. Replacing a reference by a name String marks the
     * parent unresolved, so its next load resolves it again.
     */
    private boolean updateParents(AbstractMetaData parent, AbstractMetaData removed, Serializable meta)
    {
        boolean updated = false;
        if (parent != null && parent.numOdata > 0)
        {
            for (int i = 0; i < parent.numFields; i++)
            {
                if (parent.tabMeta[i] == removed)
                {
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
     * Adds nested record metadata (field types 17 and 99) and class metadata (type 16) to the
     * caches, unless the cached entry is already the same instance. These saves recurse into their
     * own nested fields. Fields still holding a name String are left alone.
     */
    private void storeNestedMetaData(AbstractMetaData meta) {
        if (meta == null)
            return;
        DefaultRecordMetaData md;
        DefaultRecordMetaData savedMD;
        DefaultClassMetaData saved;
        DefaultClassMetaData cl;
        DefaultClassMetaData savedMD_c;
        for (int i = 0; i < meta.getFieldCount(); i++) {
            switch (meta.getType(i)) {
                case 17 :
                case 99 :
                    if (meta.tabMeta[i] instanceof DefaultRecordMetaData) {
                        md = (DefaultRecordMetaData) meta.tabMeta[i];
                        savedMD = structures.get(md.recName);
                        if (md != savedMD)
                            saveRecordMetaDataInternal(md);
                    }
                    break;
                case 16 :
                    if (meta.tabMeta[i] instanceof DefaultClassMetaData) {
                        cl = (DefaultClassMetaData) meta.tabMeta[i];
                        savedMD_c = classes.get(cl.recName);
                        if (cl != savedMD_c)
                            saveClassMetaDataInternal(cl);
                        saved = classes.get(cl.recName);
                        if (cl != saved)
                            saveClassMetaData(cl);
                    }
                    break;
            }
        }
    }

    /**
     * Structural equality that decides whether a save replaces the cached entry. It checks the
     * field count and, per field, type, both length and offset rows, name, decimals and nested
     * reference. Nested references are equal only when identical or equal name Strings, so two
     * distinct resolved objects with the same content differ. The same instance, including both
     * null, is equal.
     */
    private boolean compare(DefaultRecordMetaData md1, DefaultRecordMetaData md2)
    {
        if (md1 != md2)
        {
            if (md1 == null || md2 == null)
                return false;
            if (md1.numFields != md2.numFields)
                return false;
            for (int i = 0; i < md1.numFields; i++)
            {
                if (md1.type[i] != md2.type[i])
                    return false;
                if (md1.length[1][i] != md2.length[1][i])
                    return false;
                if (md1.length[0][i] != md2.length[0][i])
                    return false;
                if (md1.offset[1][i] != md2.offset[1][i])
                    return false;
                if (md1.offset[0][i] != md2.offset[0][i])
                    return false;
                if (!md1.name[i].equals(md2.name[i]))
                    return false;
                if (md1.decimals[i] != md2.decimals[i])
                    return false;
                if (md1.tabMeta[i] != md2.tabMeta[i])
                {
                    if (!(md1.tabMeta[i] instanceof String && md1.tabMeta[i].equals(md2.tabMeta[i])))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Same checks as the record comparison, except offsets.
     */
    private boolean compare(DefaultClassMetaData cmd1, DefaultClassMetaData cmd2)
    {
        if (cmd1 != cmd2)
        {
            if (cmd1 == null || cmd2 == null)
                return false;
            if (cmd1.numFields != cmd2.numFields)
                return false;
            for (int i = 0; i < cmd1.numFields; i++)
            {
                if (cmd1.type[i] != cmd2.type[i])
                    return false;
                if (cmd1.length[1][i] != cmd2.length[1][i])
                    return false;
                if (cmd1.length[0][i] != cmd2.length[0][i])
                    return false;
                if (!cmd1.name[i].equals(cmd2.name[i]))
                    return false;
                if (cmd1.decimals[i] != cmd2.decimals[i])
                    return false;
                if (cmd1.tabMeta[i] != cmd2.tabMeta[i])
                {
                    if (!(cmd1.tabMeta[i] instanceof String && cmd1.tabMeta[i].equals(cmd2.tabMeta[i])))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces nested names in meta.tabMeta with metadata objects, in place, and descends into
     * nested entries not yet fully resolved. Returns null when the repository has no description
     * for a nested name; callers turn that into JCO_ERROR_PROGRAM.
     */
    private <MD extends AbstractMetaData> MD resolveMetaData(MD meta) throws JCoException {
        if (meta == null)
            return null;
        Serializable tabMeta;
        for (int i = 0; i < meta.getFieldCount(); i++) {
            switch (meta.getType(i)) {
                case 17 :
                case 99 :
                    tabMeta = meta.tabMeta[i];
                    if (tabMeta instanceof String) {
                        Serializable md = null;
                        // get sub metadata either from cache or from repository
                        // thus we get consistent results, even if subsequently
                        // new metatdata arrives from the network and some types
                        // are flushed from the cache that are needed in the
                        // following conversion
                        md = loadRecordMetaDataFromCache((String) tabMeta);
                        if (md == null) {
                            // not in cache, maybe sub-metadata is not (yet)
                            // present in metadata loader and table subsequently
                            // table parameter metadata cannot be yet updated as well
                            // anyway we do loading again (but this time with potential calling back
                            // to the server application)
                            md = repository.getRecordMetaData((String) tabMeta);
                            if (md == null)
                                return null;
                            // After the repository call, the entry is read again through this
                            // cache so the field refers to the cached, resolved instance.
                            md = loadRecordMetaData((String) tabMeta);
                        }
                        meta.tabMeta[i] = md;
                        tabMeta = md;
                    }
                    // Dynamic record metadata is resolved by the repository, not here.
                    if (tabMeta instanceof DynamicRecordMetaData)
                        repository.resolveDynamicRecordMetaData((DynamicRecordMetaData) tabMeta);
                    else if (tabMeta instanceof DefaultRecordMetaData) {
                        if (!((DefaultRecordMetaData) meta.tabMeta[i]).allTypesResolved) {
                            if (resolveMetaData((DefaultRecordMetaData) tabMeta) == null)
                                return null;
                        }
                    }
                    break;
                case 16 :
                    tabMeta = meta.tabMeta[i];
                    if (tabMeta instanceof String) {
                        Serializable md = null;
                        // get sub metadata either from cache or from repository
                        // thus we get consistent results, even if subsequently
                        // new metatdata arrives from the network and some types
                        // are flushed from the cache that are needed in the
                        // following conversion
                        md = loadClassMetaDataFromCache((String)tabMeta);
                        if (md == null) {
                            // not in cache, maybe sub-metadata is not (yet)
                            // present in metadata loader and table subsequently
                            // table parameter metadata cannot be yet updated as well
                            // anyway we do loading again (but this time with potential calling back
                            // to the server application)
                            md = repository.getClassMetaData((String)tabMeta);
                            if (md == null)
                                return null;
                            md = loadClassMetaData((String)tabMeta);
                        }
                        meta.tabMeta[i] = md;
                        tabMeta = md;
                    }
                    if (tabMeta instanceof DefaultClassMetaData) {
                        if (!((DefaultClassMetaData) meta.tabMeta[i]).allTypesResolved) {
                            if (resolveMetaData((DefaultClassMetaData) tabMeta) == null)
                                return null;
                        }
                    }
                    break;
            }
        }
        return meta;
    }

    /**
     * Loads a <code>FunctionTemplate</code> from the function cache.
     * @param funcName the function name
     * @return the <code>FunctionTemplate</code> with the passed name or <code>null</code>, if no function template with the passed name is in the cache
     */
    AbapFunctionTemplate loadFunctionTemplateFromCache(String funcName)
    {
        return functions.get(funcName);
    }

    /**
     * Loads a <code>FunctionTemplate</code> from the function cache and resolves its parameter lists.
     * @param funcName the function name
     * @return the <code>FunctionTemplate</code> with the passed name or <code>null</code>, if no function template with the passed name is in the cache
     * @throws JCoException thrown if the meta data of the function cannot be resolved
     */
    AbapFunctionTemplate loadFunctionTemplate(String funcName) throws JCoException
    {
        AbapFunctionTemplate template = loadFunctionTemplateFromCache(funcName);
        if (template != null) {
            AbstractMetaData imports = (AbstractMetaData)template.getImportParameterList();
            AbstractMetaData changings = (AbstractMetaData)template.getChangingParameterList();
            AbstractMetaData exports = (AbstractMetaData)template.getExportParameterList();
            AbstractMetaData tables = (AbstractMetaData)template.getTableParameterList();
            // Fast path: when all four lists are resolved or absent, the cached template is
            // returned as is.
            boolean resolved = (imports == null || imports.allTypesResolved);
            resolved = resolved && (changings == null || changings.allTypesResolved);
            resolved = resolved && (exports == null || exports.allTypesResolved);
            resolved = resolved && (tables == null || tables.allTypesResolved);
            if (!resolved) {
                template = functions.get(funcName);
                imports = (AbstractMetaData)template.getImportParameterList();
                changings = (AbstractMetaData)template.getChangingParameterList();
                exports = (AbstractMetaData)template.getExportParameterList();
                tables = (AbstractMetaData)template.getTableParameterList();
                // Each unresolved list is resolved in place and marked. A failure part way leaves
                // the earlier lists resolved.
                try {
                    if (imports != null && !imports.allTypesResolved) {
                        imports = resolveMetaData(imports);
                        if (imports == null)
                            throw new JCoException(101, "JCO_ERROR_PROGRAM", "Unable to resolve the meta data description for the function " + funcName); //$NON-NLS-1$ //$NON-NLS-2$
                        imports.setAllTypesResolved();
                    }
                    if (changings != null && !changings.allTypesResolved) {
                        changings = resolveMetaData(changings);
                        if (changings == null)
                            throw new JCoException(101, "JCO_ERROR_PROGRAM", "Unable to resolve the meta data description for the function " + funcName); //$NON-NLS-1$ //$NON-NLS-2$
                        changings.setAllTypesResolved();
                    }
                    if (exports != null && !exports.allTypesResolved) {
                        exports = resolveMetaData(exports);
                        if (exports == null)
                            throw new JCoException(101, "JCO_ERROR_PROGRAM", "Unable to resolve the meta data description for the function " + funcName); //$NON-NLS-1$ //$NON-NLS-2$
                        exports.setAllTypesResolved();
                    }
                    if (tables != null && !tables.allTypesResolved) {
                        tables = resolveMetaData(tables);
                        if (tables == null)
                            throw new JCoException(101, "JCO_ERROR_PROGRAM", "Unable to resolve the meta data description for the function " + funcName); //$NON-NLS-1$ //$NON-NLS-2$
                        tables.setAllTypesResolved();
                    }
                } catch (JCoException je) {
                    Trace.fireTraceCritical(je.getMessage(), je);
                    throw je;
                } catch (Throwable t) {
                    String msg = new StringBuilder("loadFunctionTemplate(").append(funcName).append(") caused ").append(t.getMessage()).toString();
                    Trace.fireTraceCritical(msg, t);
                    if (t instanceof RuntimeException)
                        throw new RuntimeException(msg, t);
                    throw new Error(msg, t);
                }
                // Re-saving puts the now resolved nested metadata into the record and class
                // caches.
                saveFunctionTemplate(template);
            }
        }
        return template;
    }

    /**
     * Adds a new <code>FunctionTemplate</code> to the function cache. Adding this <code>FunctionTemplate</code>
     * will replace the function template with the same name already in the cache.
     * @param template the <code>FunctionTemplate</code> to be added to the function cache
     * @return the replaced <code>FunctionTemplate</code> in the cache, if existed, <tt>null</tt> otherwise
     */
    AbapFunctionTemplate saveFunctionTemplate(AbapFunctionTemplate template)
    {
        if (template == null)
            return null;
        if (template.getName() == null)
            throw new IllegalArgumentException("Function name in template is null");
        // functionsMutex also guards record and class saves, so all write paths are serialized
        // against each other.
        synchronized(functionsMutex)
        {
            return saveFunctionTemplateInternal(template);
        }
    }

    private AbapFunctionTemplate saveFunctionTemplateInternal(AbapFunctionTemplate template)
    {
        AbapFunctionTemplate removed = null;
        if (template == null)
        {
            return null;
        }
        if (template.getName() == null)
        {
            throw new IllegalArgumentException("Function name in template is null");
        }
        try
        {
            // Nested metadata is stored before the template becomes visible in functions.
            storeNestedMetaData((DefaultListMetaData)template.getImportParameterList());
            storeNestedMetaData((DefaultListMetaData)template.getChangingParameterList());
            storeNestedMetaData((DefaultListMetaData)template.getExportParameterList());
            storeNestedMetaData((DefaultListMetaData)template.getTableParameterList());
            removed = functions.put(template.getName(), template);
        }
        catch (Throwable t)
        {
            String msg = new StringBuilder("saveFunctionTemplate(").append(template.getName()).append(") caused ").append(t).toString();
            Trace.fireTraceCritical(msg, t);
            if (t instanceof RuntimeException)
                throw new RuntimeException(msg, t);
            throw new Error(msg, t);
        }
        return removed;
    }

    /**
     * Removes a <code>FunctionTemplate</code> from the function cache.
     * @param funcName the function name
     * @return the removed <code>FunctionTemplate</code> from the function cache, or <tt>null</tt>, if this function template was not in the cache
     */
    AbapFunctionTemplate removeFunctionTemplate(String funcName)
    {
        if (funcName == null)
            return null;
        // Only the template is removed; nested record and class entries stay cached.
        return functions.remove(funcName);
    }

    ////////////////////////////////
    // record meta data
    ////////////////////////////////

    /**
     * Loads a <code>RecordMetaData</code> from the meta data cache.
     * <p>
     * This function does <b>not</b> do any resolving of the <code>RecordMetaData</code>!
     * </p>
     * @param recordName the record name
     * @return the <code>RecordMetaData</code> from the meta data cache with the passed name, or <tt>null</tt>, if no meta data description with that name is in the cache
     */
    DefaultRecordMetaData loadRecordMetaDataFromCache(String recordName)
    {
        return structures.get(recordName);
    }

    /**
     * Loads a <code>RecordMetaData</code> from the meta data cache.
     * <p>
     * This function also loads all necessary sub record meta data for this record.
     * The returned <code>RecordMetaData</code> is completely resolved.
     * </p>
     * @param recordName the record name
     * @return the <code>RecordMetaData</code> from the meta data cache with the passed name, or <tt>null</tt>, if no meta data description with that name is in the cache
     * @throws JCoException the meta data could not be loaded (server application or network problems)
     */
    DefaultRecordMetaData loadRecordMetaData(String recordName) throws JCoException
    {
        DefaultRecordMetaData meta = loadRecordMetaDataFromCache(recordName);
        if (meta != null) {
            if (!meta.allTypesResolved) {
                // Resolution works on the cached instance and marks it. The entry is read again
                // after saving in case another save replaced it.
                meta = structures.get(recordName);
                meta = resolveMetaData(meta);
                if (meta == null)
                    throw new JCoException(101, "JCO_ERROR_PROGRAM", "Unable to resolve the meta data description for " + recordName); //$NON-NLS-1$ //$NON-NLS-2$
                meta.setAllTypesResolved();
                saveRecordMetaData(meta);
                meta = structures.get(recordName);
            }
        }
        return meta;
    }

    /**
     * Stores the <code>RecordMetaData</code> <code>meta</code> in the meta data cache.
     * Any old meta data description with the same name as <code>meta</code> will be replaced by <code>meta</code>.
     * @param meta the <code>RecordMetaData</code> <code>meta</code> to be cached
     * @return the replaced <code>RecordMetaData</code> from the meta data cache, if existed, <tt>null</tt> otherwise
     */
    DefaultRecordMetaData saveRecordMetaData(DefaultRecordMetaData meta)
    {
        if (meta == null)
            return null;
        if (meta.recName == null)
            throw new IllegalArgumentException("Record name is null");
        synchronized (functionsMutex)
        {
            return saveRecordMetaDataInternal(meta);
        }
    }

    private DefaultRecordMetaData saveRecordMetaDataInternal(DefaultRecordMetaData meta)
    {
        DefaultRecordMetaData removed = this.structures.get(meta.getName());
        // An existing, structurally equal entry is kept, so the return value is then the retained
        // entry, not a replaced one. Only on a real replacement are nested entries stored and
        // references to the old instance redirected.
        if (removed == null || !compare(removed, meta))
        {
            removed = structures.put(meta.getName(), meta);
            storeNestedMetaData(meta);
            if (removed != null)
            {
                updateParents(removed, meta);
            }
        }
        return removed;
    }

    /**
     * Removes a <code>RecordMetaData</code> with the name <code>recordName</code> from the meta data cache.
     * Cached references to the removed meta data are replaced by its name.
     * @param recordName the record name
     * @return the removed <code>RecordMetaData</code>
     */
    DefaultRecordMetaData removeRecordMetaData(String recordName)
    {
        if (recordName == null)
            return null;
        synchronized (functionsMutex)
        {
            DefaultRecordMetaData removed = (DefaultRecordMetaData)structures.remove(recordName);
            // Parents get the record name instead of the object, which marks them unresolved.
            if (removed != null)
                updateParents(removed, removed.recName);
            return removed;
        }
    }

    ////////////////////////////////
    // class meta data
    ////////////////////////////////

    /**
     * Loads a <code>ClassMetaData</code> from the meta data cache.
     * <p>
     * This function does <b>not</b> do any resolving of the <code>ClassMetaData</code>!
     * </p>
     * @param className the class name
     * @return the <code>ClassMetaData</code> from the meta data cache with the passed name, or <tt>null</tt>, if no class meta data description with that name is in the cache
     */
    DefaultClassMetaData loadClassMetaDataFromCache(String className)
    {
        return classes.get(className);
    }

    /**
     * Loads a <code>ClassMetaData</code> from the meta data cache.
     * <p>
     * This function also loads all necessary sub class meta data for this class.
     * The returned <code>ClassMetaData</code> is completely resolved.
     * </p>
     * @param className the class name
     * @return the <code>ClassMetaData</code> from the meta data cache with the passed name, or <tt>null</tt>, if no meta data description with that name is in the cache
     * @throws JCoException the meta data could not be loaded (server application or network problems)
     */
    DefaultClassMetaData loadClassMetaData(String className) throws JCoException {
        DefaultClassMetaData meta = loadClassMetaDataFromCache(className);
        if (meta != null) {
            if (!meta.allTypesResolved) {
                // Resolution works on the cached instance and marks it. The entry is read again
                // after saving in case another save replaced it.
                meta = classes.get(className);
                meta = resolveMetaData(meta);
                if (meta == null)
                    throw new JCoException(101, "JCO_ERROR_PROGRAM", "Unable to resolve the meta data description for " + className); //$NON-NLS-1$ //$NON-NLS-2$
                meta.setAllTypesResolved();
                saveClassMetaData(meta);
                meta = classes.get(className);
            }
        }
        return meta;
    }

    /**
     * Stores the <code>ClassMetaData</code> <code>meta</code> in the meta data cache.
     * Any old meta data description with the same name as <code>meta</code> will be replaced by <code>meta</code>.
     * @param meta the <code>ClassMetaData</code> <code>meta</code> to be cached
     * @return the replaced <code>ClassMetaData</code> from the meta data cache, if existed, <tt>null</tt> otherwise
     */
    DefaultClassMetaData saveClassMetaData(DefaultClassMetaData meta)
    {
        if (meta == null)
            return null;
        if (meta.recName == null)
            throw new IllegalArgumentException("Class name is null");
        synchronized (functionsMutex)
        {
            return saveClassMetaDataInternal(meta);
        }
    }

    private DefaultClassMetaData saveClassMetaDataInternal(DefaultClassMetaData meta)
    {
        DefaultClassMetaData removed = classes.get(meta.getName());
        // An existing, structurally equal entry is kept and returned. Only on a real replacement
        // are nested entries stored and old references redirected.
        if (removed == null || !compare(removed, meta))
        {
            removed = classes.put(meta.getName(), meta);
            storeNestedMetaData(meta);
            if (removed != null)
            {
                updateParents(removed, meta);
            }
        }
        return removed;
    }

    /**
     * Removes a <code>ClassMetaData</code> with the name <code>className</code> from the meta data cache.
     * Cached references to the removed meta data are replaced by its name.
     * @param className the class name
     * @return the removed <code>ClassMetaData</code>
     */
    DefaultClassMetaData removeClassMetaData(String className)
    {
        if (className == null)
            return null;
        synchronized (functionsMutex)
        {
            DefaultClassMetaData removed = classes.remove(className);
            // Parents get the class name instead of the object, which marks them unresolved.
            if (removed != null)
                updateParents(removed, removed.recName);
            return removed;
        }
    }

    /**
     * Removes all function templates, all structure and class meta data descriptions from the cache.
     */
    void clear()
    {
        synchronized(functionsMutex)
        {
            functions.clear();
            structures.clear();
            classes.clear();
        }
    }

    /**
     * Returns all real function names of <code>FunctionTemplates</code> meta data
     * that is currently held in the cache. The returned values are not sorted.
     * <p>
     * Note: Do not modify the returned set. This collection is <b>not</b> a copy of the acutal set that holds
     * the names of the cached <code>FunctionTemplates</code>. That is, if you modify this collection, the cache
     * itself will be modified by this action!<br>The returned <code>Collection</code> is (in an unspecified fashion)
     * synchronized with the cache itself, so don't modify the cache while you hold the iterator on the returned collection
     * from this method.
     * </p>
     * @return the function names of <code>FunctionTemplate</code> meta data
     */
    Collection<String> getCachedFunctionNames()
    {
        // Live key set view of the concurrent map; iteration over it is weakly consistent.
        return functions.keySet();
    }

    /**
     * Returns all the record names of the cached structure
     * meta data descriptions. The returned values are not sorted.
     * <p>
     * Note: Do not modify the returned set. This collection is <b>not</b> a copy of the acutal set that holds
     * the names of the cached <code>RecordMetaData</code>. That is, if you modify this collection, the cache
     * itself will be modified by this action!<br>The returned <code>Collection</code> is (in an unspecified fashion)
     * synchronized with the cache itself, so don't modify the cache while you hold the iterator on the returned collection
     * from this method.
     * </p>
     * @return the record names of the cached structure meta data descriptions
     */
    Collection<String> getCachedRecordNames()
    {
        return structures.keySet();
    }

    /**
     * Returns all the class names of the cached class
     * meta data descriptions. The returned values are not sorted.
     * <p>
     * Note: Do not modify the returned set. This collection is <b>not</b> a copy of the acutal set that holds
     * the names of the cached <code>ClassMetaData</code>. That is, if you modify this collection, the cache
     * itself will be modified by this action!<br>The returned <code>Collection</code> is (in an unspecified fashion)
     * synchronized with the cache itself, so don't modify the cache while you hold the iterator on the returned collection
     * from this method.
     * </p>
     * @return the class names of the cached class meta data descriptions
     */
    Collection<String> getCachedClassNames()
    {
        return classes.keySet();
    }

    boolean containsRecord(String recordName)
    {
        return structures.containsKey(recordName);
    }

    boolean isEmpty()
    {
        return functions.isEmpty() && structures.isEmpty() && classes.isEmpty();
    }

    boolean containsFunctionTemplate(String functionName)
    {
        return functions.containsKey(functionName);
    }

    boolean containsRecordMetaData(String recordName)
    {
        return containsRecord(recordName);
    }

    boolean containsClassMetaData(String className)
    {
        return classes.containsKey(className);
    }

    int getFunctionMetaDataCount()
    {
        return functions.size();
    }

    int getRecordMetaDataCount()
    {
        return structures.size();
    }

    int getClassMetaDataCount()
    {
        return classes.size();
    }

    @Override
    public String toString()
    {
        // Three CRLF-separated sections, each with a count and comma-separated names, e.g. "cached
        // functions [2]:F1, F2".
        StringBuilder buffer = new StringBuilder(1000);
        buffer.append("cached functions [");
        buffer.append(getCachedFunctionNames().size());
        buffer.append("]:");
        Iterator<String> iter = getCachedFunctionNames().iterator();
        while(iter.hasNext())
        {
            buffer.append(iter.next());
            if (iter.hasNext())
                buffer.append(", ");
        }
        buffer.append(JCoRuntime.CRLF);
        buffer.append("cached structures [");
        buffer.append(getCachedRecordNames().size());
        buffer.append("] :");
        iter = getCachedRecordNames().iterator();
        while(iter.hasNext())
        {
            buffer.append(iter.next());
            if (iter.hasNext())
                buffer.append(", ");
        }
        buffer.append(JCoRuntime.CRLF);
        buffer.append("cached classes [");
        buffer.append(getCachedClassNames().size());
        buffer.append("] :");
        iter = getCachedClassNames().iterator();
        while(iter.hasNext())
        {
            buffer.append(iter.next());
            if (iter.hasNext())
                buffer.append(", ");
        }
        return buffer.toString();
    }
}
