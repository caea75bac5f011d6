/*
 * Shows the current JCo trace level, the cpic.trace and jrfc.trace levels and the trace directory,
 * read straight from JCo, and writes the user's choices back to JCo when OK is pressed. Every
 * field editor is given the dummy preference name "notUsed", so values never pass through a
 * preference store. The three combos are taken from the shared grid by child index right after
 * each editor is built, which ties their creation order to the layout. The level lists are rebuilt
 * on defaults and OK, and a combo's selection index is read back against the rebuilt list.
 */
package com.sap.conn.jco.eclipse.ui.internal;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.eclipse.ui.internal.i18n.Messages;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Standard SAP Java Connector preference page for Eclipse users.
 */
public class JCoPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    /**
     * Preference page id.
     */
    static final String ID = Activator.PLUGIN_ID + ".prefPage";

    /**
     * Id of the Eclipse tracing page; a link to it is added only when a preference node with this
     * id is registered.
     */
    private static final String ECLIPSE_TRACING_PREFERENCE_PAGE = "org.eclipse.ui.trace.tracingPage";

    /**
     * System property controlling CPIC tracing level.
     */
    private static final String PROPERTY_CPIC_TRACE = "cpic.trace";

    /**
     * System property controlling JRFC tracing level.
     */
    private static final String PROPERTY_JRFC_TRACE = "jrfc.trace";

    /**
     * Kept so the combos can be reached; its values never reach a preference store.
     */
    private ComboFieldEditor traceLevelJcoEditor;

    private ComboFieldEditor traceLevelCpicEditor;

    private ComboFieldEditor traceLevelJrfcEditor;

    /**
     * Set from inside the anonymous editor's createControl and used by performDefaults and
     * performOk.
     */
    Combo traceLevelJcoCombo;

    Combo traceLevelCpicCombo;

    Combo traceLevelJrfcCombo;

    /**
     * Holds the trace directory that performOk passes to JCo.setTrace.
     */
    DirectoryFieldEditor tracePathEditor;

    /**
     * Orders label/value rows by the integer in index 1; a TreeSet built with it treats rows with
     * the same value as duplicates.
     */
    private static final class TraceLevelSorter implements Comparator<String[]> {
        @Override
        public int compare(String[] s1, String[] s2) {
            int level1 = Integer.parseInt(s1[1]);
            int level2 = Integer.parseInt(s2[1]);
            return level1 - level2;
        }
    }

    /**
     * GRID lays each editor's controls out in columns of one shared grid composite.
     */
    public JCoPreferencePage() {
        super(FieldEditorPreferencePage.GRID);
        setDescription(Messages.PreferencePage_description_xmsg);
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(Composite parent) {
        // Empty label placed in parent, above the field editor area.
        Label spacer = new Label(parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(spacer);
        return super.createContents(parent);
    }

    @Override
    protected void createFieldEditors() {
        // Read before the list is built; the list may gain an extra row for this level.
        int traceLevelJco = JCo.getTraceLevel();
        final String[][] traceLevelsJco = knownTraceLevelsJco();
        Composite fieldEditorParent = getFieldEditorParent();

        traceLevelJcoEditor = new ComboFieldEditor("notUsed", Messages.PreferencePage_traceLevel_xfld, traceLevelsJco,
                fieldEditorParent) {
            @Override
            protected void createControl(Composite parent) {
                super.createControl(parent);
                // ComboFieldEditor builds its label and combo from its constructor, so this field
                // is set before the constructor returns and can be used right after. Each editor
                // adds a label and then a combo to the shared grid parent, so this first combo is
                // child 1.
                traceLevelJcoCombo = (Combo) parent.getChildren()[1];
            }
        };
        // Shows the matching row's label, or the bare number if the level has no row.
        String traceLevelText = traceLevelText(traceLevelJco, traceLevelsJco);
        traceLevelJcoCombo.setText(traceLevelText);
        addField(traceLevelJcoEditor);

        // An unset property is shown as level "0".
        String traceLevelCpicString = JCo.getProperty(PROPERTY_CPIC_TRACE);
        String traceLevelCpic = (traceLevelCpicString == null) ? "0" : traceLevelCpicString;

        final String[][] traceLevelsCpic = knownTraceLevelsCpic();
        traceLevelCpicEditor = new ComboFieldEditor("notUsed", Messages.PreferencePage_traceLevelCpic_xfld,
                traceLevelsCpic, fieldEditorParent) {
            @Override
            protected void createControl(Composite parent) {
                super.createControl(parent);
                // Children 0 and 1 are the JCo editor's label and combo and child 2 is this
                // editor's label, so its combo is child 3; the JRFC combo below is child 5 by the
                // same count.
                traceLevelCpicCombo = (Combo) parent.getChildren()[3];
            }
        };
        traceLevelCpicCombo.setText(traceLevelText(traceLevelCpic, traceLevelsCpic));
        addField(traceLevelCpicEditor);

        String traceLevelJrfcString = JCo.getProperty(PROPERTY_JRFC_TRACE);
        String traceLevelJrfc = (traceLevelJrfcString == null) ? "0" : traceLevelJrfcString;

        final String[][] traceLevelsJrfc = knownTraceLevelsJrfc();
        traceLevelJrfcEditor = new ComboFieldEditor("notUsed", Messages.PreferencePage_traceLevelJrfc_xfld,
                traceLevelsJrfc, fieldEditorParent) {
            @Override
            protected void createControl(Composite parent) {
                super.createControl(parent);
                traceLevelJrfcCombo = (Combo) parent.getChildren()[5];
            }
        };
        traceLevelJrfcCombo.setText(traceLevelText(traceLevelJrfc, traceLevelsJrfc));
        addField(traceLevelJrfcEditor);

        // With no JCo trace path set, the directory of the Eclipse log file is used.
        String tracePath = (JCo.getTracePath() != null) ? JCo.getTracePath() : Activator.defaultJCoTracePath();
        tracePathEditor = new DirectoryFieldEditor("notUsed", Messages.PreferencePage_tracePath_xfld,
                fieldEditorParent);
        tracePathEditor.setStringValue(tracePath);
        // Makes the browse dialog start in the shown directory.
        tracePathEditor.setFilterPath(new File(tracePath));
        addField(tracePathEditor);
        if (isPreferencePageInstalled(ECLIPSE_TRACING_PREFERENCE_PAGE)) {
            final PreferenceLinkArea area = new PreferenceLinkArea(fieldEditorParent, SWT.NONE,
                    ECLIPSE_TRACING_PREFERENCE_PAGE, Messages.PreferencePage_configureEclipseTracing_xmsg,
                    (IWorkbenchPreferenceContainer) getContainer(), null);
            // Spans the three columns a DirectoryFieldEditor uses (label, text, browse button) so
            // the link takes a full row.
            GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(area.getControl());
        }
        applyDialogFont(fieldEditorParent);
    }

    /**
     * Builds one row per public static final Integer field of JCoTraceListener; a field with value
     * 2 gives the label "2 - " followed by the field name, and the value "2".
     */
    private static String[][] knownTraceLevelsJco() {
        Field[] declaredFields = JCoTraceListener.class.getDeclaredFields();
        // sorted by level value; entries with an already present value are dropped
        Collection<String[]> labelsAndValues = new TreeSet<String[]>(new TraceLevelSorter());
        for (Field f : declaredFields) {
            int modifiers = f.getModifiers();
            if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
                try {
                    Object rawValue = f.get(null);
                    if (rawValue instanceof Integer) {
                        String value = String.valueOf(rawValue);
                        String label = value + " - " + f.getName();
                        labelsAndValues.add(new String[] { label, value });
                    }
                } catch (Exception e) {
                    // A field that cannot be read is logged and skipped; the other rows are still
                    // built.
                    Activator.logError(e, e.getMessage());
                }
            }
        }
        // add an entry if the current JCo trace level is beyond the known ones
        int currentLevel = JCo.getTraceLevel();
        // Compares the level with the number of rows rather than with the largest value: with five
        // rows, any level of 5 or more gets an extra "level - ?" row; the TreeSet drops it if that
        // value is already present.
        if (currentLevel >= labelsAndValues.size()) {
            labelsAndValues.add(new String[] { currentLevel + " - ?", (String.valueOf(currentLevel)) });
        }
        // Rows come out in ascending value order, which is also the order of the combo items.
        return labelsAndValues.toArray(new String[labelsAndValues.size()][2]);
    }

    private static String[][] knownTraceLevelsCpic() {
        // CPIC offers levels 0 to 3; JRFC below offers 0 and 1.
        return createTraceLevels(PROPERTY_CPIC_TRACE, 0, 3);
    }

    private static String[][] knownTraceLevelsJrfc() {
        return createTraceLevels(PROPERTY_JRFC_TRACE, 0, 1);
    }

    /**
     * Levels min..max get rows whose label and value are the same. A current value that is out of
     * range or not a number is appended as a last row: for CPIC, "7" gives rows 0 to 3 and then
     * {"7 - ?", "7"}, and "abc" gives {"abc - ?", "abc"}.
     */
    private static String[][] createTraceLevels(String systemProperty, int min, int max) {
        String currentLevel = JCo.getProperty(systemProperty);
        List<String[]> levels = IntStream.rangeClosed(min, max)
            .mapToObj(i -> new String[] { Integer.toString(i), Integer.toString(i) }).collect(Collectors.toList());
        if (currentLevel != null) {
            boolean addCurrentAsUnknown = false;
            try {
                // "02" parses to 2, which is in range, so no extra row is added for it.
                Integer currentLevelInt = Integer.valueOf(currentLevel);
                if ((currentLevelInt.intValue() < min) || (currentLevelInt.intValue() > max)) {
                    addCurrentAsUnknown = true;
                }
            } catch (NumberFormatException e) {
                addCurrentAsUnknown = true;
            }

            if (addCurrentAsUnknown) {
                levels.add(new String[] { currentLevel + " - ?", currentLevel });
            }
        }
        return levels.toArray(new String[][] {});
    }

    /**
     * Delegates with the level as a decimal string.
     */
    private static String traceLevelText(int traceLevel, String[][] traceLevels) {
        return traceLevelText(String.valueOf(traceLevel), traceLevels);
    }

    /**
     * A numeric level is matched in its plain number form; a non-numeric level is matched as is.
     */
    private static String traceLevelText(String traceLevel, String[][] traceLevels) {
        String levelString = traceLevel;
        try {
            // Normalizes numeric text, so "02" becomes "2" and matches the row whose value is "2".
            levelString = String.valueOf(Integer.parseInt(traceLevel));
        } catch (NumberFormatException e) {
            // not a number
        }
        for (String[] labelAndValue : traceLevels) {
            if (labelAndValue[1].equals(levelString)) {
                return labelAndValue[0];
            }
        }
        // An unmatched level is shown as its normalized text.
        return levelString; // not known
    }

    @Override
    protected void performDefaults() {
        // Resets only the combo text to level 0 and the path to the log directory; the combo items
        // keep the lists built when the page opened.
        traceLevelJcoCombo.setText(traceLevelText(0, knownTraceLevelsJco()));
        traceLevelCpicCombo.setText(traceLevelText(0, knownTraceLevelsCpic()));
        traceLevelJrfcCombo.setText(traceLevelText(0, knownTraceLevelsJrfc()));
        String defaultTracePath = Activator.defaultJCoTracePath();
        tracePathEditor.setStringValue(defaultTracePath);
        tracePathEditor.setFilterPath(new File(defaultTracePath));
    }

    @Override
    public boolean performOk() {
        // The selection index is applied to a freshly built array, so it picks the intended row
        // only while that array has the same rows, in the same order, as the list the combo was
        // filled with.
        String traceLevelJco = knownTraceLevelsJco()[traceLevelJcoCombo.getSelectionIndex()][1];
        String traceLevelCpic = knownTraceLevelsCpic()[traceLevelCpicCombo.getSelectionIndex()][1];
        String traceLevelJrfc = knownTraceLevelsJrfc()[traceLevelJrfcCombo.getSelectionIndex()][1];
        String tracePath = tracePathEditor.getStringValue();
        // The JCo level is parsed back to an int and set together with the path; the CPIC and JRFC
        // levels are stored as string properties.
        JCo.setTrace(Integer.valueOf(traceLevelJco), tracePath);
        JCo.setProperty(PROPERTY_CPIC_TRACE, traceLevelCpic);
        JCo.setProperty(PROPERTY_JRFC_TRACE, traceLevelJrfc);
        // Returning true lets the dialog accept OK.
        return true;
    }

    private static boolean isPreferencePageInstalled(String pageId) {
        // Walks every registered preference node in pre-order and compares ids exactly; false if
        // none matches.
        PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
        List<IPreferenceNode> prefNodes = preferenceManager.getElements(PreferenceManager.PRE_ORDER);

        for (IPreferenceNode node : prefNodes) {
            if (node.getId().equals(pageId)) {
                return true;
            }
        }
        return false;
    }
}
