/*
 * Wraps one FieldInfo and answers reflection queries by looking up its name and type descriptor in
 * the owning class's constant pool, info.ci.
 */
package org.welrano.bytecode.reflect;

import org.welrano.bytecode.FieldInfo;
import org.welrano.bytecode.JType;

public class JField implements JMember {
    private FieldInfo info;

    protected JField(FieldInfo info) {
        this.info = info;
    }

    public String getName() {
        return info.ci.pool[info.nameIndex].stringValue();
    }

    public int getModifiers() {
        return info.accessFlags;
    }

    public JClass getType() throws ClassNotFoundException {
        // The descriptor is parsed into a JType and resolved by name through the system loader.
        return JClass.create(JType.forDescriptor(info.ci.pool[info.descriptorIndex]
                .stringValue()));
    }

    public JClass getDeclaringClass() throws ClassNotFoundException {
        return JClass.forName(info.ci.thisClass.stringValue());
    }

    public FieldInfo getInfo() {
        return info;
    }
}
