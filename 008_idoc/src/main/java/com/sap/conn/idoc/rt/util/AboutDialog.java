package com.sap.conn.idoc.rt.util;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Base of the About programs: a title and sections of named entries, printed to standard output
 * by show. Subclasses fill the sections in their constructor.
 */
public class AboutDialog
{
	/**
	 * A titled group of entries, printed in the order they were added.
	 */
	public static class Section
	{
		private final String name;
		private final ArrayList<String[]> entries = new ArrayList<String[]>();

		public Section(String name)
		{
			this.name = name;
		}

		public void addEntry(String key, String value)
		{
			entries.add(new String[] { key, value });
		}
	}

	private final String title;
	private final ArrayList<Section> sections = new ArrayList<Section>();

	public AboutDialog(String title)
	{
		this.title = title;
	}

	public void addSection(Section section)
	{
		sections.add(section);
	}

	/**
	 * @return the archive or class folder this class (the subclass actually instantiated) was
	 * loaded from, or null if it cannot be told
	 */
	protected String getOwnFilePath()
	{
		return getFilePathToClass(getClass());
	}

	/**
	 * @return the canonical path of the archive or class folder holding cls, or null on any failure
	 */
	protected String getFilePathToClass(Class<?> cls)
	{
		String filepath = null;
		try {
			final String rsc = cls.getName().replace('.', '/') + ".class";
			URL url = cls.getClassLoader().getResource(rsc);
			String ptc = url != null ? url.getProtocol() : null;
			// OSGi bundle URLs are resolved reflectively, so no Eclipse classes are needed at
			// compile time.
			if ("bundleresource".equals(ptc)) {
				Class<?> classURLResolver;
				try {
					classURLResolver = cls.getClassLoader().loadClass("org.eclipse.core.runtime.FileLocator");
				}
				catch (Throwable t) {
					classURLResolver = cls.getClassLoader().loadClass("org.eclipse.core.runtime.Platform");
				}
				Method methodResolve = classURLResolver.getDeclaredMethod("resolve", new Class[] { URL.class });
				url = (URL) methodResolve.invoke(classURLResolver, new Object[] { url });
				ptc = url.getProtocol();
			}
			if ("jar".equals(ptc) || "file".equals(ptc)) {
				filepath = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
				// Cuts the resource name off, plus "!/" for jar URLs or "/" for file URLs.
				filepath = filepath.substring(0, filepath.length() - rsc.length() - ("jar".equals(ptc) ? 2 : 1));
				if (filepath.startsWith("jar:")) {
					filepath = filepath.substring(4);
				}
				if (filepath.startsWith("file:")) {
					filepath = filepath.substring(5);
				}
				filepath = new File(filepath).getCanonicalPath();
			}
		}
		catch (Throwable ex) {
			filepath = null;
		}
		return filepath;
	}

	/**
	 * Prints the title and every section to standard output. The keys of a section are padded to
	 * one width; further lines of a multi-line value are indented below it. The arguments are not
	 * evaluated.
	 */
	public void show(String[] args)
	{
		print(System.out);
	}

	protected void print(PrintStream out)
	{
		out.println(title);
		StringBuilder line = new StringBuilder(title.length());
		for (int i = 0; i < title.length(); i++)
			line.append('=');
		out.println(line);
		for (Section section : sections) {
			out.println();
			out.println(section.name);
			int width = 0;
			for (String[] entry : section.entries)
				width = Math.max(width, entry[0].length());
			for (String[] entry : section.entries) {
				line.setLength(0);
				line.append("  ").append(entry[0]);
				while (line.length() < width + 2)
					line.append(' ');
				line.append(" : ");
				int indent = line.length();
				String[] valueLines = String.valueOf(entry[1]).split("\r?\n");
				for (int i = 0; i < valueLines.length; i++) {
					if (i > 0) {
						line.setLength(0);
						while (line.length() < indent)
							line.append(' ');
					}
					line.append(valueLines[i]);
					out.println(line);
				}
			}
		}
	}
}
