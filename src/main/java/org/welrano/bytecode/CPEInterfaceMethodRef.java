/*
 * Represents an InterfaceMethodref constant pool entry, which can only be read from a stream; the
 * class and NameAndType indices, their writing and equality all come from CPERef.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEInterfaceMethodRef extends CPERef {

  CPEInterfaceMethodRef(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci,dis);
  }


  public String toString() {
    return "{tag=InterfaceMethodRef" + super.toString();
  }


  public String codeString() {
    return "InterfaceMethod " + ci.pool[nameAndTypeIndex].codeString();
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeByte(ClassInfo.INTERFACEMETHODREF);
    super.store(dos);
  }


}
