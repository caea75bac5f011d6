/*
 * Holds the process-wide registry of pluggable JCo callbacks: data providers for destinations and
 * servers, a session reference provider, client and server passport managers and a password change
 * handler. All slots are static, so every instance shares them, and each register, unregister and
 * registered-check locks on RuntimeEnvironment.class. Providers that have a default fall back to
 * it when nothing is registered, and each register or unregister of such a provider pushes the new
 * value to the runtime from JCoRuntimeFactory. A slot must be empty before it can be registered,
 * and only the same object can unregister it. getRuntimeImplementation picks the runtime class to
 * load from the detected environment.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.lang.reflect.Method;

public final class RuntimeEnvironment extends Environment {

    /**
     * Inside JTS this class registers itself as the environment instance
     * and hands the runtime to JCoRuntime.
     */
    static {
        if (Environment.inJTS()) {
            Environment.setInstance(new RuntimeEnvironment());
            // The environment instance is set before the runtime interface is handed over, so
            // JCoRuntime receives it only after Environment already points at this class.
            JCoRuntime.setRuntimeInterface(JCoRuntimeFactory.getRuntime());
        }
    }

    public RuntimeEnvironment() {
        // The returned runtime is discarded; the call is kept only for its effect of touching the
        // runtime factory on every construction.
        JCoRuntimeFactory.getRuntime();
    }

    /**
     * Each provider kind has a registered slot and a default slot; the package-level getters
     * return the registered one if it is non-null and the default otherwise.
     */
    private static SessionReferenceProvider sessionReferenceProvider, defSessionReferenceProvider;
    private static DestinationDataProvider destinationDataProvider, defDestinationDataProvider;
    private static ServerDataProvider serverDataProvider, defServerDataProvider;
    /**
     * Passport managers and the password change handler have no default; their getters return null
     * while nothing is registered.
     */
    private static ClientPassportManager clientPassportManager = null;
    private static ServerPassportManager serverPassportManager = null;
    private static PasswordChangeHandler passwordChangeHandler;

    /**
     * Sets only the fallback and does not notify the runtime, so a change here takes effect in the
     * runtime only on the next register or remove.
     */
    static void setDefaultSessionReferenceProvider(SessionReferenceProvider SRP) {
        defSessionReferenceProvider = SRP;
    }

    static SessionReferenceProvider getSessionReferenceProvider() {
        if (sessionReferenceProvider == null)
            return defSessionReferenceProvider;
        else
            return sessionReferenceProvider;
    }

    static void setDefaultDestinationDataProvider(DestinationDataProvider DDP) {
        defDestinationDataProvider = DDP;
    }

    static DestinationDataProvider getDestinationDataProvider() {
        if (destinationDataProvider == null)
            return defDestinationDataProvider;
        else
            return destinationDataProvider;
    }

    static void setDefaultServerDataProvider(ServerDataProvider SDP) {
        defServerDataProvider = SDP;
    }

    static ServerDataProvider getServerDataProvider() {
        if (serverDataProvider == null)
            return defServerDataProvider;
        else
            return serverDataProvider;
    }

    /**
     * Throws IllegalStateException if any provider is already registered, even the same object;
     * passing null stores null, which leaves the slot empty and hands null to the runtime.
     */
    protected void setSessionReferenceProvider(SessionReferenceProvider SRP) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] setSessionReferenceProvider(" + (SRP == null ? "null" : SRP.getClass().getName()) + ')', true);

        synchronized (RuntimeEnvironment.class) {
            if (sessionReferenceProvider != null) { throw new IllegalStateException("SessionReferenceProvider already registered [" + sessionReferenceProvider.getClass().getName() + "]"); }

            sessionReferenceProvider = SRP;
            JCoRuntimeFactory.getRuntime().updateSessionRefProvider(SRP);
        }
    }

    /**
     * The trace line also records whether the provider reports event support, for example
     * "setDestinationDataProvider(MyProvider) events are supported".
     */
    protected void setDestinationDataProvider(DestinationDataProvider DDP) {
        if (Trace.isOn(4, true)) {
            StringBuilder buf = new StringBuilder().append("[JCoAPI] setDestinationDataProvider(");
            if (DDP == null) {
                buf.append("null)");
            } else {
                buf.append(DDP.getClass().getName()).append(") events are ").append(DDP.supportsEvents() ? "supported" : "not supported");
            }
            Trace.fireTrace(4, buf.toString(), true);
        }

        synchronized (RuntimeEnvironment.class) {
            if (destinationDataProvider != null) {
                throw new java.lang.IllegalStateException("DestinationDataProvider already registered [" + destinationDataProvider.getClass().getName() + "]");
            }
            destinationDataProvider = DDP;
            // The runtime gets the field just assigned, so a null argument reaches the runtime as
            // null and not as the default provider.
            JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(destinationDataProvider);
        }
    }

    protected void removeDestinationDataProvider(DestinationDataProvider DDP) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] removeDestinationDataProvider(" + (DDP == null ? "null" : DDP.getClass().getName()) + ')', true);
        // The unlocked null check skips taking the lock when nothing is registered; the check is
        // repeated inside the lock because another thread may have removed the provider in
        // between.
        if (destinationDataProvider != null) {
            synchronized (RuntimeEnvironment.class) {
                if (destinationDataProvider != null) {
                    // Compares by identity, so an equal but distinct object is rejected; removing
                    // while a different provider is registered throws, and removing when none is
                    // registered does nothing.
                    if (destinationDataProvider != DDP) {
                        throw new java.lang.IllegalStateException("A DestinationDataProvider can only unregister itself");
                    }

                    destinationDataProvider = null;
                    // After removal the runtime is pointed back at the default provider, which may
                    // itself be null.
                    JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(defDestinationDataProvider);
                }
            }
        }
    }

    /**
     * Same one-shot rule as the destination provider: a second registration throws until the first
     * provider removes itself.
     */
    protected void setServerDataProvider(ServerDataProvider SDP) {
        if (Trace.isOn(4, true)) {
            StringBuilder buf = new StringBuilder().append("[JCoAPI] setServerDataProvider(");
            if (SDP == null) {
                buf.append("null)");
            } else {
                buf.append(SDP.getClass().getName()).append(") events are ").append(SDP.supportsEvents() ? "supported" : "not supported");
            }
            Trace.fireTrace(4, buf.toString(), true);
        }

        synchronized (RuntimeEnvironment.class) {
            if (serverDataProvider != null) { throw new java.lang.IllegalStateException("ServerDataProvider already registered [" + serverDataProvider.getClass().getName() + "]"); }

            serverDataProvider = SDP;
            JCoRuntimeFactory.getRuntime().updateServerDataProvider(serverDataProvider);
        }
    }

    protected void removeServerDataProvider(ServerDataProvider SDP) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] removeServerDataProvider(" + (SDP == null ? "null" : SDP.getClass().getName()) + ')', true);

        if (serverDataProvider != null) {
            synchronized (RuntimeEnvironment.class) {
                if (serverDataProvider != null) {
                    if (serverDataProvider != SDP) { throw new java.lang.IllegalStateException("A ServerDataProvider can only unregister itself"); }

                    serverDataProvider = null;
                    // Restores the default server data provider in the runtime once the registered
                    // one has removed itself.
                    JCoRuntimeFactory.getRuntime().updateServerDataProvider(defServerDataProvider);
                }
            }
        }

    }

    protected void removeSessionReferenceProvider(SessionReferenceProvider SRP) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] removeSessionReferenceProvider(" + (SRP == null ? "null" : SRP.getClass().getName()) + ')', true);

        if (sessionReferenceProvider != null) {
            synchronized (RuntimeEnvironment.class) {
                if (sessionReferenceProvider != null) {
                    if (sessionReferenceProvider != SRP) {
                        throw new java.lang.IllegalStateException("A SessionReferenceProvider can only unregister itself");
                    }

                    sessionReferenceProvider = null;
                    // Returns the runtime to the default session reference provider after the
                    // registered one is cleared.
                    JCoRuntimeFactory.getRuntime().updateSessionRefProvider(defSessionReferenceProvider);
                }
            }
        }
    }

    /**
     * A null argument is ignored without error, but if a manager is already registered the call
     * throws before the null check is reached.
     */
    protected void setClientPassportManager(ClientPassportManager CPM) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] setClientPassportManager(" + (CPM == null ? "null" : CPM.getClass().getName()) + ')', true);

        synchronized (RuntimeEnvironment.class) {
            if (clientPassportManager != null) { throw new IllegalStateException("ClientPassportManager already registered [" + clientPassportManager.getClass().getName() + "]"); }
            if (CPM != null) {
                clientPassportManager = CPM;
                // Property jco.jdsr_provider becomes "1" as soon as either passport manager is
                // registered.
                JCo.setProperty("jco.jdsr_provider", "1");
            }
        }
    }

    protected ClientPassportManager getClientPassportManagerInstance() {
        return clientPassportManager;
    }

    protected void setServerPassportManager(ServerPassportManager SPM) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] setServerPassportManager(" + (SPM == null ? "null" : SPM.getClass().getName()) + ')', true);

        synchronized (RuntimeEnvironment.class) {
            if (serverPassportManager != null) { throw new IllegalStateException("ServerPassportManager already registered [" + serverPassportManager.getClass().getName() + "]"); }
            if (SPM != null) {
                serverPassportManager = SPM;
                JCo.setProperty("jco.jdsr_provider", "1");
            }
        }
    }

    protected void removeClientPassportManager(ClientPassportManager CPM) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] removeClientPassportManager(" + (CPM == null ? "null" : CPM.getClass().getName()) + ')', true);
        if (clientPassportManager != null) {
            synchronized (RuntimeEnvironment.class) {
                if (clientPassportManager != null) {
                    if (clientPassportManager != CPM) {
                        throw new java.lang.IllegalStateException("A ClientPassportManager can only unregister itself");
                    }
                    clientPassportManager = null;
                    // The property drops back to "0" only when neither passport manager remains,
                    // so removing the client manager while a server manager is registered leaves
                    // it at "1".
                    if (serverPassportManager == null) JCo.setProperty("jco.jdsr_provider", "0");
                }
            }
        }
    }

    protected void removeServerPassportManager(ServerPassportManager SPM) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] removeServerPassportManager(" + (SPM == null ? "null" : SPM.getClass().getName()) + ')', true);
        if (serverPassportManager != null) {
            synchronized (RuntimeEnvironment.class) {
                if (serverPassportManager != null) {
                    if (serverPassportManager != SPM) { throw new java.lang.IllegalStateException("A ServerPassportManager can only unregister itself"); }
                    serverPassportManager = null;
                    // Mirrors the client case: "0" is set only if the client passport manager is
                    // also gone.
                    if (clientPassportManager == null) JCo.setProperty("jco.jdsr_provider", "0");
                }
            }
        }
    }

    protected void setPasswordChangeHandler(PasswordChangeHandler PCH) {
        // The trace text says registerPasswordChangeHandler, not the method name, which matters
        // when searching trace output.
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] registerPasswordChangeHandler(" + (PCH == null ? "null" : PCH.getClass().getName()) + ')', true);

        synchronized (RuntimeEnvironment.class) {
            if (passwordChangeHandler != null) { throw new IllegalStateException("PasswordChangeHandler already registered [" + passwordChangeHandler.getClass().getName() + "]"); }

            // Unlike the data providers, null is not stored, though the slot is null anyway when
            // this line is reached.
            if (PCH != null) passwordChangeHandler = PCH;
        }
    }

    protected void removePasswordChangeHandler(PasswordChangeHandler PCH) {
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "[JCoAPI] removePasswordChangeHandler(" + (PCH == null ? "null" : PCH.getClass().getName()) + ')', true);
        if (passwordChangeHandler != null) {
            synchronized (RuntimeEnvironment.class) {
                if (passwordChangeHandler != null) {
                    if (passwordChangeHandler != PCH) {
                        throw new java.lang.IllegalStateException("A PasswordChangeHandler can only unregister itself");
                    }
                    passwordChangeHandler = null;
                }
            }
        }
    }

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
     * Chooses the runtime class by environment: JCoJ2EERuntime when inJStartup() is true,
     * JCoVMCRuntime when inJTS() is true, and DefaultJCoRuntime otherwise. A missing class becomes
     * an ExceptionInInitializerError that is printed, reported through dpTrace when inJStartup()
     * is true, and thrown.
     */
    static Class<? extends JCoRuntime> getRuntimeImplementation() {
        try {
            if (inJStartup()) {

                boolean isStandaloneAvailable = true;
                // The two standalone classes are probed only to detect their presence; a
                // ClassNotFoundException here is caught locally and just clears the flag.
                try {
                    Class.forName("com.sap.conn.jco.rt.DefaultJCoRuntime");
                    Class.forName("com.sap.conn.jco.rt.StandaloneServerFactory");
                } catch (ClassNotFoundException cnfe) {
                    isStandaloneAvailable = false;
                }

                if (isStandaloneAvailable) {
                    String CR = System.getProperty("line.separator");
                    StringBuilder errMessBuf = new StringBuilder(565);
                    errMessBuf
                            .append("JCo: Unsupported runtime environment").append(CR)
                            .append("JCo standalone is detected inside of SAP AS Java.").append(CR)
                            .append("This environment already comes with its own integrated JCo version.").append(CR)
                            .append("There is no need to install or deploy the JCo standalone in this environment.").append(CR)
                            .append("Please remove the 'sapjco3.jar' archive from the Java class path");

                    // Joins the path clauses. With inSAPJ2EE() true the text reads "...class path,
                    // from the Java extension path ('java.ext.dirs') and from all custom software
                    // deployment archives." and goes on with the library reference advice;
                    // otherwise it reads "...class path and from the Java extension path
                    // ('java.ext.dirs')."
                    if (Environment.inSAPJ2EE())
                        errMessBuf.append(',');
                    else
                        errMessBuf.append(" and");

                    errMessBuf.append(" from the Java extension path ('java.ext.dirs')");

                    if (Environment.inSAPJ2EE())
                        errMessBuf
                                .append(" and from all custom software deployment archives.").append(CR)
                                .append("Wherever needed, add an application reference to the library 'com.sap.conn.jco'")
                                .append(" to your application or to its deployment descriptor instead.");
                    else
                        errMessBuf.append('.');

                    ExceptionInInitializerError err = new ExceptionInInitializerError(errMessBuf.toString());
                    err.printStackTrace();
                    // dpTrace is looked up by reflection so this class has no compile-time link to
                    // the startup framework; any failure in the lookup or the call is swallowed so
                    // that the original error is still thrown.
                    try {
                        Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
                        Method dpTraceM = jStartupFrameworkClass.getMethod("dpTrace", int.class, Throwable.class);
                        dpTraceM.invoke(null, new Integer(0), err);
                    } catch (Throwable e) { /*ignore*/ }
                    // This error is not a ClassNotFoundException, so it passes the outer catch and
                    // leaves the method unchanged.
                    throw err;
                }

                // Unchecked cast: nothing here checks that the loaded class really extends
                // JCoRuntime.
                return (Class<? extends JCoRuntime>) Class.forName("com.sap.conn.jco.rt.JCoJ2EERuntime");
            } else if (inJTS()) {
                return (Class<? extends JCoRuntime>) Class.forName("com.sap.conn.jco.rt.JCoVMCRuntime");
            } else {
                return (Class<? extends JCoRuntime>) Class.forName("com.sap.conn.jco.rt.DefaultJCoRuntime");
            }
        } catch (ClassNotFoundException cnfe) {
            ExceptionInInitializerError err = new ExceptionInInitializerError(cnfe
                    .toString());
            err.printStackTrace();
            if (inJStartup()) {
                try {
                    Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
                    Method dpTraceM = jStartupFrameworkClass.getMethod("dpTrace", int.class, Throwable.class);
                    dpTraceM.invoke(null, new Integer(0), err);
                } catch (Throwable e) { /*ignore*/ }
            }
            throw err;
        }
    }

    /**
     * Reads the slot under the class lock, so the answer reflects any register or remove that has
     * finished on another thread.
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

    protected boolean hasDestinationDataProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return destinationDataProvider != null;
        }
    }

    protected boolean hasServerDataProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return serverDataProvider != null;
        }
    }

    protected boolean hasSessionReferenceProviderBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return sessionReferenceProvider != null;
        }
    }

    protected boolean hasPasswordChangeHandlerBeenRegistered() {
        synchronized (RuntimeEnvironment.class) {
            return passwordChangeHandler != null;
        }
    }
}
