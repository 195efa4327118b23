/*
 * Represents the Synthetic marker attribute, which has no body: both constructors set a length of
 * 0 and encode returns a shared empty array.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;

import org.welrano.util.ClassUtilities;

public class AttributeSynthetic extends Attribute {

  public final static String ID = "Synthetic";


  public AttributeSynthetic(ClassInfo ci) {
    super(ci,0,ID);
  }


  public AttributeSynthetic(ClassInfo ci,int nameIndex,DataInputStream dis) {
    super(ci,0,nameIndex);
  }


  protected byte[] encode() {
    return ClassUtilities.EMPTY_byteA;
  }


}
