package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

/**
* SourceFile_attribute {
*   u2 attribute_name_index;
*   u4 attribute_length;
*   u2 sourcefile_index;
* }
**/

public class AttributeSourceFile extends Attribute {

/** The pool index of the source_file Utf8 entry for this attribute */

  public int sourceFileIndex;

  public final static String ID = "SourceFile";


  public AttributeSourceFile(ClassInfo ci,int nameIndex,DataInputStream dis) throws IOException {
    // The attribute body is always two bytes, the u2 sourcefile_index, so the length is fixed at 2
    // whatever the stream says.
    super(ci,2,nameIndex);
    sourceFileIndex = dis.readUnsignedShort();
  }


/**
* Construct a new SourceFile attribute using the given source file name
**/

  public AttributeSourceFile(ClassInfo ci,String fileName) {
    super(ci,2,ID);
    // Reuses or adds the Utf8 entry for the name, so the index points into this class's own pool.
    sourceFileIndex = ci.getUtf8(fileName).poolIndex;
  }


  public String stringValue() {
    // Resolves through the pool each time, so a pool rewrite that moves the Utf8 entry must also
    // update sourceFileIndex.
    return ci.pool[sourceFileIndex].stringValue();
  }


  public String toString() {
    return super.toString() + "; source_file_index=" +sourceFileIndex + " [" + ci.pool[sourceFileIndex].stringValue() + "]";
  }


  protected byte[] encode() {
    final byte[] b = new byte[attributeLength];
    // Writes only the body; the name index and length header are left to the caller of encode.
    addShort(b,0,sourceFileIndex);
    return b;
  }


}
