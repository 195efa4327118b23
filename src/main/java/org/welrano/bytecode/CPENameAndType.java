/*
 * Represents a NameAndType constant pool entry, a pair of pool indices naming a member and its
 * descriptor. codeString tells methods from fields by whether the descriptor starts with '(' and
 * renders each in a Java-like form. Equality and hashing compare the referenced Utf8 entries
 * rather than the indices.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.welrano.bytecode.util.ByteCodeUtilities;

public class CPENameAndType extends ConstantPoolEntry {

/** pool index */
  public int nameIndex;

/** pool index */
  public int descriptorIndex;


  /**
   * Stores the two indices as given, without checking them; the ref constructors pass indices
   * obtained from ci.getUtf8.
   */
  CPENameAndType(ClassInfo ci,int nameIndex,int descriptorIndex) {
    super(ci);
    this.nameIndex = nameIndex;
    this.descriptorIndex = descriptorIndex;
  }


  CPENameAndType(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci);
    nameIndex = dis.readUnsignedShort();
    descriptorIndex = dis.readUnsignedShort();
  }


  public String toString() {
    return "{tag=NameAndType; name_index=" + nameIndex + "; descriptor_index=" + descriptorIndex + "}";
  }


  public String getDescriptor() {
    return ci.pool[descriptorIndex].stringValue();
  }


  public String stringValue() {
      return ci.pool[nameIndex].stringValue() + " " + getDescriptor();
  }


  public String codeString() {
    // Supplies the owning class's name, which only shows up when the member is a constructor.
    return codeString(ci.getType().asJavaSourceString());
  }


  public String codeString(String className) {
    if (ci.pool[descriptorIndex].stringValue().startsWith("(")) {
      String desc = ci.pool[descriptorIndex].stringValue();
      String mName = ci.pool[nameIndex].stringValue();
      String s = "";
      // A constructor, named MethodInfo.INIT, is shown as the class name followed by its
      // arguments, with no return type.
      if (mName.equals(MethodInfo.INIT)) s = className;
      else s = JType.parseMethodDescReturnType(desc).asJavaSourceString() + " " + mName;
      return s + "(" + ByteCodeUtilities.typeListStr(JType.parseMethodDescArgTypes(desc)) + ")";
    } else {  // Field
      return JType.parseType(ci.pool[descriptorIndex].stringValue(),new int[1]).asJavaSourceString()
                               + " " + ci.pool[nameIndex].stringValue();
    }
  }


  public int hashCode() {
    // Hashes the referenced entries, as equals compares them.
    return ci.pool[nameIndex].hashCode() + 31 * ci.pool[descriptorIndex].hashCode();
  }


  public boolean equals(Object obj) {
    if (obj instanceof CPENameAndType) {
      if (ci.pool[((CPENameAndType) obj).nameIndex].equals(ci.pool[nameIndex]) &&
             ci.pool[((CPENameAndType) obj).descriptorIndex].equals(ci.pool[descriptorIndex]))
        return true;
    }
    return false;
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeByte(ClassInfo.NAMEANDTYPE);
    dos.writeShort(nameIndex);
    dos.writeShort(descriptorIndex);
  }


}
