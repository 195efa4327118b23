/*
 * Round-trips class files through ClassInfo and builds stack map frames by hand with MethodInfo.
 * It also stores a Unicode pool entry and corrupts bytes at known offsets to check each reader
 * failure. Round trips must reproduce the input exactly. Behavior is compared by defining javac's
 * and the stored bytes in separate Loaders and calling the same method in each.
 */
package org.welrano.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Class files read and stored again, and the reader's error paths. */
public class ReadWriteTest {

    /**
     * Every class file javac writes for Fixtures.SAMPLE: the two annotation types, the top class,
     * its member class and the anonymous Runnable.
     */
    static final String[] SAMPLE_CLASSES = { "Tag", "Note", "Sample", "Sample$Inner", "Sample$1" };

    @Test
    public void storedClassesEqualTheirInput(@TempDir Path dir) throws Exception {
        Fixtures.compile(dir, "Sample", Fixtures.SAMPLE);
        // Two Loaders are needed because each name can be defined only once per loader. One gets
        // javac's bytes and the other the stored copy.
        Fixtures.Loader original = new Fixtures.Loader(), stored = new Fixtures.Loader();
        for (String name : SAMPLE_CLASSES) {
            byte[] bytes = Files.readAllBytes(dir.resolve(name + ".class"));
            byte[] again = Fixtures.store(Fixtures.read(bytes));
            assertArrayEquals(bytes, again, name);
            original.define(name, bytes);
            stored.define(name, again);
        }
        Class<?> sample = stored.loadClass("Sample");
        Method run = sample.getMethod("run", int.class);
        // run(4) on javac's build gives the expected value, and the stored build must return the
        // same.
        Object expected = original.loadClass("Sample").getMethod("run", int.class).invoke(
                original.loadClass("Sample").getConstructor().newInstance(), 4);
        assertEquals(expected, run.invoke(sample.getConstructor().newInstance(), 4));
        // Only Tag is visible at run time on the parameter. Note has no Retention, so it defaults
        // to class retention and reflection does not report it.
        Annotation param = run.getParameterAnnotations()[0][0];
        assertEquals("@Tag(\"param\")", param.toString());

        // Finds the jar holding junit.framework.TestCase from its code source and round-trips
        // every class inside it. These are class files not produced by this test's compiler.
        Path jar = Path.of(junit.framework.TestCase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile jf = new JarFile(jar.toFile())) {
            int count = 0;
            for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
                JarEntry e = en.nextElement();
                if (e.getName().endsWith(".class")) {
                    byte[] bytes = jf.getInputStream(e).readAllBytes();
                    assertArrayEquals(bytes, Fixtures.store(Fixtures.read(bytes)), e.getName());
                    count++;
                }
            }
            // The count guards against the loop passing because the jar held few or no class
            // entries.
            assertTrue(count > 90);
        }
    }

    @Test
    public void builtStackMapFramesReadBackAtTheirLabels() throws Exception {
        ClassInfo ci = new ClassInfo("gen.Frames", "Frames.java", Modifier.PUBLIC, JType.get(Object.class));
        MethodInfo m = ci.addMethod(Modifier.PUBLIC | Modifier.STATIC, JType.INT, "sum", JType.INT);
        m.openCode();
        // Slots follow declaration order: n is the parameter in slot 0, s is in 1 and i is in 2.
        LocalVariableInfo n = m.local(JType.INT, "n"), s = m.local(JType.INT, "s"), i = m.local(JType.INT, "i");
        m.iconst_0();
        m.istore(s);
        m.iconst_0();
        m.istore(i);
        // SET_LABEL() places loop at the current pc. label() leaves end unplaced until
        // SET_LABEL(end) below. localsStackmap asks for a frame at each label.
        Label loop = m.SET_LABEL(), end = m.label();
        loop.localsStackmap();
        m.iload(i);
        m.iload(n);
        m.if_icmpge(end);
        m.iload(s);
        m.iload(i);
        m.iadd();
        m.istore(s);
        m.iinc(i, 1);
        m.goto_(loop);
        m.SET_LABEL(end).localsStackmap();
        m.iload(s);
        m.ireturn();
        m.closeCode();
        byte[] bytes = Fixtures.store(ci);

        AttributeCode code = (AttributeCode) Fixtures.read(bytes).methods.get(0).attributes[0];
        AttributeStackMap frames = (AttributeStackMap) code.attributes[code.attributeCount - 1];
        // Tracing pcs: iconst_0, istore, iconst_0, istore take one byte each, so loop is at 4. Two
        // loads bring it to 6, if_icmpge (3) to 9, four one-byte ops to 13, iinc (3) to 16, and
        // goto (3) to 19, where end is placed.
        assertEquals(4, frames.entries[0].byteCodeOffset);
        assertEquals(19, frames.entries[1].byteCodeOffset);
        // At end all three int locals are live, so the frame lists three Integer entries.
        assertEquals("[Integer, Integer, Integer]", frames.entries[1].typesOfLocals.toString());
        // sum(5) adds 0 + 1 + 2 + 3 + 4 = 10. Defining and calling the class also makes the JVM
        // verify the code.
        assertEquals(10, new Fixtures.Loader().define("gen.Frames", bytes).getMethod("sum", int.class).invoke(null, 5));
    }

    @Test
    public void obsoleteUnicodeEntryStoresAsRead() throws Exception {
        ClassInfo ci = new ClassInfo("gen.Old", null, Modifier.PUBLIC, JType.get(Object.class));
        byte[] entry = { 0, 0, 0, 3, 'a', 'b', 'c' };
        // add returns the pool index given to the entry, which is used to find the entry again
        // after the stored bytes are read.
        int index = ci.add(new CPEUnicode(ci, new java.io.DataInputStream(new java.io.ByteArrayInputStream(entry))));
        byte[] bytes = Fixtures.store(ci);
        ClassInfo read = Fixtures.read(bytes);
        assertEquals("abc", read.pool[index].stringValue());
        assertTrue(read.toString().contains("[" + index + "]=") && read.toString().contains("abc[Unicode]"));
        assertArrayEquals(bytes, Fixtures.store(read));
    }

    @Test
    public void badInputFailsAsCoded(@TempDir Path dir) throws Exception {
        Fixtures.compile(dir, "Sample", Fixtures.SAMPLE);
        byte[] bytes = Files.readAllBytes(dir.resolve("Tag.class"));
        // Each corruption works on its own clone, so every read sees exactly one defect.
        byte[] magic = bytes.clone();
        // Byte 3 is the last magic byte, and the message shows the altered magic in hex.
        magic[3] = 0;
        assertEquals("invalid magic:cafeba00", assertThrows(ClassFormatError.class, () -> Fixtures.read(magic)).getMessage());
        byte[] version = bytes.clone();
        // Byte 7 is the low byte of the major version that Fixtures set to 50. The message gives
        // major then minor.
        version[7] = 51;
        assertEquals("Unknown version:51.0", assertThrows(ClassFormatError.class, () -> Fixtures.read(version)).getMessage());
        byte[] tag = bytes.clone();
        // Bytes 8 and 9 hold the pool count, so byte 10 is the tag of pool entry 1. The message
        // starts with that index and the bad tag.
        tag[10] = 99;
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Fixtures.read(tag)).getMessage().startsWith("Unknown tag @ 1:99:"));
        // Dropping the last three bytes ends the stream early. DataInputStream then throws
        // EOFException, an IOException.
        byte[] cut = java.util.Arrays.copyOf(bytes, bytes.length - 3);
        assertThrows(IOException.class, () -> Fixtures.read(cut));
    }
}
