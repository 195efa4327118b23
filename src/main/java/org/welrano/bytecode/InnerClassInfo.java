/*
 * Holds one InnerClasses record, read as four unsigned shorts, and prints it, resolving every
 * non-zero index through the class's constant pool.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

/**
 * One record of an InnerClasses attribute. An index of 0 means the entry is absent.
 */
public class InnerClassInfo {
    private final ClassInfo ci;
    public int innerClassInfoIndex;
    public int outerClassInfoIndex;
    public int innerNameIndex;
    public int innerClassAccessFlags;

    public InnerClassInfo(ClassInfo ci, DataInputStream dis) throws IOException {
        this.ci = ci;
        innerClassInfoIndex = dis.readUnsignedShort();
        outerClassInfoIndex = dis.readUnsignedShort();
        innerNameIndex = dis.readUnsignedShort();
        innerClassAccessFlags = dis.readUnsignedShort();
    }

    /**
     * Index 0 prints bare, with no pool lookup: 0 gives "0", while 5 gives "5 [" plus entry 5's
     * string value and "]".
     */
    private String name(int index) {
        return index + (index == 0 ? "" : " [" + ci.pool[index].stringValue() + "]");
    }

    public String toString() {
        return "inner_class_info_index=" + name(innerClassInfoIndex) + "; outer_class_info_index="
                + name(outerClassInfoIndex) + "; inner_name_index=" + name(innerNameIndex)
                + "; inner_class_access_flags=" + Modifier.toString(innerClassAccessFlags);
    }
}
