/*
 * Holds an RFC integer parameter as four big-endian bytes under a fixed type code 8. It starts
 * active, and setActive only sets that flag again.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcParameter;

public class RfcIntParameter implements IRfcParameter {
   String name;
   /**
    * getBytes returns this array itself, not a copy.
    */
   byte[] value = new byte[4];
   boolean isActive = true;

   public RfcIntParameter(String name) {
      this.name = name;
   }

   public byte[] getBytes() {
      return this.value;
   }

   public int getIndex() {
      return 0;
   }

   public String getName() {
      return this.name;
   }

   public int getNumBytes() {
      return 4;
   }

   public int getType() {
      return 8;
   }

   public boolean isActive() {
      return this.isActive;
   }

   public void setActive() {
      this.isActive = true;
   }

   public void setBytes(byte[] rfcBytes) {
      // Copies rfcBytes.length bytes, so more than four throws ArrayIndexOutOfBoundsException and
      // fewer leaves the trailing bytes unchanged.
      System.arraycopy(rfcBytes, 0, this.value, 0, rfcBytes.length);
   }

   // stores the value big-endian
   public void setInt(int intValue) {
      // For 0x01020304 the bytes become 1, 2, 3, 4; for -1 all four are 0xFF.
      this.value[0] = (byte)(255 & intValue >> 24);
      this.value[1] = (byte)(255 & intValue >> 16);
      this.value[2] = (byte)(255 & intValue >> 8);
      this.value[3] = (byte)(255 & intValue);
   }
}
