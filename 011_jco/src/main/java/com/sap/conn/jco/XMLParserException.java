package com.sap.conn.jco;

/**
 * Thrown by the parsers of XML data received from a partner when the data is malformed.
 */
public class XMLParserException extends RuntimeException
{
   static final long serialVersionUID = 3000120080918L;

   public XMLParserException(String message)
   {
      super(message);
   }

   public XMLParserException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
