package com.sap.conn.jco;

/**
 * Unchecked counterpart of {@link JCoException}: it carries an error group (one of the
 * JCoException.JCO_ERROR_* constants) and a key.
 */
public class JCoRuntimeException extends RuntimeException
{
   static final long serialVersionUID = 3000120080918L;

   protected int group;
   protected String key;

   public JCoRuntimeException(int group, String message)
   {
      this(group, null, message, null);
   }

   public JCoRuntimeException(int group, String message, Throwable cause)
   {
      this(group, null, message, cause);
   }

   public JCoRuntimeException(int group, String key, String message)
   {
      this(group, key, message, null);
   }

   /**
    * A null key is replaced by the name of the group.
    */
   public JCoRuntimeException(int group, String key, String message, Throwable cause)
   {
      super(message, cause);
      this.group = group;
      this.key = key == null ? JCoException.getKey(group) : key;
   }

   public int getGroup()
   {
      return group;
   }

   public String getKey()
   {
      return key;
   }

   /**
    * @return the group and the key before the message, e.g. "(131) JCO_ERROR_ILLEGAL_ARGUMENT: text"
    */
   @Override
   public String toString()
   {
      return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
   }
}
