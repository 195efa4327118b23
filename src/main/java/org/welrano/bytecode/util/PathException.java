package org.welrano.bytecode.util;

/**
 * A class path entry that cannot be turned into a URL.
 */
public class PathException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The entry that failed, kept alongside the message.
     */
    public final String path;

    public PathException(String message, String path) {
        super(message);
        this.path = path;
    }
}
