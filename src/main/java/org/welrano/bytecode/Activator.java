package org.welrano.bytecode;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.eclipse.core.runtime.Plugin;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends Plugin {

    /**
     * The plug-in identifier.
     */
    public static final String ID = IDUtilities.id(Activator.class);

    /**
     * The shared instance.
     */
    private static Activator plugin;

    public Log log;

    /**
     * The constructor.
     */
    public Activator() {
        super();
        // Obtained before registering, so the instance is published with its log already set.
        log = Log.get(this);
        setPlugin(this);
    }

    private static void setPlugin(Activator instance) {
        plugin = instance;
    }

    /**
     * Returns the shared instance.
     */
    public static Activator getDefault() {
        // Falls back to creating an instance when no framework-created one exists yet; the
        // constructor itself registers it as the shared instance.
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            setPlugin(new Activator());
        }
        return plugin;
    }
}
