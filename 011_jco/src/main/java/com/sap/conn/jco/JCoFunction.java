package com.sap.conn.jco;

import java.io.Serializable;

/**
 * A function module with its own parameter values, created from a {@link JCoFunctionTemplate}.
 * Executing it sends the import, changing and table parameters to the ABAP system and fills the
 * export, changing and table parameters with the result.
 */
public interface JCoFunction extends Serializable, Cloneable
{
   public String getName();

   public JCoParameterList getImportParameterList();

   public JCoParameterList getExportParameterList();

   public JCoParameterList getChangingParameterList();

   public JCoParameterList getTableParameterList();

   /**
    * @return the ABAP exceptions the function may raise
    */
   public AbapException[] getExceptionList();

   /**
    * @return the ABAP exception with the given key, or null
    */
   public AbapException getException(String key);

   public JCoFunctionTemplate getFunctionTemplate();

   public void setAbapClassExceptionMode(AbapClassException.Mode mode);

   public boolean isAbapClassExceptionEnabled();

   /**
    * Executes the function synchronously.
    */
   public void execute(JCoDestination destination) throws JCoException;

   /**
    * Executes the function as transactional call with the given TID.
    */
   public void execute(JCoDestination destination, String tid) throws JCoException;

   /**
    * Executes the function as queued call with the given TID in the given queue.
    */
   public void execute(JCoDestination destination, String tid, String queueName) throws JCoException;

   public String toXML();

   public Object clone();
}
