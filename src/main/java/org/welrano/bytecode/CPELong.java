/*
 * Represents a Long constant pool entry holding a 64-bit value, read and written as eight bytes
 * after the LONG tag.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPELong extends ConstantPoolEntry {

  long value;


  CPELong(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    value = dis.readLong();
  }


  CPELong(ClassInfo ci,long value) {
    super(ci);
    this.value = value;
  }


  public String stringValue() {
    return value + "";
  }


  /**
   * Keeps only the low 32 bits, so 1L and 4294967297L hash alike while equals still tells them
   * apart.
   */
  public int hashCode() {
    return (int) value;
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPELong) {
      if (((CPELong) obj).value == value)
        return true;
    }
    return false;
  }


  public String toString() {
    return "{tag=Long; value=" + value + "}";
  }


  public String codeString() {
    return "Long " + value;
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeByte(ClassInfo.LONG);
    dos.writeLong(value);
  }


}
