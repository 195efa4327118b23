/*
 * Base of the class-file attributes: each instance knows its u2 name index and u4 length, and each
 * subclass supplies encode(), which returns the attribute body. create reads the six-byte header
 * from a stream, looks the name up in the constant pool and passes the rest of the body to the
 * matching subclass constructor, falling back to AttributeUnknown for any other name. store and
 * addAttribute both write the header followed by the encoded body, and both require the body's
 * length to equal attributeLength. The static add helpers write big-endian values into a
 * caller-sized byte array and return the next free position.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Attribute {

    protected final ClassInfo ci;
    public final int nameIndex;
    /**
     * Not final because some subclasses change it as entries are added or while they encode.
     */
    public int attributeLength;
    public final String name;

    /**
     * Used when building an attribute in memory; the name index is the pool index of the entry
     * classInfo.getUtf8 returns for the name.
     */
    protected Attribute(ClassInfo classInfo, int dataLength, String nameString)
    {
        this.ci = classInfo;
        this.nameIndex = classInfo.getUtf8(nameString).poolIndex;
        this.name = nameString;
        this.attributeLength = dataLength;
    }

    /**
     * Used when reading; the name is resolved from the pool entry at nameIndex, so that index must
     * already be valid in the pool.
     */
    protected Attribute(ClassInfo classInfo, int dataLength, int nameIndex)
    {
        this.ci = classInfo;
        this.nameIndex = nameIndex;
        this.name = classInfo.pool[nameIndex].stringValue();
        this.attributeLength = dataLength;
    }

    public void store(DataOutputStream dos) throws IOException {
        // Encoding runs before the length is written, so when a subclass recomputes
        // attributeLength inside encode, the header carries the new value.
        byte[] data = encode();
        dos.writeShort(nameIndex);
        dos.writeInt(attributeLength);
        // On a mismatch the six header bytes have already reached the stream when the exception is
        // thrown.
        if (data.length != attributeLength) {
            throw new IllegalArgumentException("(" + name + ") length mismatch: data=" + data.length
                    + ", attribute_length=" + attributeLength);
        }
        for (int i = 0; i < attributeLength; i++) {
            dos.writeByte(data[i]);
        }
    }

    protected abstract byte[] encode();

    public static int addByte(byte[] data, int pos, int b) {
        data[pos++] = (byte) b;
        return pos;
    }

    /**
     * Writes the low 16 bits, high byte first: s = 0x1234 stores 0x12 then 0x34 and returns pos +
     * 2.
     */
    public static int addShort(byte[] data, int pos, int s) {
        data[pos++] = (byte) (s >> 8);
        data[pos++] = (byte) (s);
        return pos;
    }

    public static int addInt(byte[] data, int pos, int i) {
        data[pos++] = (byte) (i >> 24);
        data[pos++] = (byte) (i >> 16);
        data[pos++] = (byte) (i >> 8);
        data[pos++] = (byte) (i);
        return pos;
    }

    /**
     * Writes eight bytes: four u2 fields in the order of an exception table entry.
     */
    public static int addException(byte[] data, int pos, ExceptionInfo e) {
        pos = addShort(data, pos, e.startPc);
        pos = addShort(data, pos, e.endPc);
        pos = addShort(data, pos, e.handlerPc);
        pos = addShort(data, pos, e.catchTypeIndex);
        return pos;
    }

    /**
     * Writes 6 + attributeLength bytes starting at start, so the array must have that much room;
     * the returned position is just past the body.
     */
    public static int addAttribute(byte[] data, int start, Attribute attribute) {
        byte[] adata = attribute.encode();
        int pos = start;
        pos = addShort(data, pos, attribute.nameIndex);
        pos = addInt(data, pos, attribute.attributeLength);
        if (adata.length != attribute.attributeLength) {
            throw new IllegalArgumentException("attribute length mismatch");
        }
        for (int i = 0; i < attribute.attributeLength; i++) {
            pos = addByte(data, pos, adata[i]);
        }
        return pos;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name=").append(name);
        sb.append("; ");
        sb.append("attribute_length=").append(attributeLength);
        return sb.toString();
    }

    public static Attribute create(ClassInfo classInfo, DataInputStream dis) throws IOException {
        Attribute result;
        int nameIndex = dis.readUnsignedShort();
        // Only the subclasses that take this length use it; the others are given no length.
        int length = dis.readInt();
        String name = classInfo.pool[nameIndex].stringValue();
        if (name.equals(AttributeCode.ID)) {
            result = new AttributeCode(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeConstantValue.ID)) {
            result = new AttributeConstantValue(classInfo, nameIndex, dis);
        } else if (name.equals(AttributeExceptions.ID)) {
            result = new AttributeExceptions(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeInnerClasses.ID)) {
            result = new AttributeInnerClasses(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeSynthetic.ID)) {
            result = new AttributeSynthetic(classInfo, nameIndex, dis);
        } else if (name.equals(AttributeSourceFile.ID)) {
            result = new AttributeSourceFile(classInfo, nameIndex, dis);
        } else if (name.equals(AttributeLineNumberTable.ID)) {
            result = new AttributeLineNumberTable(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeLocalVariableTable.ID)) {
            result = new AttributeLocalVariableTable(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeDeprecated.ID)) {
            result = new AttributeDeprecated(classInfo, nameIndex, dis);
        } else if (name.equals(AttributeStackMap.ID)) {
            result = new AttributeStackMap(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeRuntimeVisibleAnnotations.ID)) {
            result = new AttributeRuntimeVisibleAnnotations(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeRuntimeInvisibleAnnotations.ID)) {
            result = new AttributeRuntimeInvisibleAnnotations(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeRuntimeVisibleParameterAnnotations.ID)) {
            result = new AttributeRuntimeVisibleParameterAnnotations(classInfo, nameIndex, dis, length);
        } else if (name.equals(AttributeRuntimeInvisibleParameterAnnotations.ID)) {
            result = new AttributeRuntimeInvisibleParameterAnnotations(classInfo, nameIndex, dis, length);
        } else {
            result = new AttributeUnknown(classInfo, nameIndex, dis, name, length);
        }
        return result;
    }

    /**
     * The base returns an empty string; AttributeConstantValue overrides it with the text of its
     * pool entry.
     */
    public String stringValue() {
        return "";
    }
}
