package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEDouble extends ConstantPoolEntry {

  double value;


  CPEDouble(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    value = Double.longBitsToDouble(dis.readLong());
  }


  CPEDouble(ClassInfo ci,double value) {
    super(ci);
    this.value = value;
  }


  public String toString() {
    return "{tag=Double; value=" + value + "}";
  }


  public String stringValue() {
    return value + "";
  }


  public int hashCode() {
    // Truncating to int keeps hashCode consistent with equals, since equal bit patterns truncate
    // alike.
    return (int) value;
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPEDouble) {
      // The bits are compared, so -0.0 and 0.0 stay apart.
      if (Double.doubleToRawLongBits(((CPEDouble) obj).value) == Double.doubleToRawLongBits(value))
        return true;
    }
    return false;
  }


  public String codeString() {
    return "Double " + value;
  }


  public void store(DataOutputStream dos) throws IOException {
    // Raw bits keep the exact NaN pattern read in.
    dos.writeByte(ClassInfo.DOUBLE);
    dos.writeLong(Double.doubleToRawLongBits(value));
  }


}
