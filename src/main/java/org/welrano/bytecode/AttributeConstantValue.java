/*
 * Represents the ConstantValue attribute, whose two-byte body is the pool index of a constant;
 * stringValue and toString resolve that index back through the pool.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeConstantValue extends Attribute {

    public static final String ID = "ConstantValue";
    public int constantValueIndex;

    public AttributeConstantValue(ClassInfo classInfo, ConstantPoolEntry cpi) {
        super(classInfo, 2, ID);
        // The entry must already be in the pool: a poolIndex of -1 marks it as not yet added and
        // is rejected.
        if (cpi.poolIndex == -1) {
            throw new IllegalArgumentException("Add constant first to the pool:" + cpi);
        }
        this.constantValueIndex = cpi.poolIndex;
        this.attributeLength = 2;
    }

    public AttributeConstantValue(ClassInfo classInfo, int nameIndex, DataInputStream dis) throws IOException {
        super(classInfo, 2, nameIndex);
        constantValueIndex = dis.readUnsignedShort();
    }

    @Override
    public String stringValue() {
        return ci.pool[constantValueIndex].stringValue();
    }

    @Override
    protected byte[] encode() {
        // attributeLength is 2, so the result is just the index, high byte first.
        byte[] result = new byte[attributeLength];
        addShort(result, 0, constantValueIndex);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", ").append("constant_value_index=").append(constantValueIndex);
        sb.append(" [").append(ci.pool[constantValueIndex].stringValue()).append("]");
        return sb.toString();
    }
}
