package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEFloat extends ConstantPoolEntry {

  public float value;


  CPEFloat(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    value = Float.intBitsToFloat(dis.readInt());
  }


  CPEFloat(ClassInfo ci,float value) {
    super(ci);
    this.value = value;
  }


  public String stringValue() {
    return value + "";
  }


  public int hashCode() {
    // Truncates like the other numeric entries; equal bit patterns truncate alike.
    return (int) value;
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPEFloat) {
      // The bits are compared, so -0.0f and 0.0f stay apart.
      if (Float.floatToRawIntBits(((CPEFloat) obj).value) == Float.floatToRawIntBits(value))
        return true;
    }
    return false;
  }


  public String toString() {
    return "{tag=Float; value=" + value + "}";
  }


  public String codeString() {
    return "Float " + value;
  }


  public void store(DataOutputStream dos) throws IOException {
    // Raw bits preserve the exact value read.
    dos.writeByte(ClassInfo.FLOAT);
    dos.writeInt(Float.floatToRawIntBits(value));
  }


}
