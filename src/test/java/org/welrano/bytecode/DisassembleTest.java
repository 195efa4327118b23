/*
 * Builds a static int method through ClassInfo and MethodInfo and renders its Code attribute as
 * text. The same listing must come back from the in-memory attribute and from reflection over the
 * stored and reread class bytes.
 */
package org.welrano.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;
import org.welrano.bytecode.reflect.JMethod;

/** One line per instruction: pc, mnemonic and operands. */
public class DisassembleTest {

    @Test
    public void listsInstructions() throws Exception {
        ClassInfo ci = new ClassInfo("gen.Listing", null, Modifier.PUBLIC, JType.get(Object.class));
        MethodInfo m = ci.addMethod(Modifier.PUBLIC | Modifier.STATIC, JType.INT, "f", JType.INT);
        m.openCode();
        // The 300 extra int locals push the last one to slot 300, beyond what a one-byte operand
        // holds. Its store and load therefore print as istore_w and iload_w, each taking four
        // bytes, which is why pc 1 is followed by pc 5.
        LocalVariableInfo x = m.local(JType.INT, "x"), big = null;
        for (int i = 0; i < 300; i++)
            big = m.local(JType.INT, "v" + i);
        m.iload(x);
        m.istore(big);
        Label zero = m.label();
        m.iload(big);
        m.ifeq(zero);
        m.iconst_1();
        m.newarray(10);
        m.arraylength();
        m.ireturn();
        m.SET_LABEL(zero);
        m.ldc(ci.getFloat(2.5f));
        m.f2i();
        m.ireturn();
        m.closeCode();

        // Each pc is right-aligned in six characters. The float constant is loaded with ldc_w,
        // which takes three bytes, so the branch from 9 lands on 17 and the final return sits at
        // 21.
        String listing = "\n     0 iload_0  <Local int x>\n     1 istore_w 300\n     5 iload_w 300\n     9 ifeq 17"
                + "\n    12 iconst_1 \n    13 newarray int\n    15 arraylength \n    16 ireturn "
                + "\n    17 ldc_w #" + ci.getFloat(2.5f).poolIndex + " <Float 2.5>\n    20 f2i \n    21 ireturn ";
        AttributeCode code = BuildTest.code(ci, "f");
        assertEquals(listing, code.stringValue());
        // Starting at pc 9 with 4, only ifeq (pcs 9 to 11) and iconst_1 (pc 12) are printed, so
        // newarray at 13 falls outside.
        assertEquals("\n     9 ifeq 17\n    12 iconst_1 ", code.disassemble(9, 4));
        JMethod f = (JMethod) Fixtures.read(Fixtures.store(ci)).methods.get(0).reflect();
        assertEquals(listing, f.disassemble());
    }
}
