/*
 * Holds one annotation structure of a class file: a u2 type index into the constant pool, followed
 * by its element-value pairs. It is either read from a DataInputStream, which consumes exactly its
 * bytes, or built empty for a JType and then filled through set. encode writes the same layout
 * that size counts, so a caller can size a buffer from size() and then fill it with encode.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;

public class AnnotationInfo {

    private final ClassInfo classInfo;
    public int typeIndex;
    public int numElementValuePairs;
    /**
     * Holds exactly numElementValuePairs entries; set keeps the array and the count in step when
     * it appends.
     */
    public ElementValue elementValuePairs[];

    public AnnotationInfo(ClassInfo classInfo, DataInputStream dis) throws IOException {
        this.classInfo = classInfo;
        typeIndex = dis.readUnsignedShort();
        numElementValuePairs = dis.readUnsignedShort();
        elementValuePairs = new ElementValue[numElementValuePairs];
        for (int i = 0; i < numElementValuePairs; i++) {
            elementValuePairs[i] = new ElementValue(classInfo, dis, true);
        }
    }

    /**
     * Builds an annotation with no pairs, so numElementValuePairs keeps its default of zero;
     * typeIndex is the pool index of the entry getUtf8 returns for the type's descriptor.
     */
    public AnnotationInfo(ClassInfo classInfo, JType type) {
        this.classInfo = classInfo;
        elementValuePairs = new ElementValue[0];
        typeIndex = classInfo.getUtf8(type.descriptor()).poolIndex;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("type_index=").append(typeIndex).append(" [").append(classInfo.pool[typeIndex].stringValue()).append(
                "]; ");
        sb.append("num_element_value_pairs=").append(numElementValuePairs).append("; ");
        sb.append("element_value_pairs=").append(TextUtilities.toString("{", "; ", "}", elementValuePairs));
        return sb.toString();
    }

    public int encode(byte[] data, int pos) {
        pos = Attribute.addShort(data, pos, typeIndex);
        pos = Attribute.addShort(data, pos, numElementValuePairs);
        for (int i = 0; i < numElementValuePairs; i++) {
            pos = elementValuePairs[i].encode(data, pos);
        }
        return pos;
    }

    public int size() {
        // Four bytes cover the two u2 fields: an annotation with no pairs is 4 bytes, and one with
        // pairs of 5 and 3 bytes is 12.
        int result = 4;
        for (int i = 0; i < numElementValuePairs; i++) {
            result += elementValuePairs[i].size();
        }
        return result;
    }

    /**
     * Replaces the first pair whose name equals key; only when none matches is the new pair
     * appended and the count updated.
     */
    public void set(String key, Object value) {
        ElementValue newInfo = new ElementValue(classInfo, key, value);
        for (int i = 0; i < numElementValuePairs; i++) {
            ElementValue ev = elementValuePairs[i];
            if (ev.getName().equals(key)) {
                elementValuePairs[i] = newInfo;
                return;
            }
        }
        elementValuePairs = ArrayUtilities.append(elementValuePairs, newInfo);
        this.numElementValuePairs = elementValuePairs.length;
    }
}
