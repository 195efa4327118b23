/*
 * Holds an empty byte array as a shared constant.
 */
package org.welrano.util;

/**
 * Shared constants.
 */
public class ClassUtilities {
    public static final byte[] EMPTY_byteA = new byte[0];
}
