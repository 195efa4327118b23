/*
 * Represents the Deprecated marker attribute, whose body is empty: both constructors set a length
 * of 0 and encode returns no bytes.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;

public class AttributeDeprecated extends Attribute {

    public static final String ID = "Deprecated";

    public AttributeDeprecated(ClassInfo classInfo) {
        super(classInfo, 0, ID);
    }

    public AttributeDeprecated(ClassInfo classInfo, int nameIndex, DataInputStream dis) {
        super(classInfo, 0, nameIndex);
    }

    @Override
    protected byte[] encode() {
        return new byte[0];
    }
}
