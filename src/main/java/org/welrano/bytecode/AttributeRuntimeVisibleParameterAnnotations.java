/*
 * Reads a RuntimeVisibleParameterAnnotations attribute from a stream; parsing and encoding of the
 * per-parameter lists come from AttributeRuntimeParameterAnnotations.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeRuntimeVisibleParameterAnnotations extends AttributeRuntimeParameterAnnotations {

    public static final String ID = "RuntimeVisibleParameterAnnotations";

    public AttributeRuntimeVisibleParameterAnnotations(ClassInfo classInfo, int nameIndex, DataInputStream dis,
            int dataLength) throws IOException {
        super(classInfo, nameIndex, dis, dataLength);
    }
}
