package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Provides and caches the metadata of function modules, structures, tables and ABAP classes.
 * Metadata not in the cache is looked up in the ABAP system of the repository's destination.
 */
public interface JCoRepository
{
   public String getName();

   public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;

   public JCoListMetaData getFunctionInterface(String functionName) throws JCoException;

   /**
    * @return a new function instance, or null if the function module is unknown
    */
   public JCoFunction getFunction(String functionName) throws JCoException;

   public JCoRequest getRequest(String functionName) throws JCoException;

   public JCoRecordMetaData getRecordMetaData(String recordName) throws JCoException;

   public JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException;

   public JCoClassMetaData getClassMetaData(String className) throws JCoException;

   public void removeFunctionTemplateFromCache(String functionName);

   public void removeRecordMetaDataFromCache(String recordName);

   public void removeClassMetaDataFromCache(String className);

   /**
    * Removes the metadata changed in the ABAP system since it was cached.
    * @return the number of removed entries
    */
   public int removeOutdatedMetaDataFromCache() throws JCoException;

   /**
    * Removes all entries from the cache.
    */
   public void clear();

   public String[] getCachedFunctionTemplateNames();

   public String[] getCachedRecordMetaDataNames();

   public String[] getCachedClassMetaDataNames();

   /**
    * @return true if the cache holds no metadata
    */
   public boolean isEmpty();

   public boolean isUnicode();

   public JCoRepositoryMonitor getMonitor();

   /**
    * Replaces the cache content by the metadata read from the reader.
    */
   public void load(Reader reader) throws IOException;

   /**
    * Writes the cached metadata to the writer, in the form load reads.
    */
   public void save(Writer writer) throws IOException;
}
