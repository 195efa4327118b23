/*
 * Tests the class builder from end to end. Classes are built with ClassInfo and MethodInfo
 * instruction calls, stored to bytes through Fixtures, defined in a loader and called by
 * reflection, then read back to check the max stack, max locals, local ranges and line numbers
 * that closeCode works out. Each method follows the order openCode, locals and instructions with
 * labels, closeCode. Other tests check that instructions track the stack depth, that built
 * annotations reach Java reflection, and that misuse throws.
 */
package org.welrano.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

/** Classes built with the instruction methods, stored, loaded and called. */
public class BuildTest {

    static final int PS = Modifier.PUBLIC | Modifier.STATIC;

    /**
     * Runtime retention lets getAnnotation see the built annotation; the members cover a string,
     * an int, an enum, a class and an array.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Info {
        String name();
        int count();
        ElementType kind();
        Class<?> type();
        int[] values();
    }

    @Test
    public void builtClassComputes() throws Exception {
        ClassInfo ci = new ClassInfo("gen.Calc", "Calc.java", Modifier.PUBLIC, JType.get(Object.class));
        JType self = ci.getType();
        FieldInfo base = ci.addField(Modifier.PUBLIC, JType.INT, "base");
        FieldInfo total = ci.addField(PS, JType.LONG, "total");

        // Locals declared after openCode stand for the parameters in order, the receiver first.
        MethodInfo init = ci.addMethod(Modifier.PUBLIC, JType.VOID, MethodInfo.INIT, JType.INT);
        init.openCode();
        LocalVariableInfo thiz = init.local(self, "this"), b = init.local(JType.INT, "b");
        init.aload(thiz);
        // Object's constructor must run on this before the constructor returns, or the class fails
        // verification.
        init.invokespecial(ci.getMethod(Object.class, void.class, MethodInfo.INIT));
        init.aload(thiz);
        init.iload(b);
        init.putfield(ci.getField(base));
        init.return_();
        init.closeCode();

        MethodInfo add = ci.addMethod(Modifier.PUBLIC, JType.INT, "add", JType.INT);
        add.openCode();
        LocalVariableInfo athis = add.local(self, "this"), ax = add.local(JType.INT, "x");
        add.aload(athis);
        // The field is looked up by name here, but by its FieldInfo in the constructor; both yield
        // a field reference.
        add.getfield(ci.getField("base"));
        add.iload(ax);
        add.iadd();
        add.ireturn();
        add.closeCode();

        // sum of 0..n-1, accumulated in a static long field, the local declared mid-code
        MethodInfo loop = ci.addMethod(PS, JType.LONG, "loop", JType.INT);
        loop.openCode();
        loop.lineNumber(1);
        LocalVariableInfo n = loop.local(JType.INT, "n");
        // total is reset at every call, so the value read after one call to loop equals that
        // call's result.
        loop.lconst_0();
        loop.putstatic(ci.getField(self, JType.LONG, "total"));
        loop.lineNumber(2);
        loop.iconst_0();
        // i is declared after lconst_0 (1 byte), putstatic (3) and iconst_0 (1), so its range
        // starts at pc 5, as checked after reading back.
        LocalVariableInfo i = loop.local(JType.INT, "i");
        loop.istore(i);
        // SET_LABEL() makes a label set at the current position for the backward jump; done is
        // only created here and set later as the forward target.
        Label top = loop.SET_LABEL(), done = loop.label();
        loop.iload(i);
        loop.iload(n);
        loop.if_icmpge(done);
        loop.getstatic(ci.getField(total));
        loop.iload(i);
        loop.i2l();
        loop.ladd();
        loop.putstatic(ci.getField(total));
        // iinc adds to the local in place, with no stack traffic.
        loop.iinc(i, 1);
        loop.goto_(top);
        loop.SET_LABEL(done);
        loop.getstatic(ci.getField(total));
        loop.lreturn();
        loop.closeCode();

        MethodInfo f2l = ci.addMethod(PS, JType.LONG, "f2l", JType.FLOAT);
        f2l.openCode();
        f2l.fload(f2l.local(JType.FLOAT, "f"));
        // fload pushes 1 slot and f2l leaves 2, so the max stack is 2; -3.7f truncates toward zero
        // to -3.
        f2l.f2l();
        f2l.lreturn();
        f2l.closeCode();

        MethodInfo first = ci.addMethod(PS, JType.LONG, "first", JType.forDescriptor("[J"), JType.LONG);
        first.openCode();
        LocalVariableInfo arr = first.local(JType.forDescriptor("[J"), "a"), l = first.local(JType.LONG, "l");
        first.aload(arr);
        first.iconst_0();
        // Stack: array 1, index 2, laload leaves a long of 2, lload makes 4, ladd back to 2, so
        // the max stack is 4.
        first.laload();
        first.lload(l);
        first.ladd();
        first.lreturn();
        first.closeCode();

        // (i + l) * f / d as doubles, then truncated to int
        MethodInfo mix = ci.addMethod(PS, JType.INT, "mix", JType.INT, JType.LONG, JType.FLOAT, JType.DOUBLE);
        mix.openCode();
        LocalVariableInfo mi = mix.local(JType.INT, "i"), ml = mix.local(JType.LONG, "l"),
                mf = mix.local(JType.FLOAT, "f"), md = mix.local(JType.DOUBLE, "d");
        mix.iload(mi);
        mix.i2l();
        mix.lload(ml);
        mix.ladd();
        mix.l2f();
        mix.fload(mf);
        mix.fmul();
        mix.f2d();
        mix.dload(md);
        mix.ddiv();
        // With 3, 5L, 1.5f, 3.0: 3 + 5 = 8, times 1.5 is 12.0, divided by 3.0 is 4.0, and d2i
        // gives 4.
        mix.d2i();
        mix.ireturn();
        mix.closeCode();

        // tableswitch 1..3 gives 10, 20, 30; lookupswitch -5 and 5000 give 7 and 8; else -1
        MethodInfo sw = ci.addMethod(PS, JType.INT, "sw", JType.INT);
        sw.openCode();
        LocalVariableInfo k = sw.local(JType.INT, "k");
        Label[] cases = sw.labels(3), keys = sw.labels(2);
        Label other = sw.label(), look = sw.label();
        sw.iload(k);
        // Keys 1 to 3 map to cases by their offset from low 1; any other key goes to look.
        sw.tableswitch(look, 1, cases);
        for (int c = 0; c < 3; c++) {
            sw.SET_LABEL(cases[c]);
            sw.iconst(10 * (c + 1));
            sw.ireturn();
        }
        sw.SET_LABEL(look);
        sw.iload(k);
        // -5 and 5000 are sparse keys, each paired with the label at the same position; 0 and 4
        // miss both switches and reach other.
        sw.lookupswitch(other, new int[] { -5, 5000 }, keys);
        sw.SET_LABEL(keys[0]);
        sw.bipush(7);
        sw.ireturn();
        sw.SET_LABEL(keys[1]);
        sw.iconst(8);
        sw.ireturn();
        sw.SET_LABEL(other);
        sw.iconst_m1();
        sw.ireturn();
        sw.closeCode();

        // x in slot 299, decremented by 1000 with a wide iinc
        MethodInfo wide = ci.addMethod(PS, JType.INT, "wide", JType.INT);
        wide.openCode();
        LocalVariableInfo wx = wide.local(JType.INT, "x"), slot = null;
        // v1 to v299 follow x, so slot ends up as the 300th local, giving max locals 300.
        for (int s = 1; s < 300; s++)
            slot = wide.local(JType.INT, "v" + s);
        wide.iload(wx);
        wide.istore(slot);
        // A local past 255 and a delta outside a byte need the wide form, shown as iinc_w; 42 -
        // 1000 gives -958.
        wide.iinc(slot, -1000);
        wide.iload(slot);
        wide.ireturn();
        wide.closeCode();

        MethodInfo negZero = ci.addMethod(PS, JType.DOUBLE, "negZero");
        negZero.openCode();
        // dconst_0 can only push +0.0, so -0.0 must come from a Double pool entry; 0.0 + -0.0 is
        // +0.0, so the raw bits are compared.
        negZero.dconst(0.0);
        negZero.dconst(-0.0);
        negZero.dadd();
        negZero.dreturn();
        negZero.closeCode();

        MethodInfo hello = ci.addMethod(PS, JType.get(String.class), "hello");
        hello.openCode();
        hello.new_(ci.getClass(JType.get(StringBuilder.class)));
        hello.dup();
        hello.ldc(ci.getString("hi "));
        hello.invokespecial(ci.getMethod(StringBuilder.class, void.class, MethodInfo.INIT, String.class));
        // 100000 is too large for sipush, so it is loaded from an Integer pool entry; sw(100000)
        // misses both switches, so hello gives "hi -1".
        hello.ldc(ci.getInteger(100000));
        hello.invokestatic(ci.getMethod(add.ci.getType(), JType.INT, "sw", JType.INT));
        hello.invokevirtual(ci.getMethod(StringBuilder.class, StringBuilder.class, "append", int.class));
        // The call names Object.toString, and virtual dispatch reaches StringBuilder's own.
        hello.invokevirtual(ci.getMethod(Object.class, String.class, "toString"));
        hello.areturn();
        hello.closeCode();

        byte[] bytes = Fixtures.store(ci);
        Class<?> calc = new Fixtures.Loader().define("gen.Calc", bytes);
        // base is 40, so add(2) gives 42; loop(10) sums 0 to 9, which is 45.
        Object obj = calc.getConstructor(int.class).newInstance(40);
        assertEquals(42, calc.getMethod("add", int.class).invoke(obj, 2));
        assertEquals(45L, calc.getMethod("loop", int.class).invoke(null, 10));
        assertEquals(45L, calc.getField("total").get(null));
        assertEquals(-3L, calc.getMethod("f2l", float.class).invoke(null, -3.7f));
        assertEquals(12L, calc.getMethod("first", long[].class, long.class).invoke(null, new long[] { 5, 9 }, 7L));
        assertEquals(4, calc.getMethod("mix", int.class, long.class, float.class, double.class).invoke(null, 3, 5L, 1.5f, 3.0));
        Method swm = calc.getMethod("sw", int.class);
        int[][] expected = { { 1, 10 }, { 3, 30 }, { -5, 7 }, { 5000, 8 }, { 4, -1 }, { 0, -1 } };
        for (int[] e : expected)
            assertEquals(e[1], swm.invoke(null, e[0]), "sw(" + e[0] + ")");
        assertEquals(-958, calc.getMethod("wide", int.class).invoke(null, 42));
        assertEquals(Double.doubleToRawLongBits(0.0), Double.doubleToRawLongBits((Double) calc.getMethod("negZero").invoke(null)));
        assertEquals("hi -1", calc.getMethod("hello").invoke(null));

        ClassInfo read = Fixtures.read(bytes);
        assertEquals(4, code(read, "first").maxStack);
        assertEquals(2, code(read, "f2l").maxStack);
        assertEquals(300, code(read, "wide").maxLocals);
        // Only one int is on the stack at any point in wide, so the max stack is 1.
        assertEquals(1, code(read, "wide").maxStack);
        LocalVariableInfo[] locals = code(read, "loop").getLocalVariableInfos();
        assertEquals(0, locals[0].startPc);
        assertEquals(5, locals[1].startPc);
        // i's range runs from pc 5 to the end of the code.
        assertEquals(code(read, "loop").codeLength - 5, locals[1].length);
        assertEquals(2, code(read, "loop").getLineNumberInfos()[1].lineNumber);
        assertTrue(code(read, "wide").stringValue().contains("iinc_w 299 -1000"));
        assertTrue(code(read, "negZero").stringValue().contains("<Double -0.0>"));
    }

    /** The running stack depth, which SET_LABEL gives the label it sets. */
    static int depth(MethodInfo m) {
        // Each call sets a fresh label at the current position, so checking adds no instruction.
        return m.SET_LABEL().stackSize;
    }

    @Test
    public void instructionsTrackTheStackDepth() {
        ClassInfo ci = new ClassInfo("gen.Depth", null, Modifier.PUBLIC, JType.get(Object.class));
        MethodInfo m = ci.addMethod(PS, JType.VOID, "m");
        m.openCode();
        m.lconst_1();
        m.lconst_1();
        // Two longs take 4 slots, and lmul leaves one long of 2.
        m.lmul();
        assertEquals(2, depth(m), "lmul");
        m.l2f();
        m.f2l();
        m.dconst_1();
        m.dconst_1();
        // l2f gives 1, f2l gives 2, two doubles make 6, and ddiv leaves 4.
        m.ddiv();
        assertEquals(4, depth(m), "l2f, ddiv");
        // d2i gives 3, pop 2, l2i 1, i2d 2, and d2f back to 1.
        m.d2i();
        m.pop();
        m.l2i();
        m.i2d();
        m.d2f();
        assertEquals(1, depth(m), "d2i, l2i, d2f");
        m.newarray(11);
        m.iconst_0();
        m.lconst_1();
        // newarray swaps its count for an array, still 1; index and long make 4, and lastore pops
        // all three.
        m.lastore();
        assertEquals(0, depth(m), "newarray, lastore");
        m.iconst_2();
        m.iconst_3();
        // Two counts are pushed; multianewarray with 2 dimensions pops both and pushes one array.
        m.multianewarray(ci.getClass(JType.forDescriptor("[[I")), 2);
        assertEquals(1, depth(m), "multianewarray");
    }

    /**
     * Returns the Code attribute of the first method with that name, and fails the test when none
     * is found.
     */
    static AttributeCode code(ClassInfo ci, String name) {
        for (MethodInfo m : ci.methods)
            if (ci.pool[m.nameIndex].stringValue().equals(name))
                for (Attribute a : m.attributes)
                    if (a instanceof AttributeCode)
                        return (AttributeCode) a;
        throw new AssertionError(name);
    }

    @Test
    public void builtAnnotationsAreSeenByReflection() throws Exception {
        ClassInfo ci = new ClassInfo("gen.Noted", null, Modifier.PUBLIC, JType.get(Object.class));
        AttributeRuntimeVisibleAnnotations onClass = new AttributeRuntimeVisibleAnnotations(ci);
        AnnotationInfo info = new AnnotationInfo(ci, JType.get(Info.class));
        info.set("name", "first");
        info.set("count", 3);
        info.set("kind", ElementType.FIELD);
        info.set("type", String[].class);
        info.set("values", new int[] { 4, 5 });
        // Setting name a second time replaces "first", as the read-back value "noted" shows.
        info.set("name", "noted");
        onClass.add(info);
        ci.addAttribute(onClass);

        MethodInfo m = ci.addMethod(PS, JType.VOID, "run");
        m.openCode();
        m.return_();
        m.closeCode();
        AttributeRuntimeVisibleAnnotations onMethod = new AttributeRuntimeVisibleAnnotations(ci);
        AnnotationInfo second = new AnnotationInfo(ci, JType.get(Info.class));
        second.set("name", "run");
        second.set("count", -1);
        second.set("kind", ElementType.METHOD);
        second.set("type", int.class);
        second.set("values", new int[0]);
        onMethod.add(second);
        m.setAttribute(onMethod);

        byte[] bytes = Fixtures.store(ci);
        Class<?> noted = new Fixtures.Loader().define("gen.Noted", bytes);
        Info a = noted.getAnnotation(Info.class);
        assertEquals("noted", a.name());
        assertEquals(3, a.count());
        assertEquals(ElementType.FIELD, a.kind());
        assertEquals(String[].class, a.type());
        assertArrayEquals(new int[] { 4, 5 }, a.values());
        Info b = noted.getMethod("run").getAnnotation(Info.class);
        assertEquals(ElementType.METHOD, b.kind());
        assertEquals(int.class, b.type());
        assertEquals(-1, b.count());
        // Reading the stored bytes and storing them again must reproduce them byte for byte.
        assertArrayEquals(bytes, Fixtures.store(Fixtures.read(bytes)));
    }

    @Test
    public void builderRejectsMisuse() {
        ClassInfo ci = new ClassInfo("gen.Bad", null, Modifier.PUBLIC, JType.get(Object.class));
        MethodInfo m = ci.addMethod(PS, JType.VOID, "m", JType.FLOAT);
        // Instructions are refused before openCode.
        assertThrows(RuntimeException.class, m::nop, "no open code");
        m.openCode();
        LocalVariableInfo f = m.local(JType.FLOAT, "f");
        // bipush takes only -128 to 127, and sipush only -32768 to 32767.
        assertThrows(IllegalArgumentException.class, () -> m.bipush(128));
        assertThrows(IllegalArgumentException.class, () -> m.sipush(-32769));
        // Two keys with one label must be rejected.
        assertThrows(IllegalArgumentException.class, () -> m.lookupswitch(m.label(), new int[2], m.labels(1)));
        // iinc is refused on a float local.
        assertThrows(IllegalArgumentException.class, () -> m.iinc(f, 1));
        Label set = m.SET_LABEL();
        // A label that is already set cannot be set again, and one never set has no stack map.
        assertThrows(RuntimeException.class, () -> m.SET_LABEL(set));
        assertEquals("Label not set.", assertThrows(IllegalArgumentException.class, m.label()::localsStackmap).getMessage());
        m.closeCode();
        // After closeCode, instructions are refused again.
        assertThrows(RuntimeException.class, m::nop, "closed code");
    }
}
