/*
 * Keeps the body of an attribute the reader does not recognise as raw bytes, so it can be shown in
 * hex and written back unchanged.
 */
package org.welrano.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.welrano.util.TextUtilities;

public class AttributeUnknown extends Attribute {

  public byte[] data;


  public AttributeUnknown(ClassInfo ci,int nameIndex,DataInputStream dis,String name,int length) throws IOException {
    super(ci,length,nameIndex);
    // A negative length is rejected. The initial buffer is capped at 8192 bytes, so a large
    // declared length does not allocate its full size up front, but the stream must still supply
    // every byte or the read throws.
    if (length < 0) throw new IOException("invalid attribute length " + length);
    final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length,8192));
    for (int i = 0;i < length;i++) {
      bos.write(dis.readUnsignedByte());
    }
    data = bos.toByteArray();
  }


  public String toString() {
    final StringBuilder sb = new StringBuilder(super.toString());
    sb.append("; data={");
    for (int i = 0;i < data.length;i ++) {
      // Starts a new line every 16 bytes.
      if (i % 16 == 0) {
        sb.append('\n');
      }
      sb.append(TextUtilities.byteToHex(data[i])).append(' ');
    }
    sb.append('}');
    return sb.toString();
  }


  protected byte[] encode() {
    return data;
  }


}
