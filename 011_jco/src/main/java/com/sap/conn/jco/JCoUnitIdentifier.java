package com.sap.conn.jco;

import java.io.Serializable;

/**
 * Identifies a background unit: its ID and whether it is transactional (TYPE_T) or queued
 * (TYPE_Q).
 */
public interface JCoUnitIdentifier extends Serializable
{
   public enum Type
   {
      TYPE_T,
      TYPE_Q
   }

   /**
    * @return the ID as hex string
    */
   public String getID();

   public byte[] getIDAsBytes();

   public Type getType();
}
