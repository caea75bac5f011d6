package com.sap.conn.jco;

/**
 * An exception raised by an ABAP function module (group JCO_ERROR_APPLICATION_EXCEPTION). The key
 * is the name of the ABAP exception. An exception raised with an ABAP message also carries the
 * message class, type, number and parameters.
 */
public class AbapException extends JCoException
{
   static final long serialVersionUID = 3000120080918L;

   public AbapException(String key, String message)
   {
      super(JCO_ERROR_APPLICATION_EXCEPTION, key, message);
   }

   /**
    * The message is the name of the ABAP exception and is also taken as key.
    */
   public AbapException(String message, String messageClass, char messageType, String messageNumber,
         String[] messageParameters)
   {
      super(JCO_ERROR_APPLICATION_EXCEPTION, message, message, messageClass, messageType, messageNumber,
            messageParameters, null, null);
   }

   /**
    * @return the key and, if it differs, the message, e.g. "NOT_FOUND: no such entry"
    */
   @Override
   public String toString()
   {
      String message = getMessage();
      if (message == null || message.equals(key))
         return key;
      return key + ": " + message;
   }
}
