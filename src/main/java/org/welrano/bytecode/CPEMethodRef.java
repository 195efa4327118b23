/*
 * Represents a Methodref constant pool entry, built from an existing MethodInfo, built from owner,
 * return type, name and argument types, or read from a stream. The building constructors first add
 * the owner's Class entry, the Utf8 entries and a NameAndType entry to ci's pool, then the ref
 * itself. argSize and returnSize parse the descriptor to report sizes.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.welrano.bytecode.util.ByteCodeUtilities;

public class CPEMethodRef extends CPERef {

  CPEMethodRef(ClassInfo ci,MethodInfo mi) {
    super(ci,ci.getClass(mi.ci.getType()),ci.add(new CPENameAndType(ci,ci.getUtf8(mi.ci.pool[mi.nameIndex].stringValue()).poolIndex,
                                                                      ci.getUtf8(mi.ci.pool[mi.descriptorIndex].stringValue()).poolIndex)));
    // The index check runs after the pool entries have been added, so a rejected method still
    // leaves them in the pool.
    if (mi.methodIndex == -1) throw new IllegalArgumentException("Method has no index. Add it to the class info first." + mi);
    set(ci.add(this));
  }


  CPEMethodRef(ClassInfo ci,JType ownerType,JType returnType,String name,JType[] argTypes) {
    super(ci,ci.getClass(ownerType),ci.add(new CPENameAndType(ci,ci.getUtf8(name).poolIndex,ci.getUtf8(ByteCodeUtilities.methodDescriptorStr(returnType,argTypes)).poolIndex)));
    set(ci.add(this));
  }


  CPEMethodRef(ClassInfo ci,DataInputStream dis) throws IOException {
    super(ci,dis);
  }


  /**
   * Sums the size of each argument type parsed from the descriptor; the descriptor holds no
   * receiver, so none is counted.
   */
  public int argSize() {
    int sum = 0;
    for (JType t: JType.parseMethodDescArgTypes(((CPENameAndType) ci.pool[nameAndTypeIndex]).getDescriptor())) {
      sum += t.size();
    }
    return sum;
  }


  public int returnSize() {
    return JType.parseMethodDescReturnType(((CPENameAndType) ci.pool[nameAndTypeIndex]).getDescriptor()).size();
  }


  public String toString() {
    return "{tag=Method" + super.toString();
  }


  public String codeString() {
    // Uses the ref's own owner class for the name, so a constructor shows under that class rather
    // than under the class being read.
    final String className = JType.forCPE(ci.pool[classIndex]).asJavaSourceString();
    return "Method " + ((CPENameAndType) ci.pool[nameAndTypeIndex]).codeString(className);
  }


  public void store(DataOutputStream dos) throws IOException {
    dos.writeByte(ClassInfo.METHODREF);
    super.store(dos);
  }


}
