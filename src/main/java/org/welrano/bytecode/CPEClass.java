/*
 * Represents a Class constant pool entry that points at the Utf8 entry holding a type's
 * slash-separated name. It is either read from a stream or built from a JType. Equality and
 * hashing go through the referenced name entry, so two Class entries whose names are equal match
 * whatever their indices.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEClass extends ConstantPoolEntry {

/** pool index */
  public int nameIndex;


  CPEClass(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    nameIndex = dis.readUnsignedShort();
  }

/**
* Construct a CPEClass entry. The entry is placed in the constant pool, and
* the Utf8 entry for the type's name is automatically added to the pool.
**/

  CPEClass(ClassInfo ci,JType type) {
    super(ci);
    // check runs after the name index is set and before the entry is added to the pool.
    nameIndex = ci.getUtf8(type.nameWithSlash()).poolIndex;
    check();
    set(ci.add(this));
  }


  public String toString() {
    // An index of 0 is printed without looking up a name.
    return "{tag=Class; name_index=" + nameIndex + (nameIndex == 0? "" : " [" + ci.pool[nameIndex].stringValue() + "]") + "}";
  }


  public String stringValue() {
    return ci.pool[nameIndex].stringValue();
  }


  public String codeString() {
    String retval = "";
    if (ci.isInterface(this))
      retval += "Interface ";
    else
      retval += "Class ";
    return retval + JType.forCPE(this).asJavaSourceString();
  }


  public int hashCode() {
    return ci.pool[nameIndex].hashCode();
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPEClass) {
      if (ci.pool[nameIndex].equals(ci.pool[((CPEClass) obj).nameIndex]))
        return true;
    }
    return false;
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeByte(ClassInfo.CLASS);
    dos.writeShort(nameIndex);
  }


  /**
   * Rejects only indices at or beyond constantPoolCount; it does not reject 0 or check the type of
   * the referenced entry.
   */
  protected void check() throws ClassFormatError {
    if (nameIndex >= ci.constantPoolCount)
      throw new ClassFormatError("nameIndex not in pool");
  }


}
