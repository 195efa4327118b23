/*
 * Represents an Integer constant pool entry holding a 32-bit value, read and written as four bytes
 * after the INTEGER tag.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEInteger extends ConstantPoolEntry {

  public int value;


  CPEInteger(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    value = dis.readInt();
  }


  CPEInteger(ClassInfo ci,int value) {
    super(ci);
    this.value = value;
  }


  public String stringValue() {
    return value + "";
  }


  /**
   * The value itself serves as the hash, which stays consistent with equals comparing values.
   */
  public int hashCode() {
    return value;
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPEInteger) {
      if (((CPEInteger) obj).value == value)
        return true;
    }
    return false;
  }


  public String toString() {
    return "{tag=Integer; value=" + value + "}";
  }


  public String codeString() {
    return "Integer " + value;
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeByte(ClassInfo.INTEGER);
    dos.writeInt(value);
  }


}
