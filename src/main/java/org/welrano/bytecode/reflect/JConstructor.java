/*
 * Wraps a MethodInfo as a constructor, with all behaviour inherited from JInvokable.
 */
package org.welrano.bytecode.reflect;

import org.welrano.bytecode.MethodInfo;

public class JConstructor extends JInvokable {
    protected JConstructor(MethodInfo minfo) {
        super(minfo);
    }
}
