package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of a Code attribute's exception table: the handler at handlerPc covers the code from
 * startPc to endPc (exclusive). A catch type index of 0 catches everything.
 */
public class ExceptionInfo {
    private final ClassInfo ci;
    public int startPc;
    public int endPc;
    public int handlerPc;
    public int catchTypeIndex;

    /**
     * Four unsigned shorts, in exception table order.
     */
    public ExceptionInfo(ClassInfo ci, DataInputStream dis) throws IOException {
        this.ci = ci;
        startPc = dis.readUnsignedShort();
        endPc = dis.readUnsignedShort();
        handlerPc = dis.readUnsignedShort();
        catchTypeIndex = dis.readUnsignedShort();
    }

    public String toString() {
        // Index 0 has no pool entry, so it is shown as [any] and never looked up.
        return "            start_pc=" + startPc + "; end_pc=" + endPc + "; handler_pc=" + handlerPc + "; catch_type="
                + catchTypeIndex + (catchTypeIndex == 0 ? " [any]" : " [" + ci.pool[catchTypeIndex].stringValue() + "]")
                + ";\n";
    }
}
