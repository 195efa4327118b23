/*
 * Holds one UTF-8 constant pool entry as a Java string, read and written in the length-prefixed
 * modified UTF-8 form of DataInputStream and DataOutputStream.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEUtf8 extends ConstantPoolEntry {
    String value;

    CPEUtf8(ClassInfo ci, String value) {
        super(ci);
        this.value = value;
        // Null is rejected here because hashCode and equals dereference value without a check.
        if (this.value == null)
            throw new IllegalArgumentException("value == null");
    }

    CPEUtf8(ClassInfo ci, DataInputStream in) throws IOException {
        super(ci);
        this.value = in.readUTF();
    }


    public String toString() {
        return "{tag=Utf8; value=\"" + value + "\"}";
    }

    public String stringValue() {
        return value;
    }

    public String codeString() {
        return '"' + value + '"';
    }

    /**
     * Hashing and equality by string alone let ClassInfo.add merge two entries with the same text
     * into one pool slot.
     */
    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CPEUtf8 && value.equals(((CPEUtf8) obj).value);
    }

    public void store(DataOutputStream out) throws IOException {
        // The tag byte must come before the string so that a reader can pick the entry type.
        out.writeByte(ClassInfo.UTF8);
        out.writeUTF(value);
    }

}
