package com.sap.conn.jco;

/**
 * An ABAP class-based exception (group JCO_ERROR_CLASS_EXCEPTION): the name of the exception
 * class and the exception instance with its attributes.
 */
public class AbapClassException extends JCoException
{
   static final long serialVersionUID = 3000120080918L;

   /**
    * How class-based exceptions are passed between the partners: not at all (OFF), as single
    * exception (FULL), or together with the chain of previous exceptions (EXCEPTION_CHAIN).
    */
   public enum Mode
   {
      OFF,
      FULL,
      EXCEPTION_CHAIN
   }

   protected String className;
   protected JCoAbapObject exceptionInstance;
   /** Context received from the partner that raised the exception, or null. */
   protected transient Object remoteContext;

   public AbapClassException(String message, String className, JCoAbapObject exceptionInstance,
         Object remoteContext)
   {
      super(JCO_ERROR_CLASS_EXCEPTION, className, message);
      this.className = className;
      this.exceptionInstance = exceptionInstance;
      this.remoteContext = remoteContext;
   }

   public String getClassName()
   {
      return className;
   }

   /**
    * @return the exception instance with its attributes
    */
   public JCoAbapObject toAbapObject()
   {
      return exceptionInstance;
   }

   /**
    * @return the stack of this exception where it is raised, one frame per line
    */
   public String createCallStack()
   {
      StringBuilder sb = new StringBuilder(256);
      for (StackTraceElement element : getStackTrace())
         sb.append(element).append('\n');
      return sb.toString();
   }

   /**
    * @return the name of the exception class and the message, one per line
    */
   public String createExceptionInfo()
   {
      String message = getMessage();
      return className + '\n' + (message == null ? "" : message) + '\n';
   }

   @Override
   public String toString()
   {
      return getClass().getName() + ": " + className + ": " + getMessage();
   }
}
