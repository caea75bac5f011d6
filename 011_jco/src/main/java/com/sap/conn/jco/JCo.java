package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Static entry point of the connector: version, properties, trace settings and the factories
 * for metadata, structures, repositories and throughput objects. All calls are handed on to the
 * runtime. A runtime installed with setRuntime is used; otherwise the default runtime is taken
 * from com.sap.conn.jco.rt.JCoRuntimeFactory on first use.
 */
public final class JCo
{
   private static volatile JCoInterface runtime = null;

   private JCo()
   {
   }

   /**
    * Installs the runtime; null drops the reference, and the next call takes the default runtime.
    */
   static void setRuntime(JCoInterface runtimeInterface)
   {
      runtime = runtimeInterface;
   }

   /**
    * @return the installed runtime, or the default runtime, which is installed with this call
    * @throws JCoRuntimeException JCO_ERROR_ILLEGAL_STATE if the default runtime is not available
    */
   static JCoInterface getRuntime()
   {
      JCoInterface current = runtime;
      if (current != null)
         return current;

      synchronized (JCo.class)
      {
         if (runtime == null)
         {
            Throwable cause;
            try
            {
               Class<?> factory = Class.forName("com.sap.conn.jco.rt.JCoRuntimeFactory");
               runtime = (JCoInterface) factory.getMethod("getRuntime").invoke(null);
               cause = null;
            }
            catch (InvocationTargetException ex)
            {
               cause = ex.getTargetException();
            }
            catch (ReflectiveOperationException | ClassCastException ex)
            {
               cause = ex;
            }
            if (runtime == null)
               throw new JCoRuntimeException(JCoException.JCO_ERROR_ILLEGAL_STATE,
                     "JCo runtime is not available" + (cause == null ? "" : ": " + cause), cause);
         }
         return runtime;
      }
   }

   public static String getVersion()
   {
      return getRuntime().getVersion();
   }

   public static String getProperty(String key)
   {
      return getRuntime().getPropertyValue(key);
   }

   public static void setProperty(String key, String value)
   {
      getRuntime().setPropertyValue(key, value);
   }

   public static void setMiddlewareProperty(String key, String value)
   {
      getRuntime().setMiddlewarePropertyValue(key, value);
   }

   /**
    * Sets the trace level (0 = off) and the directory of the trace files.
    */
   public static void setTrace(int level, String path)
   {
      getRuntime().setRuntimeTrace(level, path);
   }

   public static int getTraceLevel()
   {
      return getRuntime().getTraceLevel();
   }

   public static String getTracePath()
   {
      return getRuntime().getTracePath();
   }

   public static JCoRecordMetaData createRecordMetaData(String name)
   {
      return getRuntime().createRecordMetaData(name);
   }

   public static JCoRecordMetaData createRecordMetaData(String name, int fieldCount)
   {
      return getRuntime().createRecordMetaData(name, fieldCount);
   }

   public static JCoListMetaData createListMetaData(String name)
   {
      return getRuntime().createListMetaData(name);
   }

   /**
    * Creates the metadata of a class without parent classes and interfaces.
    */
   public static JCoClassMetaData createClassMetaData(String className)
   {
      return getRuntime().createClassMetaData(className, null, null, 0);
   }

   public static JCoStructure createStructure(JCoRecordMetaData metaData)
   {
      return getRuntime().createStructure(metaData);
   }

   public static JCoTable createTable(JCoRecordMetaData metaData)
   {
      return getRuntime().createTable(metaData);
   }

   /**
    * Creates a function template; every parameter list that is not null must be locked.
    */
   public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData importParameters,
         JCoListMetaData exportParameters, JCoListMetaData changingParameters, JCoListMetaData tableParameters,
         AbapException[] exceptions)
   {
      return getRuntime().createFunctionTemplate(name, importParameters, exportParameters, changingParameters,
            tableParameters, exceptions, false);
   }

   public static JCoCustomRepository createCustomRepository(String name)
   {
      return getRuntime().createCustomRepository(name);
   }

   /**
    * Creates a bgRFC unit with a new unit ID.
    */
   public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes attributes)
   {
      return getRuntime().createFunctionUnit(attributes);
   }

   public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes()
   {
      return getRuntime().createBackgroundUnitAttributes();
   }

   /**
    * Creates a throughput object to be set on a destination or server.
    */
   public static JCoThroughput createThroughput()
   {
      return getRuntime().createThroughput();
   }

   /**
    * Queries the metadata of the given functions, types and classes into the repository.
    */
   public static JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> functionNames,
         List<String> typeNames, List<String> classNames) throws JCoException
   {
      return getRuntime().queryMetaDataSet(repository, functionNames, typeNames, classNames);
   }

   public static JCoConnectionMonitor getConnectionMonitor()
   {
      return getRuntime().getConnectionMonitor();
   }
}
