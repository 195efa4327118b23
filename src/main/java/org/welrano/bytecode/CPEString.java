/*
 * Represents a String constant pool entry pointing at a Utf8 entry. Building it from a Java string
 * adds that Utf8 entry to ci's pool, but unlike the ref entries this constructor does not add the
 * String entry itself.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEString extends ConstantPoolEntry {

/** Pool index */
  public int stringIndex;


  CPEString(ClassInfo ci,String s) {
    super(ci);
    stringIndex = ci.getUtf8(s).poolIndex;
  }


  CPEString(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    stringIndex = dis.readUnsignedShort();
  }


  public String stringValue() {
    return ci.pool[stringIndex].stringValue();
  }


  /**
   * Compares the referenced entries, so equal text at different indices matches; hashCode uses the
   * same entry.
   */
  public boolean equals(Object obj) {
    if (obj instanceof CPEString) {
      if (ci.pool[((CPEString) obj).stringIndex].equals(ci.pool[stringIndex]))
        return true;
    }
    return false;
  }


  public int hashCode() {
    return ci.pool[stringIndex].hashCode();
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeByte(ClassInfo.STRING);
    dos.writeShort(stringIndex);
  }


  public String toString() {
    return "{tag=String; string_index=" + stringIndex + " [" + ci.pool[stringIndex].stringValue() + "]}";
  }


  public String codeString() {
    // The text is wrapped in quotes but not escaped.
    return '"' + ci.pool[stringIndex].stringValue() + '"';
  }


}
