/*
 * Tests the activator of the 011_jco bundle in an OSGi framework run in this JVM: a start installs
 * the NeoRuntimeFactory runtime into JCo, a stop removes it, and a bundle that cannot reach the
 * factory fails to start and installs nothing. Before each test the factory runtime is created and
 * JCo's runtime set to null, then a fresh framework starts with the JCo and log4j packages
 * exported by the system bundle; after each test the framework stops and the runtime is cleared
 * again. Bundles are jars written to the temporary folder from the shipped manifest plus any class
 * files asked for, and installedRuntime reads JCo's field directly so assertions can see null.
 */
package com.sap.conn.jco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.neo.NeoRuntimeFactory;

/**
 * Starts the bundle of 011_jco, made of its META-INF/MANIFEST.MF, in an OSGi framework (Equinox) in this JVM, as
 * its host does. The system bundle exports the connector's package, so the bundle's activator and this test share
 * one JCo class.
 */
class NeoActivatorTest {

    /**
     * The only name the provider below answers; any other gives null.
     */
    private static final String DESTINATION = "NEO_BUNDLE";

    @TempDir
    Path folder;

    private Framework framework;

    /**
     * Client type N at an unreachable-looking host; the test checks only the destination's name.
     */
    private final DestinationDataProvider provider = new DestinationDataProvider() {
        public Properties getDestinationProperties(String destinationName) {
            if (!DESTINATION.equals(destinationName))
                return null;
            Properties properties = new Properties();
            properties.setProperty("jco.client.type", "N");
            properties.setProperty("jco.client.ashost", "backend");
            properties.setProperty("jco.client.sysnr", "00");
            properties.setProperty("jco.client.client", "000");
            properties.setProperty("jco.client.user", "NEOTEST");
            properties.setProperty("jco.client.passwd", "neotest");
            properties.setProperty("jco.client.lang", "EN");
            return properties;
        }

        public boolean supportsEvents() {
            return false;
        }

        public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
        }
    };

    @BeforeEach
    void startFramework() throws BundleException {
        // the factory installs its runtime into JCo when it creates it; created here, only the activator installs it
        NeoRuntimeFactory.getRuntime();
        JCo.setRuntime(null);
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, folder.resolve("storage").toString());
        // Storage is wiped on first init, so no bundle from an earlier run is reinstalled.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The bundle's imports of these packages bind to the class-path classes, the same ones
        // this test calls.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.sap.conn.jco,org.apache.log4j");
        // Uses the first FrameworkFactory on the class path.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
    }

    @AfterEach
    void stopFramework() throws Exception {
        framework.stop();
        // Waits up to ten seconds for the stop, then clears the runtime so the next test starts
        // with none installed.
        framework.waitForStop(10000);
        JCo.setRuntime(null);
    }

    @Test
    void startInstallsTheFactoryRuntime() throws Exception {
        // The jar holds only the shipped manifest; no class files are copied in.
        install("neo.jar", shippedManifest()).start();

        // Must be the very object the factory returns, not an equal one.
        assertSame(NeoRuntimeFactory.getRuntime(), installedRuntime());
        // Registration in Environment is global, so it is removed in finally to keep it from other
        // tests.
        Environment.registerDestinationDataProvider(provider);
        try {
            assertEquals(DESTINATION, JCoDestinationManager.getDestination(DESTINATION).getDestinationName());
        } finally {
            Environment.unregisterDestinationDataProvider(provider);
        }
    }

    @Test
    void stopClearsTheRuntime() throws Exception {
        Bundle bundle = install("neo.jar", shippedManifest());
        bundle.start();

        bundle.stop();

        // After the stop the bundle stays installed and resolved, only no longer active.
        assertEquals(Bundle.RESOLVED, bundle.getState());
        assertNull(installedRuntime());
    }

    /** The bundle as shipped, but with its own copy of the activator classes and no way to the runtime. */
    @Test
    void missingFactoryFailsTheStart() throws Exception {
        Manifest manifest = shippedManifest();
        // Imports only log4j and the OSGi framework package, so neither the connector nor its
        // runtime package is visible; the three classes are copied so the bundle loads its own
        // activator.
        manifest.getMainAttributes().putValue("Import-Package", "org.apache.log4j,org.osgi.framework");
        Bundle bundle = install("alone.jar", manifest, NeoActivator.class, NeoInitializer.class, JCoException.class);

        // The framework wraps the activator's failure; its own BundleException is the cause.
        BundleException e = assertThrows(BundleException.class, bundle::start);

        BundleException thrown = assertInstanceOf(BundleException.class, e.getCause());
        assertEquals(4, thrown.getType());
        // Compared in full, so a changed message fails this test.
        assertEquals("JCo runtime bundle is not available - missing NeoRuntimeFactory.", thrown.getMessage());
        assertNull(installedRuntime());
    }

    private static Manifest shippedManifest() throws IOException {
        // Resolved against the working directory, so the test must run where the 011_jco folder
        // lies.
        try (InputStream in = Files.newInputStream(Path.of("011_jco", "META-INF", "MANIFEST.MF"))) {
            return new Manifest(in);
        }
    }

    private Bundle install(String name, Manifest manifest, Class<?>... classes) throws Exception {
        Path jar = folder.resolve(name);
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
            for (Class<?> c : classes) {
                // The entry name follows the class name, so com.sap.conn.jco.JCoException becomes
                // com/sap/conn/jco/JCoException.class, read from the loader that defined the
                // class.
                String entry = c.getName().replace('.', '/') + ".class";
                jarOut.putNextEntry(new JarEntry(entry));
                try (InputStream in = c.getClassLoader().getResourceAsStream(entry)) {
                    in.transferTo(jarOut);
                }
                jarOut.closeEntry();
            }
        }
        // Installed from the file URI but not started; each test decides when to start.
        return framework.getBundleContext().installBundle(jar.toUri().toString());
    }

    /** The runtime JCo holds, read without the fallback to the default runtime that its calls have. */
    private static Object installedRuntime() throws ReflectiveOperationException {
        // The private static field; get with null reads the static value.
        Field runtime = JCo.class.getDeclaredField("runtime");
        runtime.setAccessible(true);
        return runtime.get(null);
    }
}
