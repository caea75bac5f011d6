/*
 * Builds an about dialog for the IDoc and JCo libraries. The constructor collects each library's
 * version and archive path, turns any failure into stack-trace text, and adds the results as
 * sections to the inherited dialog, which main then shows. The JCo class is found by name and its
 * version is read through reflection, so an absent JCo library becomes an error entry rather than
 * stopping construction.
 */
package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.rt.util.AboutDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

//  ==================================================================================================================================
/**
 *   About specific implementation class for IDoc
 *    See namespace com.sap.conn.idoc.rt.util for general class description
 */
public final class About extends AboutDialog
{
  
  private static final String NOT_FOUND = "not found";
  private static final String UNKNOWN   = "unknown";

  //  --------------------------------------------------------------------------------------------------------------------------------
  public About()
  {
    super("SAP Java IDoc Class Library");

    // These placeholders stay in the dialog whenever the lookups below throw before assigning.
    String idoc_path = NOT_FOUND;
    String jco_path  = NOT_FOUND;
    
    // Fixed fallback that is shown only if JCoIDoc.getVersion fails; if the path lookup succeeds
    // first, the real path is still kept.
    String idoc_version = "3.0.10 (2013-08-15)";
    String jco_version = UNKNOWN;
    
    String idoc_error = null;
    String jco_error = null;

    try {
      idoc_path = getOwnFilePath();
      idoc_version = JCoIDoc.getVersion();
    }
    catch (Throwable t) {
      // The stack trace is rendered into a string so it can appear as a dialog entry, and it is
      // also printed to standard output.
      StringWriter sw = new StringWriter();
      PrintWriter  pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      pw.close();
      idoc_error = sw.toString();
      System.out.println(idoc_error);
    }

    try {
      Class<?> jcoClass = Class.forName("com.sap.conn.jco.JCo");

      jco_path = getFilePathToClass(jcoClass);

      // getVersion is invoked as a static method with no arguments, so null is passed as the
      // target.
      Method getVersionM = jcoClass.getMethod("getVersion", (Class[])null);
      jco_version = (String) getVersionM.invoke(null);
    }
    catch (Throwable t) {
      StringWriter sw = new StringWriter();
      PrintWriter  pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      pw.close();
      jco_error = sw.toString();
      System.out.println(jco_error);
    }

    Section section = new Section("Versions");
    section.addEntry("IDoc API", idoc_version);
    section.addEntry("JCo API", jco_version);
    addSection(section);
    
    section = new Section("Library Paths");
    section.addEntry("Path to IDoc archive", idoc_path);
    section.addEntry("Path to JCo archive", jco_path);
    addSection(section);

    // The Initialization section appears only when at least one of the two lookups failed.
    if (idoc_error != null || jco_error != null) {
      section = new Section("Initialization");
      if (idoc_error != null) {
        section.addEntry("IDoc error", idoc_error);
      }
      if (jco_error != null) {
        section.addEntry("JCo error", jco_error);
      }
      addSection(section);
    }

  }

  //  --------------------------------------------------------------------------------------------------------------------------------
  public static void main(String[] args)
  {
    (new About()).show(args);
  }

}
// END: About.java
