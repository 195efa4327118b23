/*
 * Holds a LocalVariableTable as an array of LocalVariableInfo, read from a stream or grown one
 * entry at a time through add. Each entry's infoIndex is its position in the array. encode
 * recomputes attributeLength before writing, so the length given to a constructor holds only until
 * the first encode.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class AttributeLocalVariableTable extends Attribute {

    public static final String ID = "LocalVariableTable";

    /**
     * Starts empty, so lookups and encoding work before any add.
     */
    public LocalVariableInfo localVariableTable[] = new LocalVariableInfo[0];

    public AttributeLocalVariableTable(ClassInfo classInfo) {
        super(classInfo, 0, ID);
    }

    public AttributeLocalVariableTable(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength) throws IOException {
        super(classInfo, dataLength, nameIndex);
        int localVariableTableLength = dis.readUnsignedShort();
        this.localVariableTable = new LocalVariableInfo[localVariableTableLength];
        for (int i = 0; i < localVariableTable.length; i++) {
            localVariableTable[i] = new LocalVariableInfo(classInfo, dis, i);
        }
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += "; localVariableTableLength=" + localVariableTable.length;
        result += "; localVariableTable={";
        for (int i = 0; i < localVariableTable.length; i++) {
            result += "\n          [" + i + "]={\n" + localVariableTable[i] + "          };";
        }
        result += "\n      }\n    }";
        return result;
    }

    /**
     * Searches linearly on the variable slot index and returns the first matching entry, or null
     * when no entry uses that slot.
     */
    public LocalVariableInfo getLocalInfo(int index) {
        for (int i = 0; i < localVariableTable.length; i++) {
            if (localVariableTable[i].index == index) {
                return localVariableTable[i];
            }
        }
        return null;
    }

    /**
     * The new entry's infoIndex is the old length, and the array is copied one larger so the entry
     * lands at that position.
     */
    public void add(LocalVariableInfo info) {
        info.infoIndex = localVariableTable.length;
        localVariableTable = Arrays.copyOf(localVariableTable, localVariableTable.length + 1);
        localVariableTable[info.infoIndex] = info;
    }

    @Override
    protected byte[] encode() {
        // Two bytes for the count plus five u2 fields per entry: two entries give 2 + 2 * 5 * 2 =
        // 22 bytes.
        attributeLength = 2 + 2 * 5 * localVariableTable.length;
        byte[] result = new byte[attributeLength];
        int pos = 0;
        pos = addShort(result, pos, localVariableTable.length);
        for (int i = 0; i < localVariableTable.length; i++) {
            pos = addShort(result, pos, localVariableTable[i].startPc);
            pos = addShort(result, pos, localVariableTable[i].length);
            pos = addShort(result, pos, localVariableTable[i].nameIndex);
            pos = addShort(result, pos, localVariableTable[i].descriptorIndex);
            pos = addShort(result, pos, localVariableTable[i].index);
        }
        return result;
    }
}
