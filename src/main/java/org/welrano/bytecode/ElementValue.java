/*
 * Reads, builds, writes and prints one annotation element_value. The stream constructor consumes
 * bytes in class-file order, recursing for arrays and handing nested annotations to
 * AnnotationInfo. The value constructor interns Java values into the ClassInfo's constant pool to
 * reach the same index fields. encode writes exactly size() bytes in that same layout, and
 * toString resolves the indices through ci.pool. The named flag, fixed at construction, decides in
 * every method whether a two-byte name index precedes the tag.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import org.welrano.util.TextUtilities;

/**
 * An annotation element_value, optionally preceded by its element_name_index when it is one of an
 * annotation's element-value pairs. The tag selects the body: B C D F I J S Z s hold a constant
 * index, e an enum type and constant name, c a class descriptor, @ a nested annotation and [ an
 * array of unnamed values.
 */
public class ElementValue {
    /**
     * The class whose constant pool every index field refers to.
     */
    private final ClassInfo ci;
    /**
     * Array elements are always built with named false, so only top-level values of element-value
     * pairs carry a name index.
     */
    private final boolean named;
    public int elementNameIndex;
    public int tag;
    public int constValueIndex;
    public int typeNameIndex;
    public int constNameIndex;
    public int classInfoIndex;
    public AnnotationInfo annotationValue;
    public ElementValue[] values;

    public ElementValue(ClassInfo ci, DataInputStream dis, boolean named) throws IOException {
        this.ci = ci;
        this.named = named;
        // In a pair the element_name_index comes before the tag, so it must be read first.
        if (named)
            elementNameIndex = dis.readUnsignedShort();
        tag = dis.readUnsignedByte();
        switch (tag) {
            // Every primitive tag and 's' share one body: a two-byte constant pool index.
            case 'B': case 'C': case 'D': case 'F': case 'I': case 'J': case 'S': case 'Z': case 's':
                constValueIndex = dis.readUnsignedShort();
                break;
            case 'e':
                typeNameIndex = dis.readUnsignedShort();
                constNameIndex = dis.readUnsignedShort();
                break;
            case 'c':
                classInfoIndex = dis.readUnsignedShort();
                break;
            case '@':
                annotationValue = new AnnotationInfo(ci, dis);
                break;
            case '[':
                // The count is an unsigned short, so 0 to 65535 elements; each element is read
                // unnamed and may itself be an array, giving recursion.
                values = new ElementValue[dis.readUnsignedShort()];
                for (int i = 0; i < values.length; i++)
                    values[i] = new ElementValue(ci, dis, false);
                break;
            default:
                // With an unknown tag the body's length is unknown, so parsing cannot go on.
                throw new IOException("Unknown element value tag:" + tag);
        }
    }

    /**
     * Builds a value from a String, a boxed primitive, a Class, an enum constant, an AnnotationInfo
     * or an array of these. A null name gives an unnamed value, as array elements are.
     */
    public ElementValue(ClassInfo ci, String name, Object value) {
        this.ci = ci;
        this.named = name != null;
        if (named)
            elementNameIndex = ci.getUtf8(name).poolIndex;
        if (value instanceof String) {
            tag = 's';
            constValueIndex = ci.getUtf8((String) value).poolIndex;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Byte, Short and Integer all share a CONSTANT_Integer entry and only the tag keeps
            // the type apart: Short 5 gives tag 'S' and an Integer entry holding 5.
            tag = value instanceof Integer ? 'I' : value instanceof Short ? 'S' : 'B';
            constValueIndex = ci.getInteger(((Number) value).intValue()).poolIndex;
        } else if (value instanceof Character) {
            tag = 'C';
            // A char is stored as its code as an Integer entry, so 'A' gives 65.
            constValueIndex = ci.getInteger((Character) value).poolIndex;
        } else if (value instanceof Boolean) {
            tag = 'Z';
            // A boolean becomes an Integer entry of 1 for true or 0 for false.
            constValueIndex = ci.getInteger((Boolean) value ? 1 : 0).poolIndex;
        } else if (value instanceof Long) {
            tag = 'J';
            constValueIndex = ci.getLong((Long) value).poolIndex;
        } else if (value instanceof Float) {
            tag = 'F';
            constValueIndex = ci.getFloat((Float) value).poolIndex;
        } else if (value instanceof Double) {
            tag = 'D';
            constValueIndex = ci.getDouble((Double) value).poolIndex;
        } else if (value instanceof Class) {
            tag = 'c';
            // The class is kept as a descriptor in a Utf8 entry: String[].class gives
            // "[Ljava/lang/String;", int.class gives "I".
            classInfoIndex = ci.getUtf8(JType.get((Class<?>) value).descriptor()).poolIndex;
        } else if (value instanceof Enum) {
            tag = 'e';
            // getDeclaringClass is used so that a constant with its own body still names its enum
            // type rather than that constant's own class.
            typeNameIndex = ci.getUtf8(JType.get(((Enum<?>) value).getDeclaringClass()).descriptor()).poolIndex;
            constNameIndex = ci.getUtf8(((Enum<?>) value).name()).poolIndex;
        } else if (value instanceof AnnotationInfo) {
            tag = '@';
            annotationValue = (AnnotationInfo) value;
        } else if (value != null && value.getClass().isArray()) {
            tag = '[';
            values = new ElementValue[Array.getLength(value)];
            for (int i = 0; i < values.length; i++)
                values[i] = new ElementValue(ci, null, Array.get(value, i));
        } else {
            throw new IllegalArgumentException("Not an annotation value:" + value);
        }
    }

    public String getName() {
        return named ? ci.pool[elementNameIndex].stringValue() : null;
    }

    /**
     * Writes from pos and returns the position after the last byte; data must have room for size()
     * bytes from pos.
     */
    public int encode(byte[] data, int pos) {
        if (named)
            pos = Attribute.addShort(data, pos, elementNameIndex);
        pos = Attribute.addByte(data, pos, tag);
        switch (tag) {
            case 'e':
                pos = Attribute.addShort(data, pos, typeNameIndex);
                return Attribute.addShort(data, pos, constNameIndex);
            case 'c':
                return Attribute.addShort(data, pos, classInfoIndex);
            case '@':
                return annotationValue.encode(data, pos);
            case '[':
                pos = Attribute.addShort(data, pos, values.length);
                for (ElementValue v : values)
                    pos = v.encode(data, pos);
                return pos;
            default:
                // The constant tags end with their two-byte index.
                return Attribute.addShort(data, pos, constValueIndex);
        }
    }

    /** The number of bytes that encode writes. */
    public int size() {
        // Two bytes for the name index when named, one for the tag; a named 'I' value is 2 + 1 + 2
        // = 5 bytes. 'c' falls to the default and its two-byte index matches.
        int result = (named ? 2 : 0) + 1;
        switch (tag) {
            case 'e':
                return result + 4;
            case '@':
                return result + annotationValue.size();
            case '[':
                // The two-byte element count, then each element's own size.
                result += 2;
                for (ElementValue v : values)
                    result += v.size();
                return result;
            default:
                return result + 2;
        }
    }

    public String toString() {
        String s = named ? getName() + "=" : "";
        switch (tag) {
            case 'e':
                // Prints the stored type descriptor and constant name, e.g.
                // "Ljava/lang/annotation/ElementType;.FIELD".
                return s + ci.pool[typeNameIndex].stringValue() + "." + ci.pool[constNameIndex].stringValue();
            case 'c':
                return s + ci.pool[classInfoIndex].stringValue() + ".class";
            case '@':
                return s + "@{" + annotationValue + "}";
            case '[':
                return s + TextUtilities.toString("{", ", ", "}", values);
            case 's':
                return s + '"' + ci.pool[constValueIndex].stringValue() + '"';
            default:
                // The other constant tags print their tag letter and the pool value, e.g. "I 3".
                return s + (char) tag + " " + ci.pool[constValueIndex].stringValue();
        }
    }
}
