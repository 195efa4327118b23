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

    /** Compiles "name", "source" pairs into dir and returns dir. */
    public static Path compile(Path dir, String... namesAndSources) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList("--release", "7", "-g", "-nowarn", "-Xlint:-options", "-d", dir.toString()));
        for (int i = 0; i < namesAndSources.length; i += 2) {
            Path src = dir.resolve("src").resolve(namesAndSources[i] + ".java");
            Files.createDirectories(src.getParent());
            Files.writeString(src, namesAndSources[i + 1]);
            args.add(src.toString());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IOException("compile failed");
        try (var files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
                    f.seek(6);
                    f.writeShort(50);
                }
        }
        return dir;
    }

    public static ClassInfo read(byte[] bytes) throws IOException {
        return new ClassInfo(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    public static ClassInfo read(File f) throws IOException {
        return read(Files.readAllBytes(f.toPath()));
    }

    public static byte[] store(ClassInfo ci) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ci.store(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    /** Defines classes from their bytes, each class once. */
    public static class Loader extends ClassLoader {
        public Loader() {
            super(Fixtures.class.getClassLoader());
        }

        public Class<?> define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }
}
