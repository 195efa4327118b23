/*
 * Base for Fieldref, Methodref and InterfaceMethodref entries, holding the indices of a Class
 * entry and a NameAndType entry. Subclasses write their own tag before calling store and put their
 * own tag name in front of toString's text. Equality and hashing compare the referenced entries,
 * so refs to an equal class and member match across different indices.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class CPERef extends ConstantPoolEntry {

/** pool index */
  public int classIndex;

/** pool index */
  public int nameAndTypeIndex;


  /**
   * Takes the Class entry's poolIndex, so ccl must already have its pool index set when this runs.
   */
  protected CPERef(ClassInfo ci,CPEClass ccl,int nti) {
    super(ci);
    classIndex = ccl.poolIndex;
    nameAndTypeIndex = nti;
  }


  protected CPERef(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    classIndex = dis.readUnsignedShort();
    nameAndTypeIndex = dis.readUnsignedShort();
  }


  public String toString() {
    return "; classIndex=" + classIndex + "; " + "nameAndTypeIndex=" + nameAndTypeIndex + "}";
  }


  public String stringValue() {
    // Both slots are type-checked before use, so a malformed pool fails with a ClassFormatError
    // that names the slot and the class found there.
    if (!(ci.pool[classIndex] instanceof CPEClass)) throw new ClassFormatError("pool[" + classIndex + "] != CPEClass (" + ci.pool[classIndex].getClass().getName() + ")");
    if (!(ci.pool[nameAndTypeIndex] instanceof CPENameAndType)) throw new ClassFormatError("pool[" + nameAndTypeIndex + "] != CPENameAndType (" + ci.pool[nameAndTypeIndex].getClass().getName() + ")");
    return ci.pool[classIndex].stringValue() + "." + ci.pool[nameAndTypeIndex].stringValue();
  }


  public int hashCode() {
    // Hashes the referenced entries, as equals compares them.
    return ci.pool[classIndex].hashCode() + 31 * ci.pool[nameAndTypeIndex].hashCode();
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPERef) {
      if (ci.pool[((CPERef) obj).classIndex].equals(ci.pool[classIndex])
        && ci.pool[((CPERef) obj).nameAndTypeIndex].equals(ci.pool[nameAndTypeIndex]))
          return true;
    }
    return false;
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeShort(classIndex);
    dos.writeShort(nameAndTypeIndex);
  }


}
