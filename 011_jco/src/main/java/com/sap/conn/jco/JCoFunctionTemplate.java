package com.sap.conn.jco;

import java.io.Serializable;

/**
 * The interface of a function module: the metadata of its parameter lists and its exceptions.
 * Functions and requests are created from it.
 */
public interface JCoFunctionTemplate extends Serializable
{
   public String getName();

   public JCoListMetaData getImportParameterList();

   public JCoListMetaData getExportParameterList();

   public JCoListMetaData getChangingParameterList();

   public JCoListMetaData getTableParameterList();

   public AbapException[] getExceptionList();

   public AbapException getException(String key);

   /**
    * @return all parameters in one list
    */
   public JCoListMetaData getFunctionInterface();

   public JCoFunction getFunction();

   public JCoRequest getRequest();

   public boolean supportsASXML();
}
