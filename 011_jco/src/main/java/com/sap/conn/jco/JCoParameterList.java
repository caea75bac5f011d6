package com.sap.conn.jco;

/**
 * A parameter list of a function. Inactive parameters are not sent to the ABAP system.
 */
public interface JCoParameterList extends JCoRecord
{
   public JCoListMetaData getListMetaData();

   public boolean isActive(int index);

   public boolean isActive(String name);

   public void setActive(int index, boolean active);

   public void setActive(String name, boolean active);

   public JCoParameterFieldIterator getParameterFieldIterator();
}
