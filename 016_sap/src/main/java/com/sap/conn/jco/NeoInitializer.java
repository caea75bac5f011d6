/*
 * Finds a runtime factory class by name through reflection, calls its static no-argument
 * getRuntime method, and installs the returned JCoInterface with JCo.setRuntime. A missing factory
 * class becomes a JCoException with code 136. If getRuntime fails with a LinkageError, a
 * diagnostic message built from 32/64-bit and Windows checks is logged at info level and thrown as
 * a RuntimeException. Any other failure inside getRuntime is rethrown as the original
 * InvocationTargetException.
 */
package com.sap.conn.jco;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Initializes the JCo runtime for the Neo environment.
 */
public class NeoInitializer {

	public NeoInitializer() {
	}

	/**
	 * Initialize JCoInterface for NEO environment.
	 */
	public void initJCoRuntime() throws JCoException, NoSuchMethodException, InvocationTargetException,
			IllegalAccessException {
		Logger.getLogger("com.sap.conn.jco").debug("initialising JCoRuntime");

		Class<?> runtimeFactoryClass = null;
		try {
			runtimeFactoryClass = Class.forName("com.sap.conn.jco.rt.neo.NeoRuntimeFactory");
		} catch (ClassNotFoundException e) {
			throw new JCoException(136, "JCo runtime bundle is not available - missing NeoRuntimeFactory.", e);
		}

		try {
			Method getRuntime = runtimeFactoryClass.getMethod("getRuntime");
			// Passing null works only because getRuntime is static; the cast throws
			// ClassCastException if the result is not a JCoInterface.
			JCoInterface runtime = (JCoInterface) getRuntime.invoke(null);
			JCo.setRuntime(runtime);
			Logger.getLogger("com.sap.conn.jco").debug("finished initialization of JCoRuntime");
		} catch (InvocationTargetException e) {
			Throwable target = e.getTargetException();
			// The cast to Error holds because LinkageError extends Error, and processLoadError
			// always throws, so this path never returns normally.
			if (target instanceof LinkageError) // if there is a linkage problem then try to print a better system information
				processLoadError((Error) target);
			else
				throw e;
		}

	}

	private void processLoadError(Error e) {
		StringBuilder out = new StringBuilder();
		String lineEnd = System.getProperty("line.separator");

		out.append("Cannot load the JCo native library. (exception ").append(e.toString()).append(")").append(lineEnd);
		out.append("If you don't develop a JCo scenario for HANA Cloud, you can ignore this issue.").append(lineEnd);

		// The Windows advice is reached only on a 64-bit JVM; a 32-bit JVM gets only the advice to
		// switch.
		if (!is64BitPlatform()) {
			out.append("The Java VM running now is a 32bit variant.").append(lineEnd);
			out.append("Please use a 64bit JVM instead, if you want to develop JCo scenarios.").append(lineEnd);
		} else {
			if (isWindowsPlatform()) {
				out.append("Check if you have installed the Visual Studio 2010 runtime libraries in the correct version. (vcredist.msi)").append(lineEnd);
				out.append("The 64bit msi can be downloaded from http://www.microsoft.com/download/en/details.aspx?id=14632");
				out.append(lineEnd);
			}
		}
		Logger.getLogger("com.sap.conn.jco").info(out.toString());
		throw new RuntimeException(out.toString(), e);
	}

	private boolean isWindowsPlatform() {
		String osName = System.getProperty("os.name");
		// Locale.ENGLISH keeps the lowercasing stable, since under a Turkish locale the "I" in
		// "WINDOWS" would become a dotless i and fail the match.
		String osNameLowerCase = osName.toLowerCase(Locale.ENGLISH);
		return osNameLowerCase.startsWith("windows");
	}

	private boolean is64BitPlatform() {
		final String knownDataModel = System.getProperty("sun.arch.data.model");
		// Any value containing "64" counts, so "64" gives true and "32" gives false.
		if (knownDataModel != null)
			return knownDataModel.indexOf("64") > -1;
		else {
			// Fallback when the data-model property is absent: "amd64" or "x86_64" gives true,
			// while "x86" gives false.
			final String arch = System.getProperty("os.arch");
			return arch.indexOf("64") > -1;
		}
	}

}
