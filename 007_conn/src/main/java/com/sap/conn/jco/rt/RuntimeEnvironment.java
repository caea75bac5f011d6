/*
 * Holds one process-wide registry of extension providers in static fields, so every instance of
 * this class reads and writes the same registrations. Each set method throws IllegalStateException
 * while a provider of that kind is registered, and each remove method accepts only the registered
 * instance itself. The session, tenant and data-provider setters pass the new value to the runtime
 * from JCoRuntimeFactory.getRuntime(). Their removals pass the package-set default, or null for
 * tenants. The passport-manager methods switch the jco.jdsr_provider property instead, and
 * getRuntimeImplementation chooses which runtime class to load.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;

import java.lang.reflect.Method;

/**
 * The {@link Environment} implementation.
 * Keeps the registered providers and passes them on to the {@link JCoRuntime}.
 */
public final class RuntimeEnvironment extends Environment {
    /**
     * Registered provider; when null, getSessionReferenceProvider falls back to
     * defSessionReferenceProvider.
     */
    private static SessionReferenceProvider sessionReferenceProvider;
    /**
     * Fallback set from inside the package; it is also what the runtime receives when the
     * registered provider removes itself.
     */
    private static SessionReferenceProvider defSessionReferenceProvider;
    /**
     * Has no default counterpart, so removal hands the runtime null.
     */
    private static TenantProvider tenantProvider;
     
    /**
     * Registered destination provider; it wins over defDestinationDataProvider in
     * getDestinationDataProvider.
     */
    private static DestinationDataProvider destinationDataProvider;
    /**
     * Fallback returned while nothing is registered, and handed to the runtime after the
     * registered provider is removed.
     */
    private static DestinationDataProvider defDestinationDataProvider;
    
    /**
     * Registered server data provider; it wins over defServerDataProvider in the getter.
     */
    private static ServerDataProvider serverDataProvider;
    /**
     * Fallback returned while nothing is registered, and handed to the runtime after removal.
     */
    private static ServerDataProvider defServerDataProvider;
    
    /**
     * Registered message server data provider; it wins over defMessageServerDataProvider in the
     * getter.
     */
    private static MessageServerDataProvider messageServerDataProvider;
    /**
     * Fallback returned while nothing is registered, and handed to the runtime after removal.
     */
    private static MessageServerDataProvider defMessageServerDataProvider;
    
    /**
     * Together with clientPassportManager, decides whether jco.jdsr_provider is "1" (at least one
     * registered) or "0" (neither registered).
     */
    private static ServerPassportManager serverPassportManager;
    private static ClientPassportManager clientPassportManager;
    
    /**
     * Only stored here and read through getPasswordChangeHandler; registering it does not notify
     * the runtime.
     */
    private static PasswordChangeHandler passwordChangeHandler;

    /**
     * Default constructor
     */
    public RuntimeEnvironment() {
        // assure loading the implementation class
        JCoRuntimeFactory.getRuntime();
    }
    
    /**
     * Only replaces the fallback read by the getter and does not call the runtime's update method
     * itself. The runtime receives this default directly only when a registered provider is
     * removed.
     */
    static void setDefaultSessionReferenceProvider(SessionReferenceProvider provider) {
        defSessionReferenceProvider = provider;
    }
    
    /**
     * The registered provider takes precedence; with none registered the default is returned,
     * which is null if no default was set either.
     */
    static SessionReferenceProvider getSessionReferenceProvider() {
        return sessionReferenceProvider == null ? defSessionReferenceProvider : sessionReferenceProvider;
    }
    
    static void setDefaultDestinationDataProvider(DestinationDataProvider provider) {
        defDestinationDataProvider = provider;
    }
    
    static DestinationDataProvider getDestinationDataProvider() {
        return destinationDataProvider == null ? defDestinationDataProvider : destinationDataProvider;
    }
    
    static void setDefaultServerDataProvider(ServerDataProvider provider) {
        defServerDataProvider = provider;
    }
    
    static ServerDataProvider getServerDataProvider() {
        return serverDataProvider == null ? defServerDataProvider : serverDataProvider;
    }
    
    static void setDefaultMessageServerDataProvider(MessageServerDataProvider provider) {
        defMessageServerDataProvider = provider;
    }

    static MessageServerDataProvider getMessageServerDataProvider() {
        return messageServerDataProvider == null ? defMessageServerDataProvider : messageServerDataProvider;
    }
    
    protected void setSessionReferenceProvider(final SessionReferenceProvider provider) {
        // The trace text is built only when level 4 tracing is on, so registration costs nothing
        // extra otherwise.
        if (Trace.isOn(4, true)) {
            boolean supportsEvents;
            try {
                // AbstractMethodError is caught so that a provider class without a supportsEvents
                // implementation is traced as not supporting events, instead of failing the
                // registration.
                supportsEvents = provider != null && provider.supportsEvents();
            } catch (AbstractMethodError ame) {
                supportsEvents = false;
            }
            StringBuilder buf = new StringBuilder();
            buf.append("[JCoCallStack] setSessionReferenceProvider(");
            if (provider == null) {
                buf.append("null)");
            }
            else {
                buf.append(provider.getClass().getName())
                   .append(") events are ").append(supportsEvents ? "supported" : "not supported");
            }
            Trace.fireTrace(4, buf.toString(), true);
        }
        
        // The check and the assignment run under the class lock, so two concurrent registrations
        // cannot both succeed. Passing null leaves the slot empty: the runtime is updated with
        // null and a later registration is still accepted.
        synchronized (RuntimeEnvironment.class) {
            if (sessionReferenceProvider != null) {
                throw new IllegalStateException("SessionReferenceProvider already registered [" + sessionReferenceProvider.getClass().getName() + ']');
            }
            sessionReferenceProvider = provider;
            // The runtime receives the argument itself, not the getter's fallback, so registering
            // null hands it null rather than the default.
            JCoRuntimeFactory.getRuntime().updateSessionRefProvider(provider);
        }
    }

    protected void removeSessionReferenceProvider(final SessionReferenceProvider provider) {
        if (Trace.isOn(4, true)) {
            Trace.fireTrace(4, "[JCoCallStack] removeSessionReferenceProvider(" + (provider == null ? "null" : provider.getClass().getName()) + ')', true);
        }
        
        // The unlocked check skips locking when nothing is registered. Removing in that state is a
        // no-op, even for a foreign instance.
        if (sessionReferenceProvider != null) {
            synchronized (RuntimeEnvironment.class) {
                // Repeated under the lock because another thread may have removed the provider
                // between the two checks.
                if (sessionReferenceProvider != null) {
                    // Compared by identity, not equals, so only the exact registered instance can
                    // unregister.
                    if (sessionReferenceProvider != provider) {
                        throw new IllegalStateException("A SessionReferenceProvider instance can only unregister itself");
                    }
                    sessionReferenceProvider = null;
                    // Hands the runtime the default, which may itself be null.
                    JCoRuntimeFactory.getRuntime().updateSessionRefProvider(defSessionReferenceProvider);
                }
            }
        }
    }
    
    protected void setTenantProvider(final TenantProvider provider) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] setTenantProvider(" + (provider == null ? "null" : provider.getClass().getName()) + ')', true); }
        
        synchronized (RuntimeEnvironment.class) {
            if (tenantProvider != null) {
                throw new IllegalStateException("TenantProvider already registered [" + tenantProvider.getClass().getName() + ']');
            }
            tenantProvider = provider;
            // Runs inside the lock, so the runtime sees tenant changes in the same order as the
            // field.
            JCoRuntimeFactory.getRuntime().updateTenantProvider(tenantProvider);            
        }
    }

    protected void removeTenantProvider(final TenantProvider provider) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] removeTenantProvider(" + (provider == null ? "null" : provider.getClass().getName()) + ')', true); }
        
        if (tenantProvider != null) {
            synchronized (RuntimeEnvironment.class) {
                if (tenantProvider != null) {
                    if (tenantProvider != provider) {
                        throw new IllegalStateException("A TenantProvider instance can only unregister itself");
                    }
                    tenantProvider = null;
                    // With no default tenant provider, the runtime is reset to null.
                    JCoRuntimeFactory.getRuntime().updateTenantProvider(null);
                }
            }
        }
    }
    
    protected void setDestinationDataProvider(final DestinationDataProvider provider) {
        if (Trace.isOn(4, true)) {
            StringBuilder buf = new StringBuilder();
            buf.append("[JCoCallStack] setDestinationDataProvider(");
            if (provider == null) {
                buf.append("null)");
            }
            else {
                // The trace reports whether the provider supports events; the call is made only
                // when tracing is on and the provider is non-null.
                buf.append(provider.getClass().getName())
                   .append(") events are ").append(provider.supportsEvents() ? "supported" : "not supported");
            }
            Trace.fireTrace(4, buf.toString(), true);
        }
        
        synchronized (RuntimeEnvironment.class) {
            if (destinationDataProvider != null) {
                throw new IllegalStateException("DestinationDataProvider already registered [" + destinationDataProvider.getClass().getName() + ']');
            }
            // Same rules as the session setter: a null argument leaves the slot free, and the
            // runtime is updated with exactly the argument.
            destinationDataProvider = provider;
            JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(destinationDataProvider);
        }
    }

    protected void removeDestinationDataProvider(final DestinationDataProvider provider) {
        if (Trace.isOn(4, true)) {
            Trace.fireTrace(4, "[JCoCallStack] removeDestinationDataProvider(" + (provider == null ? "null" : provider.getClass().getName()) + ')', true);
        }
        if (destinationDataProvider != null) {
            synchronized (RuntimeEnvironment.class) {
                // The second check under the lock guards against a concurrent removal after the
                // unlocked check.
                if (destinationDataProvider != null) {
                    if (destinationDataProvider != provider) {
                        throw new IllegalStateException("A DestinationDataProvider instance can only unregister itself");
                    }
                    destinationDataProvider = null;
                    // Reverts the runtime to the package default destination provider.
                    JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(defDestinationDataProvider);
                }
            }
        }
    }
    
    
    protected void setServerDataProvider(final ServerDataProvider provider) {
        if (Trace.isOn(4, true)) {
            StringBuilder buf = new StringBuilder();
            buf.append("[JCoCallStack] setServerDataProvider(");
            if (provider == null) {
                buf.append("null)");
            }
            else {
                buf.append(provider.getClass().getName())
                    .append(") events are ").append(provider.supportsEvents() ? "supported" : "not supported");
            }
            Trace.fireTrace(4, buf.toString(), true);
        }
        
        // Throws if a server data provider is already registered; otherwise stores the argument,
        // including null, and passes it to the runtime.
        if (serverDataProvider == null) {
            serverDataProvider = provider;
            JCoRuntimeFactory.getRuntime().updateServerDataProvider(serverDataProvider);
        }
        else {
            throw new IllegalStateException("ServerDataProvider already registered [" + serverDataProvider.getClass().getName() + ']');
        }
    }

    protected void removeServerDataProvider(final ServerDataProvider provider) {
        if (Trace.isOn(4, true)) {
            Trace.fireTrace(4, "[JCoCallStack] removeServerDataProvider(" + (provider == null ? "null" : provider.getClass().getName()) + ')', true);
        }
        
        // Removal takes the lock directly without an unlocked pre-check. Removing when nothing is
        // registered does nothing.
        synchronized (RuntimeEnvironment.class) {
            if (serverDataProvider != null) {
                if (serverDataProvider != provider) {
                    throw new IllegalStateException("A ServerDataProvider instance can only unregister itself");
                }
                serverDataProvider = null;
                // Reverts the runtime to the package default server data provider.
                JCoRuntimeFactory.getRuntime().updateServerDataProvider(defServerDataProvider);
            }
        }
    }
    
    
    protected void setMessageServerDataProvider(final MessageServerDataProvider provider) {
        if (Trace.isOn(4, true)) {
            StringBuilder buf = new StringBuilder();
            buf.append("[JCoCallStack] setMessageServerDataProvider(");
            if (provider == null) {
                buf.append("null)");
            }
            else {
                buf.append(provider.getClass().getName())
                    .append(") events are ").append(provider.supportsEvents() ? "supported" : "not supported");
            }
            Trace.fireTrace(4, buf.toString(), true);
        }

        // Throws if a message server data provider is already registered; otherwise stores the
        // argument and passes it to the runtime.
        if (messageServerDataProvider == null) {
            messageServerDataProvider = provider;
            JCoRuntimeFactory.getRuntime().updateMessageServerDataProvider(messageServerDataProvider);
        }
        else {
            throw new IllegalStateException("MessageServerDataProvider already registered [" + messageServerDataProvider.getClass().getName() + ']');
        }
    }

    protected void removeMessageServerDataProvider(final MessageServerDataProvider provider) {
        if (Trace.isOn(4, true)) {
            Trace.fireTrace(4, "[JCoCallStack] removeMessageServerDataProvider(" + (provider == null ? "null" : provider.getClass().getName()) + ')', true);
        }

        synchronized (RuntimeEnvironment.class) {
            if (messageServerDataProvider != null) {
                if (messageServerDataProvider != provider) {
                    throw new IllegalStateException("A MessageServerDataProvider instance can only unregister itself");
                }
                messageServerDataProvider = null;
                // Reverts the runtime to the package default message server data provider.
                JCoRuntimeFactory.getRuntime().updateMessageServerDataProvider(defMessageServerDataProvider);
            }
        }
    }    
    
    
    
    protected void setClientPassportManager(final ClientPassportManager passportManager) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] setClientPassportManager(" + (passportManager == null ? "null" : passportManager.getClass().getName()) + ')', true); }
        
        synchronized (RuntimeEnvironment.class) {
            if (clientPassportManager != null) {
                throw new IllegalStateException("ClientPassportManager already registered [" + clientPassportManager.getClass().getName() + ']');
            }
            // A null argument is ignored, so neither the field nor the property changes.
            if (passportManager != null) {
                clientPassportManager = passportManager;
                // The property is shared with the server passport manager. Setting "1" again when
                // that one is already registered leaves the value unchanged.
                JCo.setProperty("jco.jdsr_provider", "1");
            }
        }
    }

    protected void removeClientPassportManager(final ClientPassportManager passportManager) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] removeClientPassportManager(" + (passportManager == null ? "null" : passportManager.getClass().getName()) + ')', true); }

        if (clientPassportManager != null) {
            synchronized (RuntimeEnvironment.class) {
                if (clientPassportManager != null) {
                    if (clientPassportManager != passportManager) {
                        throw new IllegalStateException("A ClientPassportManager instance can only unregister itself");
                    }
                    clientPassportManager = null;
                    // Reset to "0" only if no server passport manager remains; for example, with
                    // both registered, removing the client one leaves the property at "1".
                    if (serverPassportManager == null) {
                        JCo.setProperty("jco.jdsr_provider", "0");
                    }
                }
            }
        }
    }

    protected void setServerPassportManager(final ServerPassportManager passportManager) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] setServerPassportManager(" + (passportManager == null ? "null" : passportManager.getClass().getName()) + ')', true); }
        
        synchronized (RuntimeEnvironment.class) {
            if (serverPassportManager != null) {
                throw new IllegalStateException("ServerPassportManager already registered [" + serverPassportManager.getClass().getName() + ']');
            }
            // A null argument is ignored, so neither the field nor the property changes.
            if (passportManager != null) {
                serverPassportManager = passportManager;
                JCo.setProperty("jco.jdsr_provider", "1");
            }
        }
    }

    protected void removeServerPassportManager(final ServerPassportManager passportManager) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] removeServerPassportManager(" + (passportManager == null ? "null" : passportManager.getClass().getName()) + ')', true); }

        if (serverPassportManager != null) {
            synchronized (RuntimeEnvironment.class) {
                if (serverPassportManager != null) {
                    if (serverPassportManager != passportManager) {
                        throw new IllegalStateException("A ServerPassportManager instance can only unregister itself");
                    }
                    serverPassportManager = null;
                    // Mirrors the client removal: the property drops to "0" only after both
                    // managers are gone.
                    if (clientPassportManager == null) {
                        JCo.setProperty("jco.jdsr_provider", "0");
                    }
                }
            }
        }
    }

    /**
     * Registers the given {@link com.sap.conn.jco.ext.PasswordChangeHandler} in the environment.
     *
     * @param handler the {@code PasswordChangeHandler} instance
     */
    protected void setPasswordChangeHandler(final PasswordChangeHandler handler) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] registerPasswordChangeHandler(" + (handler == null ? "null" : handler.getClass().getName()) + ')', true); }

        synchronized (RuntimeEnvironment.class) {
            if (passwordChangeHandler != null) {
                throw new IllegalStateException("PasswordChangeHandler already registered [" + passwordChangeHandler.getClass().getName() + ']');
            }
            // A null handler is ignored, leaving the slot free for a later registration.
            if (handler != null) {
                passwordChangeHandler = handler;
            }
        }
    }

    /**
     * Removes the given {@link com.sap.conn.jco.ext.PasswordChangeHandler} from the environment.
     *
     * @param handler the {@code PasswordChangeHandler} instance
     */
    protected void removePasswordChangeHandler(final PasswordChangeHandler handler) {
        if (Trace.isOn(4, true)) { Trace.fireTrace(4, "[JCoCallStack] removePasswordChangeHandler(" + (handler == null ? "null" : handler.getClass().getName()) + ')', true); }

        if (passwordChangeHandler != null) {
            synchronized (RuntimeEnvironment.class) {
                if (passwordChangeHandler != null) {
                    if (passwordChangeHandler != handler) {
                        throw new IllegalStateException("A PasswordChangeHandler instance can only unregister itself");
                    }
                    // Only the field is cleared; no runtime update or property change goes with
                    // it.
                    passwordChangeHandler = null;
                }
            }
        }
    }


    /**
     * Returns null when nothing is registered; unlike the data providers, there is no default
     * fallback.
     */
    static ClientPassportManager getClientPassportManager() {
        return clientPassportManager;
    }
    
    static ServerPassportManager getServerPassportManager() {
        return serverPassportManager;
    }
    
    static PasswordChangeHandler getPasswordChangeHandler() {
        return passwordChangeHandler;
    }
        
    /**
     * Returns the runtime class to load. Outside JStartup this is always DefaultJCoRuntime. Inside
     * JStartup it is the J2EE runtime, unless the standalone classes are also on the class path,
     * which is rejected with an error.
     */
    static Class<? extends JCoRuntime> getRuntimeImplementation() {
        try {
            if (inJStartup()) {
                boolean isStandaloneAvailable = true;
                
                try {
                    // Both standalone classes must load for standalone to count as present; if
                    // either is missing, the J2EE runtime is chosen.
                    Class.forName("com.sap.conn.jco.rt.DefaultJCoRuntime");
                    Class.forName("com.sap.conn.jco.rt.StandaloneServerFactory");
                } catch (final ClassNotFoundException cnfe) {
                    isStandaloneAvailable = false;
                }
                
                if (!isStandaloneAvailable) {
                    // If this class cannot be found, the ClassNotFoundException goes to the outer
                    // catch and becomes an ExceptionInInitializerError there.
                    return (Class<? extends JCoRuntime>) Class.forName("com.sap.conn.jco.rt.JCoJ2EERuntime");
                }
                else {
                    final String CR = System.getProperty("line.separator");
                    final StringBuilder errMessBuf = new StringBuilder(565);
                    errMessBuf.append("JCo: Unsupported runtime environment")
                              .append(CR).append("JCo standalone is detected inside of SAP AS Java.")
                              .append(CR).append("This environment already comes with its own integrated JCo version.")
                              .append(CR).append("There is no need to install or deploy the JCo standalone in this environment.")
                              .append(CR).append("Please remove the 'sapjco3.jar' archive from the Java class path");
                    
                    // Inside SAP J2EE the message lists three places (class path, extension path,
                    // deployment archives), so a comma is used. Otherwise only two places are
                    // listed, joined with "and".
                    if (Environment.inSAPJ2EE()) {
                        errMessBuf.append(',');
                    }
                    else {
                        errMessBuf.append(" and");
                    }
                    errMessBuf.append(" from the Java extension path ('java.ext.dirs')");
                    
                    // Only inside SAP J2EE does the message go on to advise referencing the
                    // integrated library instead of bundling the archive.
                    if (Environment.inSAPJ2EE()) {
                        errMessBuf.append(" and from all custom software deployment archives.")
                                  .append(CR).append("Wherever needed, add an application reference to the library 'com.sap.conn.jco'")
                                  .append("to your application or to its deployment descriptor instead.");
                    }
                    else {
                        errMessBuf.append('.');
                    }
                    
                    // An Error is used, so callers catching only Exception do not intercept it. It
                    // is printed, reported to JStartup if possible, then thrown.
                    final ExceptionInInitializerError err = new ExceptionInInitializerError(errMessBuf.toString());
                                        
                    // Print stack trace
                    err.printStackTrace();
                    
                    // Also report it through the JStartup framework trace, if available
                    try {
                        // Reflection avoids a compile-time dependency on the JStartup framework.
                        // The static dpTrace method is invoked with a null target and level 0.
                        final Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
                        final Method dpTraceM = jStartupFrameworkClass.getMethod("dpTrace", Integer.TYPE, Throwable.class);
                        // Any Throwable from the lookup or the call is ignored, so a failure to
                        // report never replaces the error that is about to be thrown.
                        dpTraceM.invoke(null, Integer.valueOf(0), err);
                    } catch (final Throwable t) {
                        // Ignore
                    }
                    
                    throw err;
                }                
            }
            else {
                // Outside JStartup, the standalone runtime class is used without any probing.
                return (Class<? extends JCoRuntime>) Class.forName("com.sap.conn.jco.rt.DefaultJCoRuntime");
            }
        } catch (final ClassNotFoundException cnfe) {
            // Covers a missing J2EE or default runtime class; the exception text becomes the error
            // message.
            final ExceptionInInitializerError err = new ExceptionInInitializerError(cnfe.toString());
            
            // Print stack trace
            err.printStackTrace();
            
            // Also report it through the JStartup framework trace, if available
            if (inJStartup()) {
                // The JStartup trace is tried only when running under JStartup; the rest of the
                // handling matches the standalone case above.
                try {
                    final Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
                    final Method dpTraceM = jStartupFrameworkClass.getMethod("dpTrace", Integer.TYPE, Throwable.class);
                    dpTraceM.invoke(null, Integer.valueOf(0), err);
                } catch (final Throwable t) {
                    // Ignore
                }
            }
            
            throw err;
        }
    }

    /**
     * Each has... method reads its field under the same class lock used for registration, so it
     * sees the latest value written under that lock.
     */
    protected boolean hasClientPassportManagerBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return clientPassportManager != null;
        }
    }
    
    protected boolean hasServerPassportManagerBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return serverPassportManager != null;
        }
    }
    
    /**
     * True only while a non-null provider is stored; registering null leaves this false.
     */
    protected boolean hasServerDataProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return serverDataProvider != null;
        }
    }
    
    protected boolean hasMessageServerDataProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return messageServerDataProvider != null;
        }
    }
    
    protected boolean hasDestinationDataProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return destinationDataProvider != null;
        }
    }
    
    protected boolean hasSessionReferenceProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return sessionReferenceProvider != null;
        }
    }

    protected boolean hasTenantProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return tenantProvider != null;
        }
    }

    /**
     * Reports false after the handler removes itself, since removal clears the field under the
     * same lock.
     */
    protected boolean hasPasswordChangeHandlerBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return passwordChangeHandler != null;
        }
    }
}
