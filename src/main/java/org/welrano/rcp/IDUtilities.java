package org.welrano.rcp;

/**
 * Plug-in identifiers.
 */
public class IDUtilities {

    /** The plug-in identifier of a plug-in's class: its package name, the bundle's symbolic name. */
    public static String id(Class<?> cls) {
        // Relies on the plug-in class's package name being the bundle's symbolic name.
        return cls.getPackage().getName();
    }
}
