/*
 * Shared member contract: declaring class, simple name and modifier flags.
 */
package org.welrano.bytecode.reflect;

public interface JMember
{
    public JClass getDeclaringClass() throws ClassNotFoundException;
    public String getName();
    public int getModifiers();
}
