package org.welrano.bytecode;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of all pool entries. poolIndex stays 0 until set is called, and 0 is never a real slot.
 */
public abstract class ConstantPoolEntry {
    public int poolIndex;
    public final ClassInfo ci;

    public ConstantPoolEntry(ClassInfo ci) {
        this.ci = ci;
    }

    /**
     * Called from constructor in ClassInfo when reading from existing classfile, or via {@link ClassInfo#add(ConstantPoolEntry)} when building a
     * new one. This method takes the index in the constant pool, used when storing the pool
     *
     */
    public void set(int idx) {
        poolIndex = idx;
    }

    public abstract String stringValue();

    /** Formats Value for code display, e.g. adds double quotes around Utf8 strings etc. */
    public String codeString() {
        return "";
    }

    public abstract void store(DataOutputStream out) throws IOException;

    /**
     * The default accepts anything. ClassInfo calls this after the whole file is read, so an
     * override may look up any pool index.
     */
    protected void check() throws ClassFormatError {

    }
}
