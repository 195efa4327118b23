/*
 * Reads the Exceptions attribute, a u2 count followed by that many u2 pool indexes, and encodes
 * the same layout back.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeExceptions extends Attribute {

    public static final String ID = "Exceptions";
    public int numberOfExceptions;
    public int exceptionIndexTable[];

    public AttributeExceptions(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength) throws IOException {
        super(classInfo, dataLength, nameIndex);
        numberOfExceptions = dis.readUnsignedShort();
        exceptionIndexTable = new int[numberOfExceptions];
        for (int i = 0; i < numberOfExceptions; i++) {
            exceptionIndexTable[i] = dis.readUnsignedShort();
        }
    }

    @Override
    protected byte[] encode() {
        // Two bytes for the count plus two per index: three exceptions give 8 bytes, which store
        // checks against the length read from the file.
        byte[] result = new byte[2 + 2 * numberOfExceptions];
        int pos = 0;
        pos = addShort(result, pos, numberOfExceptions);
        for (int i = 0; i < numberOfExceptions; i++) {
            pos = addShort(result, pos, exceptionIndexTable[i]);
        }
        return result;
    }
}
