/*
 * Shared helpers for the bytecode tests. They compile sources with the system Java compiler into a
 * directory and force each class file's major version to 50. They also parse bytes into a
 * ClassInfo, serialize a ClassInfo back to bytes, and define classes from raw bytes in a child
 * class loader. Tests typically compile, read, store and compare the bytes, then define both forms
 * to check they behave alike.
 */
package org.welrano.bytecode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test inputs: small sources compiled with --release 7 -g, their major version set to 50.
 */
public class Fixtures {

    /**
     * A class with branches, both switches, try/catch, long/double arithmetic, a constant field,
     * inner and anonymous classes, a throws clause, visible and invisible annotations on the class, a
     * method and a parameter, and every kind of stack map frame.
     */
    public static final String SAMPLE = ""
        + "import java.lang.annotation.*;\n"
        + "@Retention(RetentionPolicy.RUNTIME) @interface Tag { String value(); }\n"
        + "@interface Note { }\n"
        + "@Tag(\"class\") @Note\n"
        + "public class Sample {\n"
        + "    public static final int K = 42;\n"
        + "    class Inner { int v = K; }\n"
        + "    @Tag(\"method\")\n"
        + "    public int run(@Tag(\"param\") @Note int x) throws java.io.IOException {\n"
        + "        int s = 0;\n"
        + "        switch (x) { case 1: s = 10; break; case 2: s = 20; break; case 3: s = 30; break; default: s = -1; }\n"
        + "        switch (x) { case 100: s += 1; break; case 5000: s += 2; break; }\n"
        + "        for (int i = 0; i < x; i++) s += i;\n"
        + "        int p = x, q = x, r = x, u = x;\n"
        + "        if (p + q + r + u > 0) s++;\n"
        + "        if (x > 1) { s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; }\n"
        + "        try { s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; s = s * 31 + x; }\n"
        + "        catch (RuntimeException e) { s = 0; }\n"
        + "        try { if (x > 5) throw new java.io.IOException(\"x\"); } catch (IllegalStateException e) { s = 0; }\n"
        + "        s -= 1000;\n"
        + "        Runnable task = new Runnable() { public void run() {} };\n"
        + "        task.run();\n"
        + "        double d = x * 2.5; long l = x * 3L;\n"
        + "        return s + (int) d + (int) l + -1000 + new Inner().v;\n"
        + "    }\n"
        + "}\n";

    /** Compiles "name", "source" pairs into dir and returns dir. */
    public static Path compile(Path dir, String... namesAndSources) throws IOException {
        // "--release 7" limits language and bytecode to that level. "-g" emits the line number and
        // local variable tables that the disassembly and reflection tests print. "-Xlint:-options"
        // suppresses the warning about an old release target.
        List<String> args = new ArrayList<>(Arrays.asList("--release", "7", "-g", "-nowarn", "-Xlint:-options", "-d", dir.toString()));
        // namesAndSources must hold pairs. With an odd length the last name has no source, and
        // reading index i + 1 throws.
        for (int i = 0; i < namesAndSources.length; i += 2) {
            // A name with slashes such as "rdir/Shape" puts the source in a package subdirectory,
            // which createDirectories makes first.
            Path src = dir.resolve("src").resolve(namesAndSources[i] + ".java");
            Files.createDirectories(src.getParent());
            Files.writeString(src, namesAndSources[i + 1]);
            args.add(src.toString());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // With null streams JavaCompiler.run writes diagnostics to System.err. Any nonzero result
        // means compilation failed, and no class files are patched.
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IOException("compile failed");
        // Every class file under dir is patched, including package subdirectories and inner and
        // anonymous class files. Files.walk keeps directory handles open, hence the
        // try-with-resources.
        try (var files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
                    // Bytes 0 to 3 are the magic and 4 to 5 the minor version, so offset 6 is the
                    // big-endian two-byte major version. ReadWriteTest shows the reader rejects
                    // 51, which is why 50 is forced here.
                    f.seek(6);
                    f.writeShort(50);
                }
        }
        return dir;
    }

    /**
     * Parses through ClassInfo's stream constructor, so a malformed file surfaces as whatever that
     * constructor throws, such as ClassFormatError or IOException.
     */
    public static ClassInfo read(byte[] bytes) throws IOException {
        return new ClassInfo(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    public static ClassInfo read(File f) throws IOException {
        return read(Files.readAllBytes(f.toPath()));
    }

    /**
     * Serializes through ci.store into memory so round-trip tests can compare the result with the
     * input byte for byte.
     */
    public static byte[] store(ClassInfo ci) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ci.store(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    /** Defines classes from their bytes, each class once. */
    public static class Loader extends ClassLoader {
        /**
         * Parented to the loader of the test classes, so defined classes can resolve library
         * types. Each Loader instance holds its own definitions.
         */
        public Loader() {
            super(Fixtures.class.getClassLoader());
        }

        /**
         * defineClass throws LinkageError when the same name is defined twice in one loader, so
         * tests needing two copies of a class use two Loaders.
         */
        public Class<?> define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }
}
