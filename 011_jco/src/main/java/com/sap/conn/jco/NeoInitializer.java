package com.sap.conn.jco;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * This class initializes the JCoRuntime. It creates the runtime instance and  
 * inject it into com.sap.conn.jco.JCo
 */
public class NeoInitializer
{
   /**
    * One static logger under the "com.sap.conn.jco" name is shared by all instances.
    */
   private static Logger logger = Logger.getLogger("com.sap.conn.jco");
      
   /**
    * Called by method start(BundleContext ctx). Creates an JCoRuntime instance
    * via reflection and injects it into the com.sap.conn.jco.JCo instance
    *  @param clazzLoader ClassLoader to use for creating the runtime class (can be null, if current class loader 
    *        is ok)
    */
   public void initJCoRuntime(final ClassLoader clazzLoader) throws JCoException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Initializing JCoRuntime");
      }
      
      Class<?> runtimeClass = null;
      try
      {
         // An explicit loader lets a caller outside the bundle supply the class. The second
         // argument true makes Class.forName run static initializers immediately.
         if ( clazzLoader != null )
         {
            runtimeClass = Class.forName("com.sap.conn.jco.rt.neo.NeoRuntimeFactory", true, clazzLoader);
         }
         else
         {
            runtimeClass = Class.forName("com.sap.conn.jco.rt.neo.NeoRuntimeFactory");
         }
      }
      catch (final ClassNotFoundException e)
      {
         // The ClassNotFoundException is kept as the cause. NeoActivator tests the cause for
         // exactly this type.
         throw new JCoException(136, "JCo runtime bundle is not available - missing NeoRuntimeFactory.", e);
      }
      
      try
      {
         /*
          * Call of NeoRuntimeFactory.getRuntime().
          * From this class a instance of JCoInterface will be returned. It represents the 
          * JCo runtime in this JRE, on this platform, for the NEO environment.
          */
         final Method getRuntime = runtimeClass.getMethod("getRuntime");
         // invoke(null) works only because getRuntime is static. If the returned object is not a
         // JCoInterface, the cast throws ClassCastException.
         final JCoInterface runtime = (JCoInterface) getRuntime.invoke(null);
         /* 
          * Inject the runtime into the JCo class. From this
          * moment on JCo methods can be called. 
          */
         JCo.setRuntime(runtime);
         
         if (logger.isDebugEnabled())
         {
            logger.debug("Finished initialization of JCoRuntime");
         }
      }
      catch (final InvocationTargetException e)
      {
         final Throwable exc = e.getTargetException();
         // Only a LinkageError, such as a missing native library, gets the diagnostic message. Any
         // other target failure is rethrown as the original InvocationTargetException. In both
         // cases JCo.setRuntime is never reached.
         if ( ! ( exc instanceof LinkageError ) )
         {
            throw e;
         }
         /*
          * if the target exception is a instance of LinkageError
          * the possible the JCO native layer library is missing
          * or wrong
          */
         processLoadError((Error)exc);
      }
   }

   /**
    * Checks environment, the possible reasons and issue
    * a detail message has been thrown during the loading of JCoRuntime instance
    * @param err exception
    */
   private void processLoadError(final Error err)
   {
      final StringBuilder out = new StringBuilder();
      
      // Uses the platform line separator so the multi-line message reads correctly in native logs.
      final String lineEnd = System.getProperty("line.separator");
      
      out.append("Cannot load the JCo native library. (exception ").append(err.toString()).append(")")
         .append(lineEnd);
      
      out.append("If you don't develop a JCo scenario for BTP, you can ignore this issue.").append(lineEnd);
      
      if (!is64BitPlatform())
      {
         out.append("The Java VM running now is a 32bit variant.").append(lineEnd)
            .append("Please use a 64bit JVM instead, if you want to develop JCo scenarios.").append(lineEnd);
      }
      else
      {
         if (isWindowsPlatform())
         {
            out.append("Check if you have installed the Visual Studio runtime libraries in the correct version.")
                  .append(lineEnd);
            out.append("For further details check note 2786882.");
            out.append(lineEnd);
         }
      }
      
      if (logger.isInfoEnabled())
      {
         logger.info(out.toString());
      }
      
      // This method always throws, so initJCoRuntime never returns normally after a load error.
      // The exception carries the same text as the log entry, with the original Error as its
      // cause.
      throw new RuntimeException(out.toString(), err);
   }
      
   private boolean isWindowsPlatform()
   {
      final String osName = System.getProperty("os.name");
      // Locale.ENGLISH keeps the lowercasing locale-independent. Under some default locales, such
      // as Turkish, "WINDOWS" would not lowercase to "windows".
      final String osNameLowerCase = osName.toLowerCase(Locale.ENGLISH);
      return osNameLowerCase.startsWith("windows");
   }

   private boolean is64BitPlatform()
   {
      String s = System.getProperty("sun.arch.data.model");
      if( s == null )
      {
         s = System.getProperty("os.arch");
      }
      // This is a substring test: "64", "amd64" and "x86_64" all give true, while "x86" and "32"
      // give false.
      return s.indexOf("64") > -1;
   }
}
