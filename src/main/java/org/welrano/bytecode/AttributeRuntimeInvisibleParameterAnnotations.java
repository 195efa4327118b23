/*
 * Reads a RuntimeInvisibleParameterAnnotations attribute from a stream, leaving the parsing and
 * encoding of its per-parameter annotation lists to AttributeRuntimeParameterAnnotations.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeRuntimeInvisibleParameterAnnotations extends AttributeRuntimeParameterAnnotations {

    public static final String ID = "RuntimeInvisibleParameterAnnotations";

    public AttributeRuntimeInvisibleParameterAnnotations(ClassInfo classInfo, int nameIndex, DataInputStream dis,
            int dataLength) throws IOException {
        super(classInfo, nameIndex, dis, dataLength);
    }

}
