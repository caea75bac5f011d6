package com.sap.conn.jco;

import java.util.List;
import java.util.Set;

/**
 * A background unit: functions executed together in the receiving system, either
 * transactionally or, if queue names are added, in these queues.
 */
public interface JCoFunctionUnit
{
   public void addFunction(JCoFunction function);

   public void addFunctions(List<JCoFunction> functions);

   public List<JCoFunction> getFunctions();

   public Set<String> getQueueNames();

   /**
    * @return true if the queue name was not yet in the unit
    */
   public boolean addQueueName(String queueName);

   public boolean addQueueNames(Set<String> queueNames);

   public JCoUnitIdentifier getIdentifier();

   /**
    * Sends the unit to the destination. After this no function or queue can be added.
    */
   public void commit(JCoDestination destination) throws JCoException;
}
