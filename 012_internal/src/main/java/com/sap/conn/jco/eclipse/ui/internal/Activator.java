package com.sap.conn.jco.eclipse.ui.internal;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in lifecycle
 */
public class Activator extends AbstractUIPlugin {

    /** The plug-in ID of this plug-in */
    public static final String PLUGIN_ID = "com.sap.conn.jco.eclipse.ui"; //$NON-NLS-1$

    // The shared instance
    private static Activator plugin;

    /**
     * The constructor
     */
    public Activator() {
    }

    /**
     * Returns the shared instance
     * @return the shared instance, never returns {@code null}
     * @throws IllegalStateException if this plug-in was not properly started
     */
    public static Activator getDefault() {
        if (plugin == null) {
            throw new IllegalStateException(String.format("Plug-in '%s' is not initialized. Running outside of Eclipse platform is not supported.", PLUGIN_ID));
        }
        return plugin;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // The shared instance is published only after super.start returns without throwing, so
        // getDefault never hands out a half-started plug-in.
        super.start(context);
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so calls made during or after shutdown fail in getDefault
        // instead of reaching a stopping plug-in.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the default location for JCo traces: the directory where the .log file is stored.
     * @return the default location for JCo traces
     * @see Platform#getLogFileLocation()
     */
    public static String defaultJCoTracePath() {
        // Drops the file name from the log file path, e.g. workspace/.metadata/.log becomes
        // workspace/.metadata.
        return Platform.getLogFileLocation().removeLastSegments(1).toOSString();
    }

    /**
     * Logs the specified error {@link Status}.
     * Eclipse may tell the user about the logged message.
     * @param e the exception
     * @param message the string value of this message will be used as the message part of the status
     * @param messageArgs optional message arguments (see {@link MessageFormat#format(Object)})
     * @see #log(int, Throwable, String, Object...)
     */
    public static void logError(final Throwable e, final String message, final Object... messageArgs) {
    	log(IStatus.ERROR, e, message, messageArgs);
    }

    /**
     * Logs the specified error {@link Status}.
     * Eclipse may tell the user about the logged message.
     * @param severity {@link IStatus#ERROR}, {@link IStatus#WARNING}, {@link IStatus#INFO}, {@link IStatus#OK}, or {@link IStatus#CANCEL}
     * @param e the exception, may be {@code null} (without stack trace)
     * @param message the string value of this message will be used as the message part of the status
     * @param messageArgs optional message arguments (see {@link MessageFormat#format(Object)}),
     *        ignored if the {@code message} is {@code null}
     */
    public static void log(final int severity, final Throwable e, String message, final Object... messageArgs) {
        // MessageFormat runs only when there are arguments, so a message without arguments keeps
        // its braces and quotes as written.
        if (message != null && messageArgs != null && messageArgs.length > 0) {
            message = MessageFormat.format(message, messageArgs);
        }
        final IStatus status = new Status(severity, Activator.PLUGIN_ID, message, e);
        // Throws IllegalStateException when the plug-in is not started, so logging is only
        // possible inside a running platform.
        Activator.getDefault().getLog().log(status);
    }

}
