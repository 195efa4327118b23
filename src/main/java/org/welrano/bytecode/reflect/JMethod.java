/*
 * Method view that adds the return type, created from the return type already stored in the method
 * record.
 */
package org.welrano.bytecode.reflect;

import org.welrano.bytecode.MethodInfo;

public class JMethod extends JInvokable
{
    protected JMethod(MethodInfo info)
    {
       super(info);
    }

    public JClass getReturnType() 
      throws ClassNotFoundException
    {
        return JClass.create(this.info.returnType);
    }
}
