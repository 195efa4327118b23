package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

import org.welrano.bytecode.reflect.JField;
import org.welrano.util.ArrayUtilities;

/**
 * Field_info as defined in the classfile format.
 */
public final class FieldInfo {
    /**
     * Stays -1 for fields built in memory; only the stream constructor sets it.
     */
    public int fieldIndex = -1;
    /**
     * attributeCount must equal attributes.length, because store and toString loop to the count,
     * not to the array length.
     */
    public int accessFlags, nameIndex, descriptorIndex, attributeCount;
    public Attribute[] attributes;
    public final ClassInfo ci;

    /**
     * Name and descriptor are interned into the class's constant pool at construction. A
     * ConstantValue attribute is added when constant is given, and the marker attributes when
     * their flags are set.
     */
    FieldInfo(ClassInfo ci, int accessFlags, JType type, String name, ConstantPoolEntry constant, boolean synthetic,
            boolean deprecated) {
        this.ci = ci;
        this.accessFlags = accessFlags;
        nameIndex = ci.getUtf8(name).poolIndex;
        descriptorIndex = ci.getUtf8(type.descriptor()).poolIndex;
        // Starts empty so that add can append to it.
        attributes = new Attribute[0];
        if (constant != null)
            add(new AttributeConstantValue(ci, constant));
        if (synthetic)
            add(new AttributeSynthetic(ci));
        if (deprecated)
            add(new AttributeDeprecated(ci));
    }

    /**
     * Reads one field_info in class-file order: access flags, name, descriptor, attribute count,
     * then the attributes.
     */
    FieldInfo(DataInputStream dis, int fieldIndex, ClassInfo ci) throws IOException {
        this.fieldIndex = fieldIndex;
        this.ci = ci;
        accessFlags = dis.readUnsignedShort();
        nameIndex = dis.readUnsignedShort();
        descriptorIndex = dis.readUnsignedShort();
        attributeCount = dis.readUnsignedShort();
        attributes = new Attribute[attributeCount];
        // Each Attribute.create call consumes one complete attribute, so the stream ends up
        // positioned after the field.
        for (int i = 0; i < attributeCount; i++)
            attributes[i] = Attribute.create(ci, dis);
    }

    private void add(Attribute a) {
        // append makes a new array one slot longer, so the count is reset alongside it.
        attributes = ArrayUtilities.append(attributes, a);
        attributeCount = attributes.length;
    }

    /**
     * Takes over the other field's content; this field keeps its own index.
     */
    void init(FieldInfo other) {
        // The indices are copied as they are and read against this field's ci. The attributes
        // array object is shared with other, not copied.
        accessFlags = other.accessFlags;
        nameIndex = other.nameIndex;
        descriptorIndex = other.descriptorIndex;
        attributeCount = other.attributeCount;
        // fieldIndex and ci are left unchanged.
        attributes = other.attributes;
    }

    public String getName() {
        return ci.pool[nameIndex].stringValue();
    }

    /**
     * Writes in the order the stream constructor reads. writeShort keeps the low 16 bits of each
     * value.
     */
    public void store(DataOutputStream dos) throws IOException {
        dos.writeShort(accessFlags);
        dos.writeShort(nameIndex);
        dos.writeShort(descriptorIndex);
        dos.writeShort(attributeCount);
        for (int i = 0; i < attributeCount; i++)
            attributes[i].store(dos);
    }

    public String toString() {
        String s = "{\n";
        s += "      access_flags=" + Modifier.toString(accessFlags) + ";\n" +
            "      name_index=" + nameIndex + " [" + getName() + "]" + ";\n" +
            "      descriptor_index=" + descriptorIndex + " [" + ci.pool[descriptorIndex].stringValue() + "]" + ";\n" +
            "      attributes_count=" + attributeCount + ";\n" +
            "      attributes={";
        for (int i = 0; i < attributeCount; i++)
            s += "\n        [" + i + "]={" + attributes[i] + "};";
        return s + "\n      };\n    }";
    }

    public JField reflect() {
        return new FReflection();
    }

    /**
     * Binds the reflection view to this FieldInfo.
     */
    class FReflection extends JField {
        /**
         * Hands the enclosing FieldInfo to the JField view.
         */
        FReflection() {
            super(FieldInfo.this);
        }
    }
}
