package com.sap.conn.jco;

/**
 * Thrown when a value cannot be converted to or from the type of a field (group
 * JCO_ERROR_ILLEGAL_ARGUMENT).
 */
public class ConversionException extends JCoRuntimeException
{
   static final long serialVersionUID = 3000120080918L;

   public ConversionException(String message)
   {
      super(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, message);
   }

   public ConversionException(String message, Throwable cause)
   {
      super(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, message, cause);
   }
}
