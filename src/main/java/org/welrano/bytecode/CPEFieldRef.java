/*
 * Represents a Fieldref constant pool entry. Before adding the ref itself, the building
 * constructors add the owner's Class entry, the name and descriptor Utf8 entries and a NameAndType
 * entry to ci's pool, so a field described by another ClassInfo is re-expressed through ci's own
 * pool.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEFieldRef extends CPERef {

  CPEFieldRef(ClassInfo ci,FieldInfo fi) {
    super(ci,ci.getClass(fi.ci.getType()),ci.add(
      new CPENameAndType(ci,ci.getUtf8(fi.ci.pool[fi.nameIndex].stringValue()).poolIndex,
                            ci.getUtf8(fi.ci.pool[fi.descriptorIndex].stringValue()).poolIndex)));
    // The index check runs after the superclass call has already added the Class, Utf8 and
    // NameAndType entries, so a rejected field still leaves those entries in the pool.
    if (fi.fieldIndex == -1) throw new IllegalArgumentException("field has no index. add it to the class info first." + fi);
    set(ci.add(this));
  }


  CPEFieldRef(ClassInfo ci,JType ownerType,JType type,String name) {
    super(ci,ci.getClass(ownerType),ci.add(new CPENameAndType(ci,ci.getUtf8(name).poolIndex,
                                                                            ci.getUtf8(type.descriptor()).poolIndex)));
    set(ci.add(this));
  }


  CPEFieldRef(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci,dis);
  }


  public String toString() {
    return "{tag=Field" + super.toString();
  }


  public String codeString() {
    return "Field " + ci.pool[nameAndTypeIndex].codeString();
  }


  public void store(DataOutputStream dos) throws IOException {
    // The class and NameAndType indices follow from CPERef.
    dos.writeByte(ClassInfo.FIELDREF);
    super.store(dos);
  }


  public JType getType() {
    // The cast assumes the NameAndType slot holds a CPENameAndType; any other entry there throws
    // ClassCastException.
    final CPENameAndType nt = (CPENameAndType) ci.pool[nameAndTypeIndex];
    return JType.parseType(ci.pool[nt.descriptorIndex].stringValue(),new int[1]);
  }


}
