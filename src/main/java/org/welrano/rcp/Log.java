package org.welrano.rcp;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * A plug-in's log. While the plug-in runs in a framework it writes through the plug-in's log;
 * otherwise, as before the framework starts it or outside any framework, to System.err.
 */
public class Log {
    private final Plugin plugin;

    /**
     * Instances come only from get, which makes a new one on every call.
     */
    private Log(Plugin plugin) {
        this.plugin = plugin;
    }

    public static Log get(Plugin plugin) {
        return new Log(plugin);
    }

    public void severe(String message) {
        log(IStatus.ERROR, message, null);
    }

    public void warning(Throwable t) {
        // String.valueOf turns a null message into "null".
        log(IStatus.WARNING, String.valueOf(t.getMessage()), t);
    }

    /** Logs an error without asking for a dialog. */
    public void severeNoDialog(Throwable t) {
        // The same severity as severe, but carries the throwable and its stack trace.
        log(IStatus.ERROR, String.valueOf(t.getMessage()), t);
    }

    private void log(int severity, String message, Throwable t) {
        // A null bundle means no framework is running, so output falls back to System.err.
        if (plugin.getBundle() != null) {
            plugin.getLog().log(new Status(severity, IDUtilities.id(plugin.getClass()), message, t));
            return;
        }
        // Any severity other than ERROR prints as WARNING.
        System.err.println((severity == IStatus.ERROR ? "SEVERE: " : "WARNING: ") + message);
        if (t != null)
            t.printStackTrace();
    }
}
