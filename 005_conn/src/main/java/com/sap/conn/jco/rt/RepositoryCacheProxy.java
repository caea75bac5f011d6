package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;

/**
 * @exclude
 * Proxy class to access the repository cache 
 * of a specific basicRepository. 
 */
public class RepositoryCacheProxy
{

  /**
   * Every method delegates directly to this repository, and the proxy keeps no state of its own. A
   * null repository fails only when a method is first called.
   */
  private BasicRepository basicRepository;

  /**
   * Constructor accepts a basicRepository whose repository
   * cache will be accessed
   * @param basicRepository with the repository cache to access
   * @exclude
   */
  public RepositoryCacheProxy(BasicRepository basicRepository)
  {
    this.basicRepository = basicRepository;
  }

  /**
   * Caches the passed class meta data instance in the repository cache
   * @param md a class meta data instance to cache
   * @exclude
   */
  public void addClassMetaDataToCache(JCoClassMetaData md)
  {
    basicRepository.addClassMetaData(md);
  }

  /**
   * Caches the passed function template instance in the repository cache
   * @param ft a function template instance to cache
   * @exclude
   */
  public void addFunctionTemplateToCache(JCoFunctionTemplate ft)
  {
    basicRepository.addFunctionTemplate(ft);
  }

  /**
   * Caches the passed record meta data instance in the repository cache
   * @param md a record meta data instance to cache
   * @exclude
   */
  public void addRecordMetaDataToCache(JCoRecordMetaData md)
  {
    basicRepository.addRecordMetaData(md);
  }

  /**
   * Retrieves a function template from the repository and returns it.
   * @param funcName a function template name
   * @return the function template instance
   * @exclude
   */
  public JCoFunctionTemplate getFunctionTemplate(String funcName)
      throws JCoException
  {
    // Unlike the cache-only record lookup below, this goes through the repository's own template
    // lookup and may throw JCoException.
    return basicRepository.getFunctionTemplate(funcName);
  }

  /**
   * Retrieves a record meta data instance from the repository cache
   * and returns it.
   * @param name the name of a record meta data instance
   * @return the record meta data instance
   * @exclude
   */
  public JCoRecordMetaData getRecordMetaDataFromCache(String name)
  {
    // Reads only the cache, so no exception is declared here.
    return basicRepository.getRecordMetaDataFromCache(name);
  }

}
