/*
 * Connection manager whose setLg_checkPeriod override ignores the passed period.
 */
package com.sap.conn.jco.rt;

public class NeoConnectionManager extends ConnectionManager 
{
  @Override
  protected void setLg_checkPeriod(long checkPeriod)
  {
    //not supported
  }
}
