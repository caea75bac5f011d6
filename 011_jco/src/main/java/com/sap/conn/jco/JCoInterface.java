package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.List;
import java.util.Map;

/**
 *  This interface is necessary only for implementation of a JCo middleware runtime on an alternative operating system
 *  and is not needed for normal applications.
 */
public abstract class JCoInterface
{
   /**
   * Get version string of this interface implementation, for debugging purpose only
   * @return version string
   */
   protected abstract String getVersion();
   /**
   * Get the interface to the destination manager of this implementation
   * @return destination manager
   */
   protected abstract JCoDestinationManager getDestinationManager();
   /**
   * Internal use only. Called from destination during sequences.
   * @param destination destination
   */
   protected abstract void beginSequence(JCoDestination destination);
   /**
   * Internal use only. Called from destination during sequences.
   * @param destination destination
   * @exception JCoException Exception
   */
   protected abstract void endSequence(JCoDestination destination) throws JCoException;
   /**
   * Internal use only. Called from destination during sequences.
   * @param destination destination
   * @return stateful
   */
   protected abstract boolean isStateful(JCoDestination destination);
   /**
   * Internal use only. Called from repository during creation
   * @param name name
   */
   protected abstract JCoCustomRepository createCustomRepository(String name);

   /**
   * Internal use only. Called from IRepository during creation
   * @param name name
   */
   protected abstract JCoRecordMetaData createRecordMetaData(String name);
   /**
   * Internal use only. Called from IRepository during creation
   * @param name name
   * @param fieldCount number of fields
   */
   protected abstract JCoRecordMetaData createRecordMetaData(String name, int fieldCount);
   /**
   * Internal use only. Called from IRepository during creation
   * @param group structure metadata descriptor
   */
   protected abstract JCoRecordMetaData createRecordMetaData(JCoRecordMetaData group);
 
   /**
   * Internal use only. Called from IRepository during creation
   * @param name name
   */
   protected abstract JCoListMetaData createListMetaData(String name);
   /**
   * Internal use only. Called from IRepository during creation
   * @param name name
   * @param fieldCount number of fields
   */
   protected abstract JCoListMetaData createListMetaData(String name, int fieldCount);
   /**
   * Internal use only. Called from IRepository during creation
   * @param group structure metadata descriptor
   */
   protected abstract JCoListMetaData createListMetaData(JCoListMetaData group);
 
   /**
   * Internal use only. Called from IRepository during creation
   * @param className class name
   * @param extendedInterfacesNames extended interface names
   * @param implementedInterfaceNames implemented interface names
   * @param modifiers modifiers
   */
   protected abstract JCoClassMetaData createClassMetaData(String className, String[] extendedInterfacesNames, String[] implementedInterfaceNames, int modifiers);
   /**
   * Internal use only. Called from IRepository during creation
   * @param group structure metadata descriptor
   */
   protected abstract JCoClassMetaData createClassMetaData(JCoClassMetaData group);
 
   /**
   * Internal use only. Called from IFunctionTemplate during creation
   * @param name name
   * @param importParams importParams
   * @param exportParams exportParams
   * @param changingParams changingParams
   * @param tables tables 
   * @param exceptions exceptions
   * @param remote remote
   */
   protected abstract JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData importParams, JCoListMetaData exportParams, JCoListMetaData changingParams, JCoListMetaData tables, AbapException[] exceptions, boolean remote);
 
   /**
   * Internal use only. Called by destination during creation FunctionUnit.
   * @param tid TID
   * @param attributes attributes
   */
   protected abstract JCoFunctionUnit createFunctionUnit(String tid, JCoBackgroundUnitAttributes attributes);
   /**
    * This overload takes no tid; the one above receives it from the caller. Every concrete runtime
    * must implement all of these abstract factories, because the public creation calls depend on
    * them.
    */
   protected abstract JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes attributes);
   protected abstract JCoRequestUnit createRequestUnit(String tid, JCoBackgroundUnitAttributes attributes);
   protected abstract JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes attributes);
   protected abstract JCoBackgroundUnitAttributes createBackgroundUnitAttributes();
   /**
    * Builds an identifier from a tid and a unit type. The JCoDestination methods
    * confirmFunctionUnit and getFunctionUnitState take objects of this kind.
    */
   protected abstract JCoUnitIdentifier createUnitIdentifier(String tid, JCoUnitIdentifier.Type type);
 
   protected abstract JCoStructure createStructure(JCoRecordMetaData metaData);
   /**
    * Creates a structure bound to one row of a parent table, where row is an index into that
    * table, rather than a free-standing structure built from metadata.
    */
   protected abstract JCoStructure createStructure(JCoTable parent, int row);
   protected abstract JCoTable  createTable (JCoRecordMetaData metaData);
   
   /**
    * Keys of the attributes map are attribute names of the class described by metaData.
    */
   protected abstract JCoAbapObject constructAbapObject(JCoClassMetaData metaData, Map<String, Object> attributes);
   /**
	* Internal use only, call repository will be called by repository
	* @return list of IDs
	*/
	protected abstract List<String> getRepositoryIDs();
	   
   /**
   * Internal use only, call repository will be called by repository
   * @param repositoryID repositoryID
   * @return created repository or null
   */
   protected abstract JCoRepository getRepository(String repositoryID);

   protected abstract List<String> getDestinationIDs();
   protected abstract List<String> getCustomDestinationIDs(String customRepositoryName);
   /**
    * Maps a destination ID to the ID of the destination that loads repository metadata.
    * JCoDestination.getRepositoryDestinationMonitor() relies on that second destination.
    */
   protected abstract String getRepositoryDestinationID(String destinationID);
   protected abstract JCoDestinationMonitor getDestinationMonitor(String destinationID);
   protected abstract JCoDestinationMonitor getRepositoryDestinationMonitor(String repositoryDestinationID);
   protected abstract JCoConnectionMonitor getConnectionMonitor();
   protected abstract JCoThroughput createThroughput();
   /**
    * Middleware properties and general properties are kept under separate get/set pairs. A key
    * written with one setter is not read back by the other getter's pair.
    */
   protected abstract String getMiddlewarePropertyValue(String key);
   protected abstract String getPropertyValue(String key);
   protected abstract void setMiddlewarePropertyValue(String key, String value);
   protected abstract void setPropertyValue(String key, String value);
   /**
    * Listeners added here should be removed with removeTraceListener(), passing the same instance.
    */
   protected abstract void addTraceListener(JCoTraceListener handler);
   protected abstract void removeTraceListener(JCoTraceListener handler);
   /**
    * The level and path set here are what getTraceLevel() and getTracePath() report back.
    */
   protected abstract void setRuntimeTrace(int level, String trcPath);
   protected abstract int getTraceLevel();
   protected abstract String getTracePath();
   /**
    * Filters by metadata names, object types and languages together. Communication failures
    * surface as the checked JCoException.
    */
   protected abstract JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repo, List<String> metadataNames, List<String> objectTypes, List<String> languages) throws JCoException;
   /**
    * Static and protected, so a runtime subclass can install itself into JCo. NeoInitializer
    * installs the runtime through the same JCo.setRuntime call, and NeoActivator.stop() passes
    * null to it to drop the reference.
    */
   protected static void setRuntime(final JCoInterface runtime)
   {
      JCo.setRuntime(runtime);
   }
}
