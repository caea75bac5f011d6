package com.sap.conn.jco;

/**
 * The import, changing and table parameters of a function as one record. Executing the request
 * returns the response with the export, changing and table parameters.
 */
public interface JCoRequest extends JCoRecord
{
   public JCoResponse execute(JCoDestination destination) throws JCoException;

   public JCoParameterFieldIterator getParameterFieldIterator();

   public boolean isAbapClassExceptionEnabled();

   public void setAbapClassExceptionMode(AbapClassException.Mode mode);
}
