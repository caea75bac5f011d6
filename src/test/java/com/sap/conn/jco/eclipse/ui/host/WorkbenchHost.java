package com.sap.conn.jco.eclipse.ui.host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.sap.conn.jco.JCo;

/**
 * Runs the IDE plug-in of 012_internal in its host: an OSGi framework (Equinox) in this JVM with the platform
 * bundles of the class path, the plug-in as a bundle made of its shipped META-INF/MANIFEST.MF and plugin.xml and
 * its built classes, and a workbench started by {@link WorkbenchHostApplication}. The connector's package
 * com.sap.conn.jco is exported by the system bundle, so the plug-in and the caller share one runtime.
 *
 * <p>Two libraries of the platform are plain jars on the registry (the CSS parser and JXPath); each gets a bundle
 * manifest here that names them on its class path.
 *
 * <p>{@link #main} opens the preference page; it prints the connector's trace settings after the dialog is closed.
 */
public final class WorkbenchHost {

    static final String HOST_BUNDLE = "workbench.host";

    /** Named, not referenced, so that this class path never loads the workbench classes it uses. */
    private static final String APPLICATION = "com.sap.conn.jco.eclipse.ui.host.WorkbenchHostApplication";

    private static final String PLUGIN_DIR = "012_internal";

    private static final String PLUGIN_PACKAGE_DIR = "com/sap/conn/jco/eclipse/ui";

    /** Symbolic-name starts of the class-path bundles that the workbench needs. */
    private static final List<String> PLATFORM_BUNDLES = Arrays.asList("org.eclipse.", "org.apache.felix.scr",
            "org.osgi.service.", "org.osgi.util.", "org.osgi.namespace.", "com.ibm.icu", "com.sun.jna",
            "jakarta.annotation", "jakarta.inject", "org.apache.commons.commons-io");

    /** Bundles that the framework starts itself, with their start levels. */
    private static final Map<String, String> STARTED = Map.of("org.apache.felix.scr", "@2:start",
            "org.eclipse.equinox.common", "@2:start", "org.eclipse.equinox.event", "@2:start",
            "org.eclipse.core.runtime", "@start");

    private final Path area;

    private Thread uiThread;

    private final CompletableFuture<BundleContext> started = new CompletableFuture<BundleContext>();

    private volatile Throwable failure;

    private Class<?> application;

    public WorkbenchHost(Path area) {
        this.area = area.toAbsolutePath();
    }

    /**
     * Starts the framework and the workbench on a thread of its own, which becomes the UI thread, and waits
     * until the workbench is running.
     */
    public void start() throws Exception {
        deleteTree(area);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.install.area", area.toUri().toString());
        properties.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
        properties.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
        properties.put("osgi.user.area", area.resolve("user").toUri().toString());
        properties.put("osgi.bundles", String.join(",", bundles()));
        properties.put("osgi.bundles.defaultStartLevel", "4");
        properties.put("org.osgi.framework.system.packages.extra", JCo.class.getPackage().getName());
        properties.put("eclipse.application", HOST_BUNDLE + ".app");
        properties.put("eclipse.consoleLog", "true");
        properties.put("osgi.clean", "true");

        uiThread = new Thread(() -> {
            try {
                EclipseStarter.setInitialProperties(properties);
                started.complete(EclipseStarter.startup(new String[0], null));
                EclipseStarter.run(null);
            } catch (Throwable e) {
                failure = e;
                started.completeExceptionally(e);
            } finally {
                try {
                    EclipseStarter.shutdown();
                } catch (Exception e) {
                    if (failure == null)
                        failure = e;
                }
            }
        }, "workbench");
        uiThread.start();

        Bundle host = Arrays.stream(started.get(2, TimeUnit.MINUTES).getBundles())
                .filter(b -> HOST_BUNDLE.equals(b.getSymbolicName())).findFirst()
                .orElseThrow(() -> new IllegalStateException("bundle " + HOST_BUNDLE + " is not installed"));
        application = host.loadClass(APPLICATION);
        while (!(Boolean) call("awaitStarted", 1000L)) {
            if (!uiThread.isAlive())
                throw new IllegalStateException("the workbench ended before it was running", failure);
        }
    }

    /**
     * Calls a static method of {@link WorkbenchHostApplication} as loaded in the host bundle; the arguments and
     * the result are of java.* types only.
     */
    public Object call(String method, Object... args) throws Exception {
        for (Method m : application.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception)
                        throw (Exception) e.getCause();
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Closes the workbench and waits until the framework is shut down. */
    public void stop() throws Exception {
        if (uiThread == null)
            return;
        if (application != null && uiThread.isAlive())
            call("closeWorkbench");
        uiThread.join(TimeUnit.MINUTES.toMillis(1));
        if (failure != null)
            throw new IllegalStateException("the workbench failed", failure);
    }

    private List<String> bundles() throws IOException {
        List<String> bundles = new ArrayList<String>();
        List<Path> batik = new ArrayList<Path>();
        List<Path> jxpath = new ArrayList<Path>();
        for (Path entry : classPath()) {
            String name = entry.getFileName().toString();
            if (!name.endsWith(".jar")) {
                continue;
            }
            if (name.startsWith("batik-") || name.startsWith("xml-apis-ext-") || name.startsWith("xmlgraphics-commons-")
                    || name.startsWith("commons-logging-")) {
                batik.add(entry);
                continue;
            }
            if (name.startsWith("commons-jxpath-")) {
                jxpath.add(entry);
                continue;
            }
            String symbolicName = symbolicName(entry);
            if (symbolicName == null || symbolicName.equals("org.eclipse.osgi")
                    || PLATFORM_BUNDLES.stream().noneMatch(symbolicName::startsWith)) {
                continue;
            }
            bundles.add("reference:" + entry.toUri() + STARTED.getOrDefault(symbolicName, ""));
        }
        bundles.add(reference(wrap("org.apache.batik.css", batik)));
        bundles.add(reference(wrap("org.apache.commons.jxpath", jxpath)));
        bundles.add(reference(plugin()));
        bundles.add(reference(host()));
        return bundles;
    }

    private static List<Path> classPath() {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        return Arrays.stream(classPath.split(File.pathSeparator)).filter(s -> !s.isEmpty()).map(Path::of)
                .collect(Collectors.toList());
    }

    private static String symbolicName(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String value = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            return value == null ? null : value.split(";")[0].trim();
        }
    }

    private static String reference(Path dir) {
        return "reference:" + dir.toUri();
    }

    /**
     * A bundle of plain jars, at the version of the jar named by its symbolic name's last part; each jar's
     * packages are exported at that jar's version, and their own imports are resolved at run time.
     */
    private Path wrap(String symbolicName, List<Path> jars) throws IOException {
        String main = symbolicName.substring(symbolicName.lastIndexOf('.') + 1);
        String version = jars.stream().filter(j -> j.getFileName().toString().matches(".*-" + main + "-[0-9].*"))
                .findFirst().map(WorkbenchHost::version)
                .orElseThrow(() -> new IllegalStateException("no jar on the class path for " + symbolicName));
        TreeSet<String> exports = new TreeSet<String>();
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class") && name.indexOf('/') > 0 && !name.startsWith("META-INF/"))
                        exports.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.') + ";version=\"" + version(jar) + "\"");
                }
            }
        }
        Path dir = area.resolve("bundles").resolve(symbolicName);
        writeManifest(dir, "Manifest-Version: 1.0\n"
                + "Bundle-ManifestVersion: 2\n"
                + "Bundle-SymbolicName: " + symbolicName + "\n"
                + "Bundle-Version: " + version + "\n"
                + "Bundle-ClassPath: " + jars.stream().map(j -> "external:" + j.toAbsolutePath()).collect(Collectors.joining(",")) + "\n"
                + "Export-Package: " + String.join(",", exports) + "\n"
                + "DynamicImport-Package: *\n");
        return dir;
    }

    /** The version in a jar's name, such as 1.17 in batik-css-1.17.jar. */
    private static String version(Path jar) {
        return jar.getFileName().toString().replaceAll("^.*?-([0-9]+(\\.[0-9]+)*)\\.jar$", "$1");
    }

    /** The plug-in as it is shipped: its manifest and plugin.xml beside its built classes and resources. */
    private Path plugin() throws IOException {
        Path dir = area.resolve("bundles").resolve(PLUGIN_DIR);
        Path classes = classesOf(PLUGIN_PACKAGE_DIR + "/internal/Activator.class");
        copyTree(classes.resolve(PLUGIN_PACKAGE_DIR), dir.resolve(PLUGIN_PACKAGE_DIR));
        Files.createDirectories(dir.resolve("META-INF"));
        Files.copy(Path.of(PLUGIN_DIR, "META-INF", "MANIFEST.MF"), dir.resolve("META-INF").resolve("MANIFEST.MF"));
        Files.copy(Path.of(PLUGIN_DIR, "plugin.xml"), dir.resolve("plugin.xml"));
        return dir;
    }

    /** The bundle of the host application, on the class folder of this class. */
    private Path host() throws IOException {
        Path classes = classesOf(APPLICATION.replace('.', '/') + ".class");
        Path dir = area.resolve("bundles").resolve(HOST_BUNDLE);
        writeManifest(dir, "Manifest-Version: 1.0\n"
                + "Bundle-ManifestVersion: 2\n"
                + "Bundle-SymbolicName: " + HOST_BUNDLE + ";singleton:=true\n"
                + "Bundle-Version: 1.0.0\n"
                + "Bundle-ClassPath: external:" + classes + "\n"
                + "Require-Bundle: org.eclipse.ui,org.eclipse.core.runtime,org.eclipse.equinox.app\n");
        Files.write(dir.resolve("plugin.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<?eclipse version=\"3.4\"?>\n"
                + "<plugin>\n"
                + "   <extension id=\"app\" point=\"org.eclipse.core.runtime.applications\">\n"
                + "      <application><run class=\"" + APPLICATION + "\"/></application>\n"
                + "   </extension>\n"
                + "</plugin>\n").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** The class folder that holds the named resource. */
    private static Path classesOf(String resource) {
        URL url = ClassLoader.getSystemResource(resource);
        if (url == null || !"file".equals(url.getProtocol()))
            throw new IllegalStateException(resource + " is not in a class folder: " + url);
        try {
            Path path = Path.of(url.toURI());
            for (int i = resource.split("/").length; i > 0; i--)
                path = path.getParent();
            return path;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeManifest(Path dir, String manifest) throws IOException {
        Files.createDirectories(dir.resolve("META-INF"));
        Files.write(dir.resolve("META-INF").resolve("MANIFEST.MF"), manifest.getBytes(StandardCharsets.UTF_8));
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /**
     * Opens the preference page in the workbench; the run ends when the dialog is closed. The folder of the run
     * is the first argument, target/workbench-host without one.
     */
    public static void main(String[] args) throws Exception {
        WorkbenchHost host = new WorkbenchHost(Path.of(args.length > 0 ? args[0] : "target/workbench-host"));
        host.start();
        try {
            host.call("showPage");
        } finally {
            host.stop();
        }
        System.out.println("trace level " + JCo.getTraceLevel() + ", trace path " + JCo.getTracePath());
    }
}
