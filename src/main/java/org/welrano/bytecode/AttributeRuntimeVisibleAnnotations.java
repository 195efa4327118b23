/*
 * Holds a RuntimeVisibleAnnotations attribute, either read from a stream or built empty so that
 * annotations can be added; all behaviour comes from AttributeRuntimeAnnotations.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeRuntimeVisibleAnnotations extends AttributeRuntimeAnnotations {

    public static final String ID = "RuntimeVisibleAnnotations";

    public AttributeRuntimeVisibleAnnotations(ClassInfo classInfo) {
        super(classInfo, ID);
    }

    public AttributeRuntimeVisibleAnnotations(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength)
        throws IOException {
        super(classInfo, nameIndex, dis, dataLength);
    }
}
