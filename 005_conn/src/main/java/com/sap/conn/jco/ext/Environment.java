package com.sap.conn.jco.ext;

import java.lang.reflect.Method;

/**
 * The <code>Environment</code> defines common functionality in all environments
 * where JCo can be used. See class {@link DestinationDataProvider}, {@link ServerDataProvider},
 * {@link SessionReferenceProvider}, {@link ClientPassportManager}, 
 * {@link ServerPassportManager}, and {@link PasswordChangeHandler} to learn what can be done with the
 * static methods in this class to register/de-register the different extension interfaces.
 * Using {@link Environment#isDestinationDataProviderRegistered()} and other such methods one can ask if such a
 * specific extension has already been registered for JCo.
 *
 */
public abstract class Environment
{
	
	///////////// global configuration properties ////////////////
	
	private static boolean sapJ2EE = false;
	/**
	 * These flags are set once in the static initializer and only read afterwards.
	 */
	private static boolean jstartup = false;
	private static boolean eclipse = false;
	private static boolean standalone = false;
	private static boolean neo = false;
	private static boolean cf = false;

	
	private static Environment self = null;
	/**
	 * Loaded by name in getInstance. The class must have an accessible no-argument constructor for
	 * newInstance.
	 */
	private static String IMPLEMENTATION = "com.sap.conn.jco.rt.RuntimeEnvironment";
	
	static
	{
		
		// The framework class is looked up by name so this class still loads without it. Any
		// Throwable, including a missing class, means not SAP J2EE.
		try
		{
			Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
			// Set before getParam is called. It can therefore stay true even if the getParam
			// lookup fails and sapJ2EE falls back to false.
			jstartup = System.getProperty("jstartup.mode") != null;
			Method getParamM = jStartupFrameworkClass.getMethod("getParam", String.class);
			String sapSystemName = (String)getParamM.invoke(null, "SAPSYSTEMNAME");
			// A null or empty system name counts as not SAP J2EE.
			sapJ2EE = sapSystemName != null && sapSystemName.length() > 0;
		}
		catch(Throwable t)
		{
			sapJ2EE = false; 
		}
		
		
		// standalone is always the opposite of sapJ2EE. The Eclipse and Neo probes run only when
		// standalone, so both stay false inside SAP J2EE.
		standalone = !sapJ2EE;
		eclipse = false;
		if(standalone)
		{
			// find out if JCo runs in Eclipse plugin environment
			ClassLoader cl = Environment.class.getClassLoader();
			// Walks from this class's loader up through its parents. It stops at the bootstrap
			// loader (null) or at the first OSGi loader found.
			while(cl != null && !eclipse)
			{
				try
				{
					if(cl.getClass().getName().startsWith("org.eclipse.osgi")) 
						eclipse = true;
				}
				catch(Throwable t)
				{
					;
				}
				finally
				{
					// Runs in finally so a failure while inspecting one loader still moves on to
					// its parent and the loop ends.
					cl = cl.getParent();
				}
			}
			
			// Checked only in standalone mode.
			neo = isNeo();
			// A Cloud Foundry container announces its application in this environment variable.
			cf = System.getenv("VCAP_APPLICATION") != null;
		}
	}

	/**
	 * Only subclasses can be instantiated
	 */
	protected Environment()
	{
		
	}
	
	
	/////////////// methods for DestinationDataProvider ///////////////
	
	
	/**
	 * Sets a {@link DestinationDataProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterDestinationDataProvider(DestinationDataProvider)}.
	 *  
	 * @param provider the destination data provider instance
	 * @throws IllegalStateException if an incompatible provider has already 
	 *         been registered with the environment
	 */
	protected abstract void setDestinationDataProvider(DestinationDataProvider provider);
	
	/**
	 * Removes a {@link DestinationDataProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed. 
	 * 
	 * @param provider the destination data provider instance
	 */
	protected abstract void removeDestinationDataProvider(DestinationDataProvider provider);
	
	/**
	 * Returns true if a {@link DestinationDataProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	protected abstract boolean hasDestinationDataProviderBeenRegistered();
	
	
	
	/////////////// methods for ServerDataProvider ///////////////
	
	/**
	 * Sets a {@link ServerDataProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterServerDataProvider(ServerDataProvider)}.
	 * 
	 * @param provider the server data provider instance
	 * @throws IllegalStateException if an incompatible provider has already 
	 *         been registered with the environment
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	protected abstract void setServerDataProvider(ServerDataProvider provider);
	
	/**
	 * Removes a {@link ServerDataProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param provider the server data provider instance
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	protected abstract void removeServerDataProvider(ServerDataProvider provider);
	
	/**
	 * Returns true if a {@link ServerDataProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	protected abstract boolean hasServerDataProviderBeenRegistered();
	
	
	/////////////// methods for MessageServerDataProvider ///////////////

	/**
	 * Sets a {@link MessageServerDataProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterMessageServerDataProvider(MessageServerDataProvider)}.
	 *
	 * @param provider the message server data provider instance
	 * @throws IllegalStateException if an incompatible provider has already
	 *         been registered with the environment
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	protected abstract void setMessageServerDataProvider(MessageServerDataProvider provider);

	/**
	 * Removes a {@link MessageServerDataProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed.
	 *
	 * @param provider the message server data provider instance
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	protected abstract void removeMessageServerDataProvider(MessageServerDataProvider provider);

	/**
	 * Returns true if a {@link MessageServerDataProvider} instance
	 * has been registered and set in this environment.
	 *
	 * @return true or false
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	protected abstract boolean hasMessageServerDataProviderBeenRegistered();


	
	/////////////// methods for SessionReferenceProvider ///////////////
	
	/**
	 * Sets a {@link SessionReferenceProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterSessionReferenceProvider(SessionReferenceProvider)}.
	 * 
	 * @param provider the session reference provider instance
	 * @throws IllegalStateException if an incompatible provider has already 
	 *         been registered with the environment
	 */
	protected abstract void setSessionReferenceProvider(SessionReferenceProvider provider);
	
	/**
	 * Removes a {@link SessionReferenceProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param provider the session reference provider instance
	 */
	protected abstract void removeSessionReferenceProvider(SessionReferenceProvider provider);
	
	/**
	 * Returns true if a {@link SessionReferenceProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	protected abstract boolean hasSessionReferenceProviderBeenRegistered();
	
	
	/////////////// methods for TenantProvider ///////////////
	
	/**
	 * Sets a {@link TenantProvider} instance in the environment. If there is
	 * a different tenant provider instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param provider the tenant provider instance
	 * @throws UnsupportedOperationException if an incompatible provider has already 
	 *         been registered with the environment
	 */
	protected abstract void setTenantProvider(TenantProvider provider);
	
	/**
	 * Removes a {@link TenantProvider} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param provider the tenant provider instance
	 */
	protected abstract void removeTenantProvider(TenantProvider provider);
	
	/**
	 * Returns true if a {@link TenantProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	protected abstract boolean hasTenantProviderBeenRegistered();
	
	
	/////////////// methods for ClientPassportManagers ///////////////
	
	
	/**
	 * Sets a {@link ClientPassportManager} instance in the environment. If there is
	 * a different client passport manager instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param passportManager the client passport manager instance
	 * @throws UnsupportedOperationException if an incompatible passport manager has already 
	 *         been registered with the environment
	 */
	protected abstract void setClientPassportManager(ClientPassportManager passportManager);
	
	/**
	 * Removes a {@link ClientPassportManager} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param passportManager the client passport manager instance
	 */
	protected abstract void removeClientPassportManager(ClientPassportManager passportManager);
	
	/**
	 * Returns true if a {@link ClientPassportManager} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	protected abstract boolean hasClientPassportManagerBeenRegistered();
	
	
	/////////////// methods for ServerPassportManagers ///////////////
	
	/**
	 * Sets a {@link ServerPassportManager} instance in the environment. If there is
	 * a different server passport manager instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param passportManager the server passport manager instance
	 * @throws UnsupportedOperationException if an incompatible passport manager has already 
	 *         been registered with the environment
	 */
	protected abstract void setServerPassportManager(ServerPassportManager passportManager);
	
	/**
	 * Removes a {@link ServerPassportManager} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param passportManager the server passport manager instance
	 */
	protected abstract void removeServerPassportManager(ServerPassportManager passportManager);
	
	/**
	 * Returns true if a {@link ServerPassportManager} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	protected abstract boolean hasServerPassportManagerBeenRegistered();
	
	
	/////////////// methods for PasswordChangeHandlers ///////////////
	
	
	/**
	 * Sets a {@link PasswordChangeHandler} instance in the environment. If there is
	 * a different password change handler instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param passwordChangeHandler the password change handler instance
	 * @throws UnsupportedOperationException if an incompatible password change handler has already 
	 *         been registered with the environment
	 */
	protected abstract void setPasswordChangeHandler(PasswordChangeHandler passwordChangeHandler);

	/**
	 * Removes a {@link PasswordChangeHandler} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param passwordChangeHandler the password change handler instance
	 */
	protected abstract void removePasswordChangeHandler(PasswordChangeHandler passwordChangeHandler);

	/**
	 * Returns true if a {@link PasswordChangeHandler} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	protected abstract boolean hasPasswordChangeHandlerBeenRegistered();

	
	/////////////// implementation of static methods ////////////////
	
	private static synchronized Environment getInstance()
	{
		// Created on the first call of any static register, unregister or query method. If loading
		// fails, the failure is wrapped in a RuntimeException. self stays null, so the next call
		// tries again.
		if(self == null)
		{
			if(inJTS())
			{
				try
				{
					Class<?> serviceManagerClass = Class.forName("com.sap.vmc.service.core.ServiceManager");
					Method loadLibraryMethod = serviceManagerClass.getMethod("loadLibrary", String.class);
					loadLibraryMethod.invoke(null, "JCo");
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
			else
			{
				try
				{
					// A missing class, an abstract class or an inaccessible constructor all end up
					// as a RuntimeException here.
					self = (Environment)Class.forName(IMPLEMENTATION).newInstance();
				}
				catch(Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}
		}
		
		return self;
	}
	
	/**
	 * True only when the Neo runtime factory can be loaded and the J2EE runtime class cannot.
	 * Every probe failure, including a missing class, is swallowed, so a failed probe just counts
	 * as absent.
	 */
	private static boolean isNeo()
	{
		boolean ret = false;
		try
		{
			Class.forName("com.sap.conn.jco.rt.neo.NeoRuntimeFactory");
			// default is NEO
			ret = true;
			
			// check if this  is J2EE NW
			try
			{
				Class.forName("com.sap.conn.jco.rt.JCoJ2EERuntime");
				ret = false;
			}
			catch(Throwable t)
			{
				
			}
		}
		catch(Throwable t)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * true if this JVM has been started as SAP VM
	 * @return true or false
	 */
	public static final boolean inSAPVM()
	{
		return false;
	}
		
	/**
	 * true if this JVM has been started from JTS
	 * @return true or false
	 */
	public static final boolean inJTS()
	{
		return false;
	}
			
	/**
	 * true if this JVM has been started on DW
	 * @return true or false
	 */
	public static final boolean inDW()
	{
		return false;
	}
			
	/**
	 * true if this JVM has been started on DWJ
	 * @return true or false
	 */
	public static final boolean inDWJ()
	{
		return false;
	}
	
	/**
	 * true if this JVM has been started as SAP J2EE in jstartup mode
	 * @return true or false
	 */
	public static final boolean inJStartup()
	{
		return jstartup;
	}
	
	/**
	 * true if this JVM has been started as SAP J2EE
	 * @return true or false
	 */
	public static final boolean inSAPJ2EE()
	{
		return sapJ2EE;
	}
	
	/**
	 * true if the JVM is only a Standalone JVM
	 * @return true or false
	 */
	public static final boolean inStandalone()
	{
		return standalone;
	}
	
	/**
	 * true if this JVM has been started inside the Eclipse Plugin environment
	 * @return true or false
	 */
	public static final boolean inEclipsePlugin()
	{
		return eclipse;
	}

	/**
	 * true if this JVM has been started on SAP Cloud Neo
	 * @return true or false
	 */
	public static final boolean inNeo()
	{
		return neo;
	}

	/**
	 * true if this JVM has been started on Cloud Foundry
	 * @return true or false
	 */
	public static final boolean inCF()
	{
		return cf;
	}

	/**
	 * Sets a {@link DestinationDataProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterDestinationDataProvider(DestinationDataProvider)}.
	 *  
	 * @param provider the destination data provider instance
	 * @throws IllegalStateException if an incompatible provider has already 
	 *         been registered with the environment
	 */
	public static void registerDestinationDataProvider(DestinationDataProvider provider)
	{
		// Like every static method below, this goes through getInstance, so it can throw the
		// RuntimeException from loading the implementation before the provider is even looked at.
		getInstance().setDestinationDataProvider(provider);
	}
	
	/**
	 * Removes a {@link DestinationDataProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed. 
	 * 
	 * @param provider the destination data provider instance
	 */
	public static void unregisterDestinationDataProvider(DestinationDataProvider provider)
	{
		getInstance().removeDestinationDataProvider(provider);
	}
	
	/**
	 * Sets a {@link ServerDataProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterServerDataProvider(ServerDataProvider)}.
	 * 
	 * @param provider the server data provider instance
	 * @throws IllegalStateException if an incompatible provider has already 
	 *         been registered with the environment
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	public static void registerServerDataProvider(ServerDataProvider provider)
	{
		getInstance().setServerDataProvider(provider);
	}
	
	/**
	 * Removes a {@link ServerDataProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param provider the server data provider instance
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	public static void unregisterServerDataProvider(ServerDataProvider provider)
	{
		getInstance().removeServerDataProvider(provider);
	}

	/**
	 * Sets a {@link MessageServerDataProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterMessageServerDataProvider(MessageServerDataProvider)}.
	 *
	 * @param provider the message server data provider instance
	 * @throws IllegalStateException if an incompatible provider has already
	 *         been registered with the environment
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	public static void registerMessageServerDataProvider(MessageServerDataProvider provider)
	{
		getInstance().setMessageServerDataProvider(provider);
	}

	/**
	 * Removes a {@link MessageServerDataProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed.
	 *
	 * @param provider the message server data provider instance
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	public static void unregisterMessageServerDataProvider(MessageServerDataProvider provider)
	{
		getInstance().removeMessageServerDataProvider(provider);
	}

	/**
	 * Sets a {@link SessionReferenceProvider} instance in the environment. If one tries to
	 * register a different instance again an {@link IllegalStateException} will be thrown.
	 * Unregister common first the existing instance and try registration then. See also
	 * {@link #unregisterSessionReferenceProvider(SessionReferenceProvider)}.
	 * 
	 * @param provider the session reference provider instance
	 * @throws IllegalStateException if an incompatible provider has already 
	 *         been registered with the environment
	 */
	public static void registerSessionReferenceProvider(SessionReferenceProvider provider)
	{
		getInstance().setSessionReferenceProvider(provider);
	}
	
	/**
	 * Removes a {@link SessionReferenceProvider} instance in the environment.
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param provider the session reference provider instance
	 */
	public static void unregisterSessionReferenceProvider(SessionReferenceProvider provider)
	{
		getInstance().removeSessionReferenceProvider(provider);
	}

	/**
	 * Sets a {@link TenantProvider} instance in the environment. If there is
	 * a different tenant provider instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param provider the tenant provider instance
	 * @throws UnsupportedOperationException if an incompatible provider has already 
	 *         been registered with the environment
	 */
	public static void registerTenantProvider(TenantProvider provider)
	{
		getInstance().setTenantProvider(provider);
	}
	
	/**
	 * Removes a {@link TenantProvider} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param provider the tenant provider instance
	 */
	public static void unregisterTenantProvider(TenantProvider provider)
	{
		getInstance().removeTenantProvider(provider);
	}

	/**
	 * Sets a {@link ClientPassportManager} instance in the environment. If there is
	 * a different client passport manager instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param passportManager the client passport manager instance
	 * @throws UnsupportedOperationException if an incompatible passport manager has already 
	 *         been registered with the environment
	 */
	public static void registerClientPassportManager(ClientPassportManager passportManager)
	{
		getInstance().setClientPassportManager(passportManager);
	}
	
	/**
	 * Removes a {@link ClientPassportManager} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param passportManager the client passport manager instance
	 */
	public static void unregisterClientPassportManager(ClientPassportManager passportManager)
	{
		getInstance().removeClientPassportManager(passportManager);
	}
	
	/**
	 * Sets a {@link ServerPassportManager} instance in the environment. If there is
	 * a different server passport manager instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param passportManager the server passport manager instance
	 * @throws UnsupportedOperationException if an incompatible passport manager has already 
	 *         been registered with the environment
	 */
	public static void registerServerPassportManager(ServerPassportManager passportManager)
	{
		getInstance().setServerPassportManager(passportManager);
	}
	
	/**
	 * Removes a {@link ServerPassportManager} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param passportManager the server passport manager instance
	 */
	public static void unregisterServePassportManager(ServerPassportManager passportManager)
	{
		getInstance().removeServerPassportManager(passportManager);
	}
	
	/**
	 * Sets a {@link PasswordChangeHandler} instance in the environment. If there is
	 * a different password change handler instance registered already the 
	 * method will throw an {@link UnsupportedOperationException}. Unregister
	 * common first the existing instance and try a registration again.
	 * 
	 * @param passwordChangeHandler the password change handler instance
	 * @throws UnsupportedOperationException if an incompatible password change handler has already 
	 *         been registered with the environment
	 */
	public static void registerPasswordChangeHandler(PasswordChangeHandler passwordChangeHandler)
	{
		getInstance().setPasswordChangeHandler(passwordChangeHandler);
	}

	/**
	 * Removes a {@link PasswordChangeHandler} instance in the environment..
	 * If a wrong instance is passed to this method no instance will be removed.
	 * 
	 * @param passwordChangeHandler the password change handler instance
	 */
	public static void unregisterPasswordChangeHandler(PasswordChangeHandler passwordChangeHandler)
	{
		getInstance().removePasswordChangeHandler(passwordChangeHandler);
	}

	/**
	 * Returns true if a {@link DestinationDataProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	public static boolean isDestinationDataProviderRegistered() {
		return getInstance().hasDestinationDataProviderBeenRegistered();
	}

	/**
	 * Returns true if a {@link ServerDataProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	public static boolean isServerDataProviderRegistered() {
		return getInstance().hasServerDataProviderBeenRegistered();
	}

	/**
	 * Returns true if a {@link MessageServerDataProvider} instance
	 * has been registered and set in this environment.
	 *
	 * @return true or false
	 * @throws UnsupportedOperationException if the JCoServer functionality is
	 *         not supported
	 */
	public static boolean isMessageServerDataProviderRegistered() {
		return getInstance().hasMessageServerDataProviderBeenRegistered();
	}

	/**
	 * Returns true if a {@link SessionReferenceProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	public static boolean isSessionReferenceProviderRegistered() {
		return getInstance().hasSessionReferenceProviderBeenRegistered();
	}

	/**
	 * Returns true if a {@link TenantProvider} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	public static boolean isTenantProviderRegistered() {
		return getInstance().hasTenantProviderBeenRegistered();
	}

	/**
	 * Returns true if a {@link ClientPassportManager} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	public static boolean isClientPassportManagerRegistered() {
		return getInstance().hasClientPassportManagerBeenRegistered();
	}

	/**
	 * Returns true if a {@link ServerPassportManager} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	public static boolean isServerPassportManagerRegistered() {
		return getInstance().hasServerPassportManagerBeenRegistered();
	}

	/**
	 * Returns true if a {@link PasswordChangeHandler} instance
	 * has been registered and set in this environment.
	 * 
	 * @return true or false
	 */
	public static boolean isPasswordChangeHandlerRegistered() {
		return getInstance().hasPasswordChangeHandlerBeenRegistered();
	}
}
