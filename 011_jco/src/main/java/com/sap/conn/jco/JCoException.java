package com.sap.conn.jco;

/**
 * Checked exception of the connector. Every exception carries an error group (one of the
 * JCO_ERROR_* constants) and a key, the name of the group or a more specific one given by the
 * thrower. Errors reported by an ABAP system may also carry its message class, type, number and
 * parameters.
 */
public class JCoException extends Exception
{
   static final long serialVersionUID = 3000120080918L;

   public static final int JCO_ERROR_CONFIGURATION = 101;
   public static final int JCO_ERROR_PROGRAM = 101;
   public static final int JCO_ERROR_COMMUNICATION = 102;
   public static final int JCO_ERROR_LOGON_FAILURE = 103;
   public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
   public static final int JCO_ERROR_APPLICATION_EXCEPTION = 105;
   public static final int JCO_ERROR_RESOURCE = 106;
   public static final int JCO_ERROR_PROTOCOL = 107;
   public static final int JCO_ERROR_INTERNAL = 108;
   public static final int JCO_ERROR_CANCELLED = 109;
   public static final int JCO_ERROR_BUSY = 110;
   public static final int JCO_ERROR_CLASS_EXCEPTION = 111;
   public static final int JCO_ERROR_REQUEST_CANCELLED = 112;
   public static final int JCO_ERROR_EXTENSION = 120;
   public static final int JCO_ERROR_NULL_HANDLE = 121;
   public static final int JCO_ERROR_FUNCTION_NOT_FOUND = 123;
   public static final int JCO_ERROR_FIELD_NOT_FOUND = 127;
   public static final int JCO_ERROR_NOT_SUPPORTED = 128;
   public static final int JCO_ERROR_SERVER_STARTUP = 129;
   public static final int JCO_ERROR_ILLEGAL_ARGUMENT = 131;
   public static final int JCO_ERROR_CONCURRENT_CALL = 132;
   public static final int JCO_ERROR_INVALID_HANDLE = 133;
   public static final int JCO_ERROR_ILLEGAL_STATE = 136;
   public static final int JCO_ERROR_CBRFC_SERIALIZE = 137;
   public static final int JCO_ERROR_SESSION_REF_NOT_VALID = 153;
   public static final int JCO_ERROR_DESTINATION_DATA_INVALID = 180;
   public static final int JCO_ERROR_SERVER_DATA_INVALID = 181;
   public static final int JCO_ERROR_MESSAGE_SERVER_DATA_INVALID = 182;
   public static final int JCO_ERROR_SERVER_ACCESS_DENIED = 183;

   protected int group;
   protected String key;
   protected String messageClass;
   protected char messageType;
   protected String messageNumber;
   protected String[] messageParameters;
   /** Description of the partner system that raised the error, or null. */
   protected String systemInfo;

   public JCoException(int group, String message)
   {
      this(group, getKey(group), message, null, '\0', null, null, null, null);
   }

   public JCoException(int group, String message, Throwable cause)
   {
      this(group, getKey(group), message, null, '\0', null, null, cause, null);
   }

   public JCoException(int group, String key, String message)
   {
      this(group, key, message, null, '\0', null, null, null, null);
   }

   public JCoException(int group, String key, String message, Throwable cause)
   {
      this(group, key, message, null, '\0', null, null, cause, null);
   }

   public JCoException(int group, String message, String messageClass, char messageType, String messageNumber,
         String[] messageParameters, Throwable cause, String systemInfo)
   {
      this(group, getKey(group), message, messageClass, messageType, messageNumber, messageParameters, cause,
            systemInfo);
   }

   /**
    * A null key is replaced by the name of the group.
    */
   public JCoException(int group, String key, String message, String messageClass, char messageType,
         String messageNumber, String[] messageParameters, Throwable cause, String systemInfo)
   {
      super(message, cause);
      this.group = group;
      this.key = key == null ? getKey(group) : key;
      this.messageClass = messageClass;
      this.messageType = messageType;
      this.messageNumber = messageNumber;
      this.messageParameters = messageParameters;
      this.systemInfo = systemInfo;
   }

   public int getGroup()
   {
      return group;
   }

   public String getKey()
   {
      return key;
   }

   public String getMessageClass()
   {
      return messageClass;
   }

   /**
    * @return the ABAP message type, or '\0' if there is none
    */
   public char getMessageType()
   {
      return messageType;
   }

   public String getMessageNumber()
   {
      return messageNumber;
   }

   public String[] getMessageParameters()
   {
      return messageParameters;
   }

   /**
    * @return the group and the key before the message, e.g. "(106) JCO_ERROR_RESOURCE: text",
    *         followed by the partner system if it is known
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder(120);
      sb.append(getClass().getName()).append(": (").append(group).append(") ").append(key).append(": ")
        .append(getMessage());
      if (systemInfo != null)
         sb.append(" raised by system ").append(systemInfo);
      return sb.toString();
   }

   /**
    * Name of an error group, used as key where the thrower gives none. Group 101 is named
    * JCO_ERROR_CONFIGURATION; groups without a name give "UNKNOWN_" and the number.
    */
   static String getKey(int group)
   {
      switch (group)
      {
         case 101: return "JCO_ERROR_CONFIGURATION";
         case 102: return "JCO_ERROR_COMMUNICATION";
         case 103: return "JCO_ERROR_LOGON_FAILURE";
         case 104: return "JCO_ERROR_SYSTEM_FAILURE";
         case 105: return "JCO_ERROR_APPLICATION_EXCEPTION";
         case 106: return "JCO_ERROR_RESOURCE";
         case 107: return "JCO_ERROR_PROTOCOL";
         case 108: return "JCO_ERROR_INTERNAL";
         case 109: return "JCO_ERROR_CANCELLED";
         case 110: return "JCO_ERROR_BUSY";
         case 111: return "JCO_ERROR_CLASS_EXCEPTION";
         case 112: return "JCO_ERROR_REQUEST_CANCELLED";
         case 120: return "JCO_ERROR_EXTENSION";
         case 121: return "JCO_ERROR_NULL_HANDLE";
         case 123: return "JCO_ERROR_FUNCTION_NOT_FOUND";
         case 127: return "JCO_ERROR_FIELD_NOT_FOUND";
         case 128: return "JCO_ERROR_NOT_SUPPORTED";
         case 129: return "JCO_ERROR_SERVER_STARTUP";
         case 131: return "JCO_ERROR_ILLEGAL_ARGUMENT";
         case 132: return "JCO_ERROR_CONCURRENT_CALL";
         case 133: return "JCO_ERROR_INVALID_HANDLE";
         case 136: return "JCO_ERROR_ILLEGAL_STATE";
         case 137: return "JCO_ERROR_CBRFC_SERIALIZE";
         case 153: return "JCO_ERROR_SESSION_REF_NOT_VALID";
         case 180: return "JCO_ERROR_DESTINATION_DATA_INVALID";
         case 181: return "JCO_ERROR_SERVER_DATA_INVALID";
         case 182: return "JCO_ERROR_MESSAGE_SERVER_DATA_INVALID";
         case 183: return "JCO_ERROR_SERVER_ACCESS_DENIED";
         default: return "UNKNOWN_" + group;
      }
   }
}
