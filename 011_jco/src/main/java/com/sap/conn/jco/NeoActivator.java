package com.sap.conn.jco;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * This class initializes the JCoRuntime. It's used by the OSGi framework as activator
 */
public class NeoActivator extends NeoInitializer implements BundleActivator
{           
   /**
    * OSGi calls this when the bundle starts. A null class loader makes initJCoRuntime use
    * Class.forName with the caller's loader.
    */
   public void start(final BundleContext ctx) throws Exception
   {
      try
      {
         initJCoRuntime(null);
      }
      catch(JCoException je)
      {
         final Throwable cause = je.getCause();
         // Only a missing runtime class becomes a BundleException. Every other JCoException is
         // rethrown unchanged.
         if ( cause != null && cause instanceof ClassNotFoundException )
         {
            throw new BundleException(je.getMessage(), 4);
         }
         else
         {
            throw je;
         }
      }
   }
   
   public void stop(final BundleContext context) throws Exception
   {
      // remove reference to the JCoInterface instance
      JCo.setRuntime(null);
   }
}
