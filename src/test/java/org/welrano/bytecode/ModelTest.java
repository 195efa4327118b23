/*
 * Checks JType conversions among descriptors, class names, Java source spellings and slash names,
 * and checks method descriptor parsing. It then round-trips a compiled class whose field carries
 * an annotation using every element value kind. The stored bytes must equal javac's output, and
 * the class defined from them must expose the same values through Java reflection.
 */
package org.welrano.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The type model, and fields and annotation values read and stored. */
public class ModelTest {

    @Test
    public void typesParseAndName() {
        // Primitive types are shared instances, so assertSame shows that parsing a descriptor or a
        // name returns the existing constant rather than a new object.
        assertSame(JType.INT, JType.forDescriptor("I"));
        assertSame(JType.INT, JType.forClassName("I"));
        assertSame(JType.VOID, JType.forClassName("void"));
        assertSame(JType.LONG, JType.get(long.class));
        JType matrix = JType.forDescriptor("[[I");
        assertEquals("int[][]", matrix.asJavaSourceString());
        assertEquals("[[I", matrix.nameWithSlash());
        assertEquals(matrix, JType.forClassName("int", 2));
        assertEquals("[Ljava/lang/String;", JType.get(String[].class).descriptor());
        JType nested = JType.forClassName("a.b.C$D");
        assertEquals("a/b/C$D", nested.nameWithSlash());
        assertEquals("La/b/C$D;", nested.descriptor());
        assertEquals("a.b.C$D", nested.asJavaSourceString());
        assertEquals("int", JType.INT.nameWithSlash());
        assertTrue(JType.VOID.isPrimitive());
        assertFalse(nested.isPrimitive());
        // size counts JVM slots: void takes none, long and double take two, and any reference,
        // arrays included, takes one.
        assertEquals(0, JType.VOID.size());
        assertEquals(2, JType.DOUBLE.size());
        assertEquals(1, matrix.size());

        String desc = "(I[JLjava/lang/String;D)[Ljava/util/List;";
        JType[] args = JType.parseMethodDescArgTypes(desc);
        assertArrayEquals(new JType[] { JType.INT, JType.forDescriptor("[J"), JType.get(String.class), JType.DOUBLE }, args);
        assertEquals("java.util.List[]", JType.parseMethodDescReturnType(desc).asJavaSourceString());
        // pos is an in/out cursor. Starting at index 2, just past "(I", parseType reads "[J" and
        // leaves pos at 4, where the String descriptor begins.
        int[] pos = { 2 };
        assertEquals("long[]", JType.parseType(desc, pos).asJavaSourceString());
        assertEquals(4, pos[0]);
        // Q is not a descriptor tag this parser knows, so it throws instead of returning a type.
        assertThrows(IllegalArgumentException.class, () -> JType.forDescriptor("Q"));

        ClassInfo ci = new ClassInfo("x.Y", null, 1, JType.get(Object.class));
        // getClass on an array type adds a Class pool entry named by the array descriptor, and
        // forCPE maps that entry back to an equal JType.
        assertEquals(JType.forDescriptor("[I"), JType.forCPE(ci.getClass(JType.forDescriptor("[I"))));
        // thisClass renders in internal form with slashes even though the constructor was given a
        // dotted name.
        assertEquals("x/Y", ci.thisClass.stringValue());
    }

    @Test
    public void fieldsAndAnnotationValuesStoreAsRead(@TempDir Path dir) throws Exception {
        // Color, Inner and All are compiled alongside Holder so its annotation can use an enum, a
        // nested annotation and an array. None has a package, so all land at dir's root.
        Fixtures.compile(dir,
            "Color", "public enum Color { RED, GREEN }",
            "Inner", "import java.lang.annotation.*; @Retention(RetentionPolicy.RUNTIME) public @interface Inner { int value(); }",
            "All", "import java.lang.annotation.*; @Retention(RetentionPolicy.RUNTIME) public @interface All {"
                + " byte b(); char c(); double d(); float f(); int i(); long j(); short s(); boolean z(); String str();"
                + " Color e(); Class<?> cls(); Inner at(); int[] arr(); }",
            "Holder", "public class Holder {"
                + " public static final String NAME = \"n\"; @Deprecated protected long count;"
                + " @All(b = 1, c = 'c', d = 2.5, f = 1.5f, i = 7, j = 8L, s = 9, z = true, str = \"text\","
                + " e = Color.GREEN, cls = String[].class, at = @Inner(3), arr = { 4, 5 }) public int tagged; }");
        byte[] bytes = Files.readAllBytes(dir.resolve("Holder.class"));
        ClassInfo ci = Fixtures.read(bytes);
        // javac writes fields in declaration order, so index 1 is count, between NAME and tagged.
        assertEquals(3, ci.fields.size());
        assertEquals("count", ci.fields.get(1).getName());
        String printed = ci.toString();
        assertTrue(printed.contains("name=ConstantValue"), printed);
        // Primitive element values print as descriptor tag plus value, so char 'c' shows as 99 and
        // boolean true as 1. Enum values print as type descriptor and constant, class values as
        // descriptor plus ".class", and nested annotations as their pool indices.
        assertTrue(printed.contains("b=B 1; c=C 99; d=D 2.5; f=F 1.5; i=I 7; j=J 8; s=S 9; z=Z 1; str=\"text\"; "
                + "e=LColor;.GREEN; cls=[Ljava/lang/String;.class; at=@{type_index="), printed);
        assertTrue(printed.contains("arr={I 4, I 5}"), printed);

        // Equality with javac's bytes shows the reader kept every pool entry, attribute and
        // element value, and kept their order.
        assertArrayEquals(bytes, Fixtures.store(ci));

        // The parent loader cannot see dir, so the annotation's types are defined in this Loader
        // before Holder's annotations are resolved.
        Fixtures.Loader loader = new Fixtures.Loader();
        for (String name : new String[] { "Color", "Inner", "All" })
            loader.define(name, Files.readAllBytes(dir.resolve(name + ".class")));
        Field tagged = loader.define("Holder", Fixtures.store(ci)).getField("tagged");
        // Java reflection renders the enum by constant name, the class in source form and the
        // array in braces. This confirms the stored bytes decode to the values written in source.
        String all = tagged.getAnnotations()[0].toString();
        assertTrue(all.contains("e=GREEN") && all.contains("cls=java.lang.String[].class") && all.contains("arr={4, 5}"), all);
    }
}
