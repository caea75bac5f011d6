/*
 * Pairs a logon group name with its message server, both set once by the constructor and returned
 * unchanged by the getters, with a string form showing only the name.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ms.JCoLogonGroup;
import com.sap.conn.jco.ms.JCoMessageServer;

final class DefaultLogonGroup implements JCoLogonGroup {
  
  private JCoMessageServer messageServer;
  private String name;
  
  DefaultLogonGroup(JCoMessageServer server, String name) {
    messageServer = server;
    this.name = name;
  }
  
  @Override
  public JCoMessageServer getMessageServer() {
    return messageServer;
  }

  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public String toString() {
    // The capacity of 42 is only an initial size; the builder grows for longer names, and a null
    // name prints as null.
    StringBuilder sb = new StringBuilder(42);
    sb.append("JCoLogonGroup [name=\"");
    sb.append(name);
    sb.append("\"]");
    return sb.toString();
  }

}
