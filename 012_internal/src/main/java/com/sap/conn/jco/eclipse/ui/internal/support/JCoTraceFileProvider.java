/*
 * Supplies JCo trace files to a support-information collector. For the trace-files data ID, the
 * trace directory comes from JCo's configured path or the plug-in default. Matching files are
 * listed and each is opened as a stream keyed by its bare file name. A missing or non-directory
 * path yields an empty map.
 */
package com.sap.conn.jco.eclipse.ui.internal.support;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.eclipse.ui.internal.Activator;
import com.sap.ide.support.collector.InformationProviderAdapter;
import com.sap.ide.support.collector.InformationProviderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class JCoTraceFileProvider extends InformationProviderAdapter {

    final static String DATA_ID_TRACE_FILES = "com.sap.conn.jco.eclipse.ui.traceFiles";

    public Map<IPath, InputStream> getData(String dataId, IProgressMonitor monitor) throws InformationProviderException {
        // Any other data ID returns null, so callers must tell an unsupported ID apart from an
        // empty result.
        if (DATA_ID_TRACE_FILES.equals(dataId))
            return collectTraceFiles();
        else
            return null;
    }

    private Map<IPath, InputStream> collectTraceFiles() {
        File[] traceFiles = findTraceFiles();
        // Capacity equals the file count with load factor 1.0, so every entry fits without
        // resizing, and the order follows listFiles.
        Map<IPath, InputStream> jcoTraceInputStreams = new LinkedHashMap<IPath, InputStream>(traceFiles.length, 1.0f);
        for (File traceFile: traceFiles) {
            try {
                InputStream traceFileInputStream = new FileInputStream(traceFile);
                jcoTraceInputStreams.put(new Path(traceFile.getName()), traceFileInputStream);
            } catch (IOException e) {
                // A file that cannot be opened is logged and skipped, and the remaining files are
                // still returned.
                Activator.logError(e, e.getMessage());
            }
        }
        return jcoTraceInputStreams;
    }

    private File[] findTraceFiles() {
        String traceDir = jcoTracePath();
        if (traceDir != null) {
            File[] traceFiles = new File(traceDir).listFiles(new JCoTraceFileFilter());
            if (traceFiles != null)
                return traceFiles;
        }
        // listFiles returns null on an I/O error, so that case and a missing directory both give
        // an empty array.
        return new File[] {};
    }

    static String jcoTracePath() {
        String tracePath = JCo.getTracePath();
        if (tracePath == null)
            tracePath = Activator.defaultJCoTracePath();
        if (tracePath != null && new File(tracePath).isDirectory())
            return tracePath;
        else
            return null;
    }

    private static final class JCoTraceFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // The match is case-sensitive: JCO_1.trc and jco_rfc.trc are accepted, while JCO_1.log
            // and jco_1.trc are rejected.
            if ((name.startsWith("JCO") || name.startsWith("CPIC") || name.startsWith("jco_rfc")) && name.endsWith(".trc"))
                return true;
            else
                return false;
        }

    }
}
