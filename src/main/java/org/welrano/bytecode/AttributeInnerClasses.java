/*
 * Reads the InnerClasses attribute, a u2 count followed by one InnerClassInfo per entry, and
 * writes it back with each entry's four u2 fields in the order they were read.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeInnerClasses extends Attribute {

    public static final String ID = "InnerClasses";

    /**
     * Number of entries in classes.
     */
    public int numberOfClasses;
    public InnerClassInfo classes[];

    public AttributeInnerClasses(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength) throws IOException {
        super(classInfo, dataLength, nameIndex);
        numberOfClasses = dis.readUnsignedShort();
        classes = new InnerClassInfo[numberOfClasses];
        for (int i = 0; i < numberOfClasses; i++) {
            classes[i] = new InnerClassInfo(classInfo, dis);
        }
    }

    @Override
    protected byte[] encode() {
        // Two bytes for the count and eight per entry, for the four u2 fields: two entries give 18
        // bytes.
        byte data[] = new byte[2 + 8 * numberOfClasses];
        int pos = addShort(data, 0, numberOfClasses);
        for (int n = 0; n < numberOfClasses; n++) {
            InnerClassInfo info = classes[n];
            pos = addShort(data, pos, info.innerClassInfoIndex);
            pos = addShort(data, pos, info.outerClassInfoIndex);
            pos = addShort(data, pos, info.innerNameIndex);
            pos = addShort(data, pos, info.innerClassAccessFlags);
        }
        return data;
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += "; number_of_classes=" + numberOfClasses;
        // Each entry goes on its own indented line after the header fields.
        result += ";\n          classes={";
        for (int i = 0; i < numberOfClasses; i++) {
            result += "\n            [" + i + "]={" + classes[i] + "}";
        }
        result += "}";
        return result;
    }
}
