/*
 * Command-line tool that fills a JCo repository with metadata and can persist it, run by main as a
 * fixed sequence of steps on one RepoUtil instance. parseArgs fills the option fields and name
 * lists, initEnvironment sets JCo properties and trace, and initRepository picks a
 * destination-backed or custom repository. The repository can then be loaded from a file, queried
 * for the named structures, classes and function modules, saved to a file, and used to execute
 * function modules. The steps share state through the instance fields, and each step's failure
 * handler prints the stack trace to standard output and ends the process with exit code 0.
 */
package com.sap.conn.jco.support;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.rt.BasicRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * This utility allows the usage of some of the JCo repository features via a
 * simple command line interface.
 * </p>
 */
public class RepoUtil {

    // program arguments
    private int execArg = -1;
    /**
     * Numeric options use -1 to mean "not given", so a negative value skips the related setup in
     * initEnvironment and main.
     */
    private int traceArg = -1;
    private int turboArg = -1;
    /**
     * String options stay null when absent; main tests these fields, not the parsed lists, to
     * decide which steps and messages to run.
     */
    private String destArg = null;
    private String rfmArg = null;
    private String structArg = null;
    private String classArg = null;
    private String loadArg = null;
    private String saveArg = null;

    // variables
    JCoDestination destination = null;
    /**
     * Set by initRepository and used by every later step; the cast to BasicRepository is needed
     * for load, save and the cache lookups.
     */
    BasicRepository repository = null;
    /**
     * Holds the system ID reported by the destination, or a placeholder text when no destination
     * is given; it is only used in console output.
     */
    String sid = null;
    /**
     * Filled by parseArgs from the comma-separated option values; the query methods iterate over
     * these lists in the given order.
     */
    List<String> rfms = new ArrayList<String>();
    List<String> structs = new ArrayList<String>();
    List<String> classes = new ArrayList<String>();
    /**
     * Non-null only after queryAll has run (turbo above 1), which switches the query methods from
     * repository getters to cache lookups and supplies per-name error texts.
     */
    JCoRepositoryQueryResult queryResult = null;

    // print usage infos
    private static void printUsage() {
        System.out.println("RepoUtil");
        System.out.println("========");
        System.out.println("A small JCo utility for querying RFC meta data and creating a JCoRepository.");
        System.out.println();
        System.out.println("Usage:");
        System.out.println("  java -cp <JCo3Path>/sapjco3.jar com.sap.conn.jco.support.RepoUtil [options]");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  dest=<name>                - the destination to use for querying the RFC meta data; the destination properties will be read");
        System.out.println("                               from the file '<name>.jcoDestination'");
        System.out.println("  rfm=<name>[,<name>,...]    - the remote-enabled function module name(s) to query");
        System.out.println("  struct=<name>[,<name>,...] - the structure and/or record name(s) to query");
        System.out.println("  class=<name>[,<name>,...]  - the class name(s) to query");
        System.out.println("  load=< file>                - preload the repository with the data from the specified file before querying the RFC meta data");
        System.out.println("  save=< file>                - save all the repository data to the specified file at the end");
        System.out.println("  exec=[0..2]                - execute the queried (1) or all cached (2) remote-enabled function modules with parameter default values");
        System.out.println("  trace=[0..10]              - activate the JCo trace with the specified trace level (1..10)");
        System.out.println("  turbo=[0..3]               - use the repository roundtrip optimization mode with querying one object per RFC request (1)");
        System.out.println("                               or all objects with one RFC request (2) and resolving all object types afterwards (3)");
        // Exits the process, so main does not continue after showing usage.
        System.exit(0);
    }

    // parse program arguments
    private void parseArgs(String[] args) {
        try {
            // look for flag names in argument list
            String key;
            String value;
            for (int i = 0; i < args.length; i++) {
                int idx = args[i].indexOf('=');
                // Only "key=value" arguments with a non-empty value are used: "rfm=" and "rfm" are
                // ignored, while "rfm=A" sets rfmArg. Keys match case-insensitively, unknown keys
                // are skipped, and a repeated key overwrites the earlier value.
                if ((idx >= 0) && (idx != args[i].length() - 1)) {
                    key = args[i].substring(0, idx);
                    value = args[i].substring(idx + 1);
                    if ("dest".equalsIgnoreCase(key)) {
                        destArg = value;
                    } else if ("rfm".equalsIgnoreCase(key)) {
                        rfmArg = value;
                    } else if ("struct".equalsIgnoreCase(key)) {
                        structArg = value;
                    } else if ("class".equalsIgnoreCase(key)) {
                        classArg = value;
                    } else if ("load".equalsIgnoreCase(key)) {
                        loadArg = value;
                    } else if ("save".equalsIgnoreCase(key)) {
                        saveArg = value;
                    } else if ("exec".equalsIgnoreCase(key)) {
                        // A non-numeric value makes parseInt throw NumberFormatException, which
                        // the outer catch turns into a stack trace and exit.
                        execArg = Integer.parseInt(value);
                    } else if ("trace".equalsIgnoreCase(key)) {
                        traceArg = Integer.parseInt(value);
                    } else if ("turbo".equalsIgnoreCase(key)) {
                        turboArg = Integer.parseInt(value);
                    }
                }
            }

            // extract names from option arguments
            StringTokenizer tokenizer = null;
            if (rfmArg != null) {
                // StringTokenizer drops empty tokens, so "A,,B" yields A and B; spaces around
                // names are not trimmed.
                tokenizer = new StringTokenizer(rfmArg, ",");
                while (tokenizer.hasMoreTokens()) {
                    rfms.add(tokenizer.nextToken());
                }
            }
            if (structArg != null) {
                tokenizer = new StringTokenizer(structArg, ",");
                while (tokenizer.hasMoreTokens()) {
                    structs.add(tokenizer.nextToken());
                }
            }
            if (classArg != null) {
                tokenizer = new StringTokenizer(classArg, ",");
                while (tokenizer.hasMoreTokens()) {
                    classes.add(tokenizer.nextToken());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(0);
        }
    }

    // set JCo system properties and activate trace if necessary
    private void initEnvironment() {
        // Turbo 0 writes "0" and any value from 1 upward writes "1"; the difference between levels
        // 1, 2 and 3 is handled later by main and the query methods, not by this property.
        if (turboArg >= 0) {
            if (turboArg == 0) {
                JCo.setProperty("jco.use_repository_roundtrip_optimization", "0");
            } else {
                JCo.setProperty("jco.use_repository_roundtrip_optimization", "1");
            }
        }
        if (traceArg >= 0) {
            // Trace is activated with the given level and "." as the trace path; the default -1
            // leaves tracing unchanged.
            JCo.setTrace(traceArg, ".");
        }
    }

    // initialize JCo destination or create custom repository
    private void initRepository() {
        try {
            if (destArg != null) {
                // Creating the destination and repository here, after initEnvironment, means the
                // properties set there are already in place.
                destination = JCoDestinationManager.getDestination(destArg);
                repository = (BasicRepository) destination.getRepository();
                sid = destination.getAttributes().getSystemID();
            } else {
                // Without a destination, a custom repository named CUSTOM is used and destination
                // stays null; main then skips all querying.
                repository = (BasicRepository) JCo.createCustomRepository("CUSTOM");
                sid = "<not specified>";
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(0);
        }
    }

    // preload repository from file
    private void loadRepository() {
        BufferedReader reader = null;
        try {
            System.out.print("Loading repository ");
            System.out.print(repository.getName());
            System.out.print(" from file '");
            System.out.print(loadArg);
            System.out.print("'...");
            // The file is read as UTF-8, the same charset saveRepository writes, so a saved file
            // can be reloaded with load=.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(loadArg), StandardCharsets.UTF_8));
            repository.load(reader);
            // On success the reader is closed here; on failure the catch closes it and ignores any
            // close error before exiting.
            reader.close();
            System.out.println(" done");
            System.out.println();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            System.exit(0);
        }
    }

    // save repository to file
    private void saveRepository() {
        BufferedWriter writer = null;
        try {
            System.out.println();
            System.out.print("Saving repository ");
            System.out.print(repository.getName());
            System.out.print(" to file '");
            System.out.print(saveArg);
            System.out.print("'...");
            // Creating the FileOutputStream creates or overwrites the target file before any
            // repository data is written.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveArg), StandardCharsets.UTF_8));
            repository.save(writer);
            writer.close();
            System.out.println(" done");
            System.out.println();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
            System.exit(0);
        }
    }

    // query all RFMs, structures, and classes with one RFC
    private void queryAll() {
        try {
            // A single call covers all three name lists; its result lets the per-type methods read
            // from the cache and report a per-name error instead of querying again.
            queryResult = JCo.queryMetaDataSet(repository, rfms, structs, classes);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(0);
        }
    }

    // query structures (tables)
    private void queryStructs() {
        try {
            String structName;
            JCoRecordMetaData struct;
            for (Iterator<String> iterator = structs.iterator(); iterator.hasNext();) {
                structName = iterator.next();
                // Without a bulk result the repository getter is used, which may fetch from the
                // backend; after queryAll only the cache is read, so a name that failed in the
                // bulk query comes back null.
                struct = queryResult == null ? repository.getRecordMetaData(structName) : repository.getRecordMetaDataFromCache(structName);
                if (struct == null) {
                    System.out.println();
                    System.out.print("Record ");
                    System.out.print(structName);
                    System.out.print(' ');
                    // The error text comes from the bulk result when present, otherwise a fixed
                    // "not found".
                    System.out.println(queryResult != null ? queryResult.getTypeQueryError(structName) : "not found");
                } else {
                    System.out.println();
                    System.out.print("Record: ");
                    System.out.println(struct.toString());
                    // For turbo=3 the non-cache getter is called again for a name already found in
                    // the cache, and its return value is discarded.
                    if (turboArg > 2) {
                        repository.getRecordMetaData(structName);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(0);
        }
    }

    // query classes
    private void queryClasses() {
        try {
            String className;
            JCoClassMetaData clazz;
            for (Iterator<String> iterator = classes.iterator(); iterator.hasNext();) {
                className = iterator.next();
                // Same cache-or-fetch choice as in queryStructs, applied to class metadata.
                clazz = queryResult == null ? repository.getClassMetaData(className) : repository.getClassMetaDataFromCache(className);
                if (clazz == null) {
                    System.out.println();
                    System.out.print("Class ");
                    System.out.print(className);
                    System.out.print(' ');
                    System.out.println(queryResult != null ? queryResult.getClassQueryError(className) : "not found");
                } else {
                    System.out.println();
                    System.out.print("Class: ");
                    System.out.println(clazz.toString());
                    // As for records, turbo=3 repeats the lookup through the non-cache getter and
                    // ignores the result.
                    if (turboArg > 2) {
                        repository.getClassMetaData(className);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(0);
        }
    }

    // query remote-enabled function modules (RFMs)
    private void queryRFMs() {
        try {
            String rfmName;
            JCoFunctionTemplate templ;
            for (Iterator<String> iterator = rfms.iterator(); iterator.hasNext();) {
                rfmName = iterator.next();
                // Same cache-or-fetch choice for function templates; the template's toString
                // output is printed without a label prefix.
                templ = queryResult == null ? repository.getFunctionTemplate(rfmName) : repository.getFunctionTemplateFromCache(rfmName);
                if (templ == null) {
                    System.out.println();
                    System.out.print("Function ");
                    System.out.print(rfmName);
                    System.out.print(' ');
                    System.out.println(queryResult != null ? queryResult.getFunctionQueryError(rfmName) : "not found");
                } else {
                    System.out.println();
                    System.out.println(templ.toString());
                    if (turboArg > 2) {
                        repository.getFunctionTemplate(rfmName);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(0);
        }
    }

    // execute remote-enabled function modules (RFMs) with default values for
    // all parameters
    private void execRFMs() {
        try {
            String[] rfmNames = null;
            // exec=1 runs only the names given with rfm=, exec=2 or higher runs every cached
            // function template name, which includes templates preloaded with load= and those
            // fetched by the queries.
            if (execArg == 1) {
                rfmNames = rfms.toArray(new String[rfms.size()]);
            } else if (execArg > 1) {
                rfmNames = repository.getCachedFunctionTemplateNames();
            } else {
                return;
            }

            // query remote-enabled function module (RFM) metadata
            JCoFunctionTemplate templ;
            JCoFunction function;
            for (int i = 0; i < rfmNames.length; i++) {
                // Each name is looked up again through the repository getter; a null template is
                // skipped without any message.
                templ = repository.getFunctionTemplate(rfmNames[i]);
                if (templ != null) {
                    System.out.println();
                    System.out.print("Executing remote-enabled function module ");
                    System.out.print(rfmNames[i]);
                    System.out.print(" in SAP system ");
                    System.out.print(sid);
                    System.out.print("...");

                    // generate and execute RFC
                    function = templ.getFunction();
                    try {
                        // Runs against destination, which is null when no dest= was given.
                        function.execute(destination);
                        System.out.println(" done");
                    } catch (AbapException abapExc) {
                        System.out.print("caught ");
                        System.out.println(abapExc.toString());
                    } catch (Exception exc) {
                        System.out.print("caught ");
                        exc.printStackTrace(System.out);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(0);
        }
    }

    /**
     * <p>
     * This utility allows the usage of some of the JCo repository features via
     * a simple command line interface.
     * </p>
     *
     * @param args
     *            the argument list
     */
    public static void main(String[] args) {
        // Fewer than two arguments shows usage and exits, so a single option such as "dest=X"
        // alone is not run.
        if (args.length < 2) {
            printUsage();
        }

        // The steps below run in a fixed order: options, environment, repository, optional load,
        // queries, optional save, optional execution; each step relies on fields set by the
        // earlier ones.
        RepoUtil main = new RepoUtil();

        // get attributes from arguments
        main.parseArgs(args);

        // init JCo environment properties and trace
        main.initEnvironment();

        // init JCo destination
        main.initRepository();

        // preload repository if option is specified
        if (main.loadArg != null) {
            // Loading happens before querying, so the preloaded entries are already in the
            // repository when the queries start and when exec=2 collects cached names.
            main.loadRepository();
        }

        // query meta data from the repository
        if (main.destArg != null) {
            // Querying is done only with a destination; with a custom repository the tool can
            // still load, save and execute.
            System.out.print("Querying RFC meta data for ");
            if (main.structArg != null) {
                // Singular or plural is chosen from the number of parsed names, so "struct=A,B"
                // prints "DDIC structures A,B".
                System.out.print(main.structs.size() <= 1 ? "DDIC structure " : "DDIC structures ");
                System.out.print(main.structArg);
            }
            if (main.classArg != null) {
                // "and" goes on a new line only when an earlier group was printed, e.g. class and
                // rfm without struct print a single "and".
                if (main.structArg != null) {
                    System.out.println();
                    System.out.print("and ");
                }
                System.out.print(main.classes.size() <= 1 ? "class " : "classes ");
                System.out.print(main.classArg);
            }
            if (main.rfmArg != null) {
                if (main.structArg != null || main.classArg != null) {
                    System.out.println();
                    System.out.print("and ");
                }
                System.out.print(main.rfms.size() <= 1 ? "remote-enabled function module " : "remote-enabled function modules ");
                System.out.print(main.rfmArg);
            }
            System.out.println();
            System.out.print("from destination ");
            System.out.print(main.destArg);
            System.out.print(" (SID=");
            System.out.print(main.sid);
            System.out.println(")...");

            // Turbo 2 or 3 fetches everything in one bulk request first; turbo 0 or 1 leaves
            // queryResult null, so each name is fetched by the getters one at a time.
            if (main.turboArg > 1) {
                main.queryAll();
            }
            // Each group is queried only when it has at least one name, so an option like
            // "struct=," prints a header but runs no query.
            if (main.structs.size() > 0) {
                main.queryStructs();
            }
            if (main.classes.size() > 0) {
                main.queryClasses();
            }
            if (main.rfms.size() > 0) {
                main.queryRFMs();
            }
        }

        // save repository if option is specified
        if (main.saveArg != null) {
            // Saving after the queries lets the file contain both the preloaded and the newly
            // fetched metadata.
            main.saveRepository();
        }

        // execute remote-enabled function modules (RFMs) if option is specified
        if (main.execArg > 0) {
            // Execution runs after saving, so function calls do not change what is written to the
            // file.
            main.execRFMs();
        }

        // Reached only when no step called System.exit; every failure exits earlier without
        // printing this line.
        System.out.println();
        System.out.println("Finished.");
    }
}
