package com.sap.conn.jco.eclipse.ui.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The host's application, run by the framework that {@link WorkbenchHost} starts: a workbench with one window
 * and no perspective. The static methods are called by WorkbenchHost from another thread; each does its part on
 * the UI thread. They open the plug-in's preference page the way the workbench's Preferences command does and
 * act on it as a user would: choose values, press Restore Defaults or OK.
 */
public class WorkbenchHostApplication implements IApplication {

    static final String PAGE_ID = "com.sap.conn.jco.eclipse.ui.prefPage";

    private static final CountDownLatch running = new CountDownLatch(1);

    private static PreferenceDialog dialog;

    @Override
    public Object start(IApplicationContext context) {
        Display display = PlatformUI.createDisplay();
        try {
            PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return null;
                }

                @Override
                public void postStartup() {
                    running.countDown();
                }
            });
            return EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    @Override
    public void stop() {
        if (PlatformUI.isWorkbenchRunning())
            closeWorkbench();
    }

    public static boolean awaitStarted(Long millis) throws InterruptedException {
        return running.await(millis, TimeUnit.MILLISECONDS);
    }

    public static void closeWorkbench() {
        onUi(() -> PlatformUI.getWorkbench().close());
    }

    /** Opens the page in a preference dialog that does not block and returns what its fields show. */
    public static List<String> openPage() {
        return onUi(() -> {
            dialog = PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, new String[] { PAGE_ID }, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            return shown();
        });
    }

    /** Opens the page and returns when the user has closed the dialog. */
    public static void showPage() {
        onUi(() -> {
            dialog = PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, new String[] { PAGE_ID }, null);
            return dialog.open();
        });
    }

    /** The entries of the trace-level combo. */
    public static List<String> traceLevelChoices() {
        return onUi(() -> Arrays.asList(combos().get(0).getItems()));
    }

    /** Chooses an entry of the trace-level combo and types the trace folder. */
    public static void choose(String traceLevelChoice, String tracePath) {
        onUi(() -> {
            Combo combo = combos().get(0);
            combo.select(combo.indexOf(traceLevelChoice));
            combo.notifyListeners(SWT.Selection, new Event());
            pathText().setText(tracePath);
            return null;
        });
    }

    /** Chooses an entry of the combo that stands beside the label, to its right in the label's row. */
    public static void chooseBeside(String labelText, String choice) {
        onUi(() -> {
            List<Label> labels = new ArrayList<Label>();
            collect(page().getControl(), Label.class, labels);
            Rectangle label = onScreen(labels.stream().filter(l -> labelText.equals(l.getText())).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no label " + labelText)));
            int row = label.y + label.height / 2;
            Combo combo = combos().stream().filter(c -> {
                Rectangle r = onScreen(c);
                return r.x >= label.x + label.width && r.y <= row && row < r.y + r.height;
            }).findFirst().orElseThrow(() -> new IllegalStateException("no combo beside " + labelText));
            combo.select(combo.indexOf(choice));
            combo.notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    private static Rectangle onScreen(Control control) {
        return control.getDisplay().map(control.getParent(), null, control.getBounds());
    }

    /** Presses Restore Defaults and returns what the fields show then. */
    public static List<String> pressRestoreDefaults() {
        return onUi(() -> {
            page();
            press(button(dialog.getShell(), b -> JFaceResources.getString("defaults").equals(b.getText())));
            return shown();
        });
    }

    /** Presses the dialog's OK button, which applies the page and closes the dialog. */
    public static void pressOk() {
        onUi(() -> {
            press(button(dialog.getShell(), b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())));
            return null;
        });
    }

    /** Trace level, CPIC trace level, JRFC trace level and trace folder, as shown. */
    private static List<String> shown() {
        List<String> shown = new ArrayList<String>();
        for (Combo combo : combos())
            shown.add(combo.getText());
        shown.add(pathText().getText());
        return shown;
    }

    private static PreferencePage page() {
        PreferencePage page = (PreferencePage) dialog.getSelectedPage();
        if (page == null || page.getControl() == null)
            throw new IllegalStateException("the page " + PAGE_ID + " was not created; see the log");
        return page;
    }

    private static List<Combo> combos() {
        List<Combo> combos = new ArrayList<Combo>();
        collect(page().getControl(), Combo.class, combos);
        return combos;
    }

    private static Text pathText() {
        List<Text> texts = new ArrayList<Text>();
        collect(page().getControl(), Text.class, texts);
        return texts.get(0);
    }

    private static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
        if (type.isInstance(control))
            found.add(type.cast(control));
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren())
                collect(child, type, found);
        }
    }

    private static Button button(Control within, Predicate<Button> which) {
        List<Button> buttons = new ArrayList<Button>();
        collect(within, Button.class, buttons);
        return buttons.stream().filter(which).findFirst()
                .orElseThrow(() -> new IllegalStateException("no such button in the dialog"));
    }

    private static void press(Button button) {
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static <T> T onUi(Callable<T> action) {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            try {
                result[0] = action.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] instanceof RuntimeException)
            throw (RuntimeException) failure[0];
        if (failure[0] != null)
            throw new IllegalStateException(failure[0]);
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
