/*
 * Compiles a small package into a directory whose name contains a space and moves one class into a
 * jar. A JClassLoader pointed at both URLs then reflects over them. Assertions cover class
 * metadata, members in declaration order, array and primitive types, and method lookup by
 * parameter types. They also cover the code details of one method and types from java.*. A second
 * test reflects on JUnit classes reached from the application class path through JClass.forClass
 * and JClass.forName.
 */
package org.welrano.bytecode.reflect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welrano.bytecode.Fixtures;
import org.welrano.bytecode.LocalVariableInfo;

/** Reflection over class bytes found in a directory and a jar on a JClassLoader's path. */
public class ReflectTest {

    /**
     * Lists getName of each member in array order, so comparisons also check the order reflection
     * returns.
     */
    static String names(JMember[] members) {
        String[] names = new String[members.length];
        for (int i = 0; i < names.length; i++)
            names[i] = members[i].getName();
        return Arrays.toString(names);
    }

    /**
     * Uses getCleanName, the source-style spelling such as int[][], rather than the
     * descriptor-style getName.
     */
    static String names(JClass[] classes) {
        String[] names = new String[classes.length];
        for (int i = 0; i < names.length; i++)
            names[i] = classes[i].getCleanName();
        return Arrays.toString(names);
    }

    @Test
    public void reflectsOverDirectoriesAndJars(@TempDir Path tmp) throws Exception {
        // Path.toUri encodes the space in "class dir", so lookups through this directory URL must
        // still find the files.
        Path dir = Files.createDirectories(tmp.resolve("class dir"));
        Fixtures.compile(dir,
            "rdir/Shape", "package rdir; public interface Shape { int sides(); }",
            "rdir/Base", "package rdir; public class Base implements Shape { static int made = 1; public int sides() { return 0; } }",
            "rdir/Oops", "package rdir; public class Oops extends Exception { }",
            "rdir/Poly", "package rdir;\npublic class Poly extends Base implements Shape {\n"
                + " public static final int MAX = 9; protected long area; int[][] grid; Poly[] friends; String label;\n"
                + " public Poly() { } Poly(String label, int... n) { area = n.length; }\n"
                + " public int sides() { return 3; } public String safe(String s) { return s; }\n"
                + " public void m(Poly p) { } public void m(Poly[] ps) { }\n"
                + " public Poly[] all(int[][] g, long x) throws Oops {\n  if (x < 0) throw new Oops();\n"
                + "  int local = g.length;\n  return friends;\n }\n"
                + " protected static class Nested { }\n}",
            "rjar/Jarred", "package rjar; public class Jarred extends rdir.Base { }");
        // Jarred goes into a jar and its loose class file is deleted, so it can only be found
        // through the second URL. Its superclass Base still comes from the directory.
        File jar = dir.resolve("rjar.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("rjar/Jarred.class"));
            out.write(Files.readAllBytes(dir.resolve("rjar/Jarred.class")));
        }
        Files.delete(dir.resolve("rjar/Jarred.class"));
        JClassLoader loader = new JClassLoader(dir.toUri().toURL(), jar.toURI().toURL());

        JClass poly = loader.findClass("rdir.Poly");
        assertEquals("rdir.Poly", poly.getName());
        assertEquals("rdir", poly.getPackage().getName());
        assertEquals("Poly.java", poly.getSourceFileName());
        assertEquals(Modifier.PUBLIC, poly.getModifiers() & Modifier.PUBLIC);
        assertEquals("rdir.Base", poly.getSuperClass().getName());
        assertEquals("[rdir.Shape]", names(poly.getInterfaces()));
        assertTrue(poly.getInterfaces()[0].isInterface());
        // Constructors are not listed among methods, and both m overloads appear separately in
        // source order.
        assertEquals("[sides, safe, m, m, all]", names(poly.getDeclaredMethods()));
        assertEquals("[sides]", names(loader.findClass("rdir.Base").getDeclaredMethods()));
        assertEquals("[MAX, area, grid, friends, label]", names(poly.getDeclaredFields()));
        // Poly declares two constructors: the public no-arg one and the package-private varargs
        // one.
        assertEquals(2, poly.getDeclaredConstructors().length);
        assertEquals("[rdir.Poly$Nested]", names(poly.getDeclaredClasses()));
        JClass nested = loader.findClass("rdir.Poly$Nested");
        assertEquals(poly, nested.getDeclaringClass());
        // A class file's own access flags cannot record protected or static for a member class.
        // These modifiers therefore come from the InnerClasses entry.
        assertEquals(Modifier.PROTECTED | Modifier.STATIC, nested.getModifiers());
        assertEquals("rdir.Base", loader.findClass("rjar.Jarred").getSuperClass().getName());

        // The array is looked up by its source spelling, but getName gives the descriptor form, as
        // Class.getName does for arrays.
        JClass polys = loader.findClass("rdir.Poly[]");
        assertEquals("[Lrdir/Poly;", polys.getName());
        assertEquals(1, polys.getArrayDim());
        assertNotEquals(poly, polys);
        // The overload is picked by exact parameter types, so Poly[] and Poly select different m
        // methods. An empty list matches neither and throws.
        assertTrue(poly.getDeclaredMethod("m", new JClass[] { polys }).getParameterTypes()[0].isArray());
        assertFalse(poly.getDeclaredMethod("m", new JClass[] { poly }).getParameterTypes()[0].isArray());
        assertThrows(NoSuchMethodException.class, () -> poly.getDeclaredMethod("m", new JClass[0]));
        JClass grid = poly.getDeclaredField("grid").getType();
        assertEquals("int[][]", grid.getCleanName());
        assertEquals("[[I", grid.getName());
        assertTrue(loader.findClass("int").isPrimitive());

        JMethod all = poly.getDeclaredMethod("all", new JClass[] { grid, loader.findClass("long") });
        assertEquals("[int[][], long]", names(all.getParameterTypes()));
        assertEquals("rdir.Poly[]", all.getReturnType().getCleanName());
        assertEquals("[rdir.Oops]", names(all.getExceptionTypes()));
        assertEquals(poly, all.getDeclaringClass());
        assertEquals(Modifier.PUBLIC, all.getModifiers());
        String code = all.disassemble();
        assertTrue(code.contains("new #") && code.contains("<Class rdir.Oops>") && code.contains("athrow"), code);
        // local gets slot 4 because this, g and the two-slot long x fill slots 0 to 3.
        assertTrue(code.contains("istore 4 <Local int local>"), code);
        // Max locals is 5 for the same reason. Max stack is 4 because comparing long x with a long
        // zero holds two two-slot values.
        assertEquals(23, all.getCodeLength());
        assertEquals(5, all.maxLocals());
        assertEquals(4, all.maxStack());
        assertEquals(8, all.getLineNumberInfos()[0].lineNumber);
        LocalVariableInfo[] locals = all.getLocalVariableInfos();
        // Entries 0 to 2 are this, g and x, so index 3 is local. The expected text takes pc and
        // length from the entry itself, so only type, name and slot are fixed.
        assertEquals("int local pc=" + locals[3].startPc + ", length=" + locals[3].length + ", slot=4", locals[3].javapString());
        assertEquals("rdir.Poly this", locals[0].codeString().substring(6));
        JField area = poly.getDeclaredField("area");
        assertEquals("long", area.getType().getName());
        assertEquals(Modifier.PROTECTED, area.getModifiers());
        assertEquals(poly, area.getDeclaringClass());
        assertThrows(NoSuchFieldException.class, () -> poly.getDeclaredField("none"));
        assertEquals("rdir.Poly", poly.getDeclaredConstructors()[1].getDeclaringClass().getName());

        // java.* types come from the class path's stand-in for the Java 6 class files
        JClass string = JClass.forName("java.lang.String");
        // Base names no superclass in its source, so its super_class refers to java.lang.Object.
        assertEquals("java.lang.Object", loader.findClass("rdir.Base").getSuperClass().getName());
        // The varargs parameter int... compiles to an int[] parameter.
        assertEquals("[java.lang.String, int[]]", names(poly.getDeclaredConstructors()[1].getParameterTypes()));
        // Field types found through the loader compare equal to the JClass that JClass.forName
        // returns for java.lang.String.
        assertEquals(string, poly.getDeclaredField("label").getType());
        assertEquals(string, poly.getDeclaredMethod("safe", new JClass[] { string }).getReturnType());

        // Builds a JClass straight from one class file, without going through the loader's URLs.
        JClass created = JClass.create(dir.resolve("rdir/Oops.class").toFile(), 0);
        assertEquals("rdir.Oops", created.getName());
        // ClassInfo.reflect turns a parsed class file into a JClass, the same route
        // DisassembleTest uses for its method.
        assertEquals("rdir.Shape", Fixtures.read(dir.resolve("rdir/Shape.class").toFile()).reflect().getName());
        // A class on neither URL is reported with ClassNotFoundException rather than a null
        // result.
        assertThrows(ClassNotFoundException.class, () -> loader.findClass("nowhere.Missing"));
    }

    @Test
    public void forClassFindsClassesOnTheApplicationClassPath() throws Exception {
        // forClass starts from an already loaded Class. The superclass, interfaces and package
        // below are then resolved from the application class path.
        JClass testCase = JClass.forClass(junit.framework.TestCase.class);
        assertEquals("junit.framework.TestCase", testCase.getName());
        assertEquals("junit.framework.Assert", testCase.getSuperClass().getName());
        assertEquals("[junit.framework.Test]", names(testCase.getInterfaces()));
        assertEquals("junit.framework", JClass.forName("junit.framework.TestSuite").getPackage().getName());
    }
}
