package com.sap.conn.jco;

/**
 * A repository filled by the application. Metadata not added to it is looked up in the ABAP
 * system of the destination set, if any.
 */
public interface JCoCustomRepository extends JCoRepository
{
   /**
    * How metadata is looked up: in all layouts the system offers, in the non-Unicode layout
    * only, or without the connection pool of the repository destination.
    */
   public enum QueryMode
   {
      ALL_AVAILABLE_LAYOUTS,
      NON_UNICODE_LAYOUT_ONLY,
      DISABLE_REPOSITORY_POOL
   }

   public void addFunctionTemplateToCache(JCoFunctionTemplate functionTemplate);

   public void addRecordMetaDataToCache(JCoRecordMetaData recordMetaData);

   public void addClassMetaDataToCache(JCoClassMetaData classMetaData);

   /**
    * Sets the destination used to look up metadata not in the cache.
    */
   public void setDestination(JCoDestination destination) throws JCoException, JCoRuntimeException;

   public void setQueryMode(QueryMode queryMode);
}
