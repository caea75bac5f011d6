/*
 * Drives the plug-in's preference page inside a running workbench through WorkbenchHost, calling
 * the host application's static methods by name, and checks that what the page shows and what OK
 * applies agree with the JCo trace settings. The page reads and writes the process-wide JCo trace
 * level, trace path and the cpic.trace and jrfc.trace properties, so each test saves the level and
 * path before it runs and restores them after. When no DISPLAY variable is set, the assumption in
 * startWorkbench aborts every test in the class instead of failing it.
 */
package com.sap.conn.jco.eclipse.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.eclipse.ui.host.WorkbenchHost;

/**
 * The preference page in its host, a workbench started from the platform bundles (needs an X display, e.g. Xvfb).
 */
class JCoPreferencePageTest {

    /**
     * The workbench's data area; the restore-defaults test expects the default trace folder to be
     * the .metadata folder in this area's workspace subfolder.
     */
    static final Path AREA = Path.of("target", "workbench-host").toAbsolutePath();

    static WorkbenchHost host;

    int savedLevel;

    String savedPath;

    @BeforeAll
    static void startWorkbench() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY: the workbench needs an X server such as Xvfb");
        host = new WorkbenchHost(AREA);
        host.start();
    }

    @AfterAll
    static void stopWorkbench() throws Exception {
        // Still null when the DISPLAY assumption aborted startWorkbench, so there is nothing to
        // stop.
        if (host != null)
            host.stop();
    }

    @BeforeEach
    void saveTrace() {
        savedLevel = JCo.getTraceLevel();
        savedPath = JCo.getTracePath();
    }

    @AfterEach
    void restoreTrace() {
        // setTrace changes global state, so without this a later test would start from this test's
        // level and folder.
        JCo.setTrace(savedLevel, savedPath);
    }

    /** The number an entry of a trace-level combo stands for: "3", "3 - NAME" or "3 - ?". */
    static String level(String entry) {
        // Keeps the text before the first space: "3 - NAME" gives "3", and a bare "3" stays "3".
        return entry.split(" ")[0];
    }

    @SuppressWarnings("unchecked")
    @Test
    void okAppliesTheChosenTraceLevelsAndFolder(@TempDir Path before, @TempDir Path chosen) throws Exception {
        // Keeps the current level but sets a fresh folder, so the page shows a known path that
        // differs from the one chosen later.
        JCo.setTrace(savedLevel, before.toString());
        int level = JCo.getTraceLevel();

        List<String> shown = (List<String>) host.call("openPage");
        assertEquals(String.valueOf(level), level(shown.get(0)));
        // An unset property is expected to show as level 0.
        assertEquals(JCo.getProperty("cpic.trace") == null ? "0" : JCo.getProperty("cpic.trace"), level(shown.get(1)));
        assertEquals(JCo.getProperty("jrfc.trace") == null ? "0" : JCo.getProperty("jrfc.trace"), level(shown.get(2)));
        assertEquals(before.toString(), shown.get(3));

        List<String> choices = (List<String>) host.call("traceLevelChoices");
        // Takes the first entry whose number differs from the current level, so pressing OK has to
        // change the level.
        String other = choices.stream().filter(c -> !level(c).equals(String.valueOf(level))).findFirst()
                .orElseThrow(() -> new AssertionError("the trace-level combo offers no other level: " + choices));
        host.call("choose", other, chosen.toString());
        // A CPIC level different from the one shown: "1", or "2" when "1" was already shown.
        String cpic = level(shown.get(1)).equals("1") ? "2" : "1";
        host.call("chooseBeside", "CPIC trace level:", cpic);
        host.call("pressOk");

        assertEquals(Integer.parseInt(level(other)), JCo.getTraceLevel());
        assertEquals(chosen.toString(), JCo.getTracePath());
        assertEquals(cpic, JCo.getProperty("cpic.trace"));
        // The JRFC combo was left alone, so OK must write back the level it showed, e.g. "0" for a
        // property that was unset.
        assertEquals(level(shown.get(2)), JCo.getProperty("jrfc.trace"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void restoreDefaultsShowsLevelZeroAndTheLogFolder(@TempDir Path before) throws Exception {
        JCo.setTrace(savedLevel, before.toString());
        String logFolder = AREA.resolve("workspace").resolve(".metadata").toString();

        host.call("openPage");
        List<String> shown = (List<String>) host.call("pressRestoreDefaults");
        // Only the first combo's entry is cut down to its number; the CPIC and JRFC combos are
        // compared by their whole text, which must be exactly "0".
        assertEquals(List.of("0", "0", "0", logFolder), List.of(level(shown.get(0)), shown.get(1), shown.get(2), shown.get(3)));
        host.call("pressOk");

        assertEquals(0, JCo.getTraceLevel());
        assertEquals(logFolder, JCo.getTracePath());
        assertEquals("0", JCo.getProperty("cpic.trace"));
        assertEquals("0", JCo.getProperty("jrfc.trace"));
    }
}
