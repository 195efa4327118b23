/*
 * Reads a RuntimeInvisibleAnnotations attribute from a stream; its parsing, encoding and text all
 * come from AttributeRuntimeAnnotations.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeRuntimeInvisibleAnnotations extends AttributeRuntimeAnnotations {

    public static final String ID = "RuntimeInvisibleAnnotations";

    public AttributeRuntimeInvisibleAnnotations(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength)
            throws IOException {
        super(classInfo, nameIndex, dis, dataLength);
    }
}
