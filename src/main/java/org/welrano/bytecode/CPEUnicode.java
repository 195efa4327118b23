/*
 * Represents a Unicode constant pool entry whose body is a four-byte length followed by raw bytes.
 * The bytes are kept for writing back, and are also turned into a String one byte per char;
 * stringValue, equals and hashCode work on that String.
 */
package org.welrano.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CPEUnicode extends ConstantPoolEntry {

  String value;

  byte[] data;


  CPEUnicode(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    final int len = dis.readInt();
    // A negative length is rejected; the buffer starts at no more than 8192 bytes and grows only
    // as bytes arrive.
    if (len < 0) throw new IOException("invalid Unicode entry length " + len);
    final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len,8192));
    final StringBuilder sb = new StringBuilder();
    for (int i = 0;i < len;i++) {
      final byte b = (byte) dis.readUnsignedByte();
      bos.write(b);
      // Each signed byte widens to a char, so bytes 0x80 to 0xFF become chars U+FF80 to U+FFFF.
      sb.append((char) b);
    }
    data = bos.toByteArray();
    value = sb.toString();
  }


  public String toString() {
    return super.toString() + value + "[Unicode]";
  }


  public String stringValue() {
    return value;
  }


  public int hashCode() {
    return value.hashCode();
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPEUnicode) {
      if (((CPEUnicode) obj).value.equals(value))
        return true;
    }
    return false;
  }


  public void store(DataOutputStream dos) throws IOException {
    // Written back as-is, with the 4-byte length read above.
    dos.writeByte(ClassInfo.UNICODE);
    dos.writeInt(data.length);
    dos.write(data);
  }




}
