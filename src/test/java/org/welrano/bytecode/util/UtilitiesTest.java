/*
 * Tests for ByteCodeUtilities, JavaDevFile and this package's Manifest writer, each checked
 * against JDK results. The first test covers splitting path lists, turning class paths into URLs,
 * spotting archives and formatting type names. The second builds a directory tree and a jar under
 * a temporary folder and compares what JavaDevFile reports for a file on disk and for a jar entry.
 * The last two write manifests and a JAD, parse them back with the JDK parser and check the
 * attributes.
 */
package org.welrano.bytecode.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welrano.bytecode.JType;

/** Class paths, type names, files on disk and in jars, and jar manifests. */
public class UtilitiesTest {

    @Test
    public void classPathsAndTypeNames(@TempDir Path dir) throws Exception {
        // Colon, semicolon and newline all act as separators here, so one string gives four
        // entries in input order.
        assertArrayEquals(new String[] { "/a/b", "/c/d.jar", "/e", "/f" }, ByteCodeUtilities.splitPathList("/a/b:/c/d.jar;/e\n/f"));
        // Each entry becomes a URL equal to what Path.toUri().toURL() gives, in the order listed.
        URL[] urls = ByteCodeUtilities.decodeClassPath(dir + ":" + dir.resolve("x.ZIP"));
        assertEquals(dir.toUri().toURL(), urls[0]);
        assertEquals(dir.resolve("x.ZIP").toUri().toURL(), urls[1]);
        // The extension check ignores case: ".JAR" counts as an archive, ".class" does not.
        assertTrue(ByteCodeUtilities.isArchive("lib/x.JAR"));
        assertFalse(ByteCodeUtilities.isArchive("lib/x.class"));
        // The folder holding the compiled test classes must be among the entries systemClassPath
        // returns.
        URL testClasses = UtilitiesTest.class.getProtectionDomain().getCodeSource().getLocation();
        assertTrue(Arrays.asList(ByteCodeUtilities.systemClassPath()).contains(testClasses));
        assertEquals(dir.toUri().toURL(), ByteCodeUtilities.file2url(new JavaDevFile(dir.toString())));

        JType[] params = { JType.get(String.class), JType.forDescriptor("[J") };
        assertEquals("(Ljava/lang/String;[J)I", ByteCodeUtilities.methodDescriptorStr(JType.INT, params));
        assertEquals("java.lang.String, long[]", ByteCodeUtilities.typeListStr(params));
        assertEquals("", ByteCodeUtilities.typeListStr(new JType[0]));
        // Nested classes keep the internal form with '$', and arrays keep their descriptor form.
        assertArrayEquals(new String[] { "java/util/Map$Entry", "[I" },
                ByteCodeUtilities.typeNames(new Class<?>[] { java.util.Map.Entry.class, int[].class }));
    }

    @Test
    public void filesOnDiskAndInJars(@TempDir Path dir) throws Exception {
        // Writing "bytes" gives a five-byte file, checked by length below.
        Path file = Files.writeString(Files.createDirectories(dir.resolve("a/b")).resolve("C.class"), "bytes");
        // Base ".../a/" plus "/b/C.class" must resolve to the file just written under a/b.
        JavaDevFile disk = new JavaDevFile(new URL(dir.toUri().toURL(), "a/"), "/b/C.class");
        assertTrue(disk.exists());
        assertFalse(disk.inArchive());
        assertEquals("C.class", disk.getName());
        assertEquals(file.toString(), disk.getPath());
        assertEquals(5, disk.length());
        assertEquals(file.toFile().lastModified(), disk.lastModified());
        // Each level holds one entry, so index 0 walks dir, a, b and reaches C.class.
        assertEquals("C.class", new JavaDevFile(dir.toString()).listFiles()[0].listFiles()[0].listFiles()[0].getName());
        assertFalse(new JavaDevFile(disk.getParent(), "D.class").exists());

        File jar = dir.resolve("x.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            JarEntry e = new JarEntry("a/b/C.class");
            // A fixed time lets lastModified be compared exactly.
            e.setTime(1_000_000_000_000L);
            out.putNextEntry(e);
            out.write("jar bytes".getBytes(StandardCharsets.UTF_8));
        }
        URL url = new URL("jar:" + jar.toURI().toURL() + "!/a/b/C.class");
        JarURLConnection connection = (JarURLConnection) url.openConnection();
        // Turning off caching makes the connection open its own JarFile instead of a shared cached
        // one.
        connection.setUseCaches(false);
        JavaDevFile entry = new JavaDevFile(connection);
        assertTrue(entry.exists());
        assertTrue(entry.inArchive());
        char separator = JavaDevFile.separatorChar;
        // Jar entry names use '/', so the name must come out the same whatever separatorChar
        // holds; the finally restores the static field for other code.
        JavaDevFile.separatorChar = '\\'; // as on Windows
        try {
            assertEquals("C.class", entry.getName());
        } finally {
            JavaDevFile.separatorChar = separator;
        }
        // For a jar entry the path is the entry name inside the archive.
        assertEquals("a/b/C.class", entry.getPath());
        // "jar bytes" is nine bytes in UTF-8.
        assertEquals(9, entry.length());
        assertEquals(1_000_000_000_000L, entry.lastModified());
        try (InputStream in = entry.getInputStream()) {
            assertEquals("jar bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertThrows(NullPointerException.class, entry::listFiles);
    }

    /**
     * Parses text with the JDK parser; the full name is needed because this package has its own
     * Manifest class.
     */
    static java.util.jar.Manifest manifest(String text) throws Exception {
        return new java.util.jar.Manifest(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void executableJarManifestMergesSections() throws Exception {
        // The first input has a main attribute and a named section; the second has only a named
        // section.
        LinkedList<java.util.jar.Manifest> merged = new LinkedList<>();
        merged.add(manifest("Manifest-Version: 1.0\nX-Main: one\n\nName: a/A.class\nX-Sealed: true\n\n"));
        merged.add(manifest("Manifest-Version: 1.0\n\nName: b/B.class\nX-Digest: abc\n\n"));
        StringWriter text = new StringWriter();
        // The main section comes from the arguments: X-Main from the inputs is dropped, while
        // named sections from both inputs are kept.
        Manifest.execJar(new PrintWriter(text, true), "app.Main", "app/", "App", "2.0", "Welrano", merged);
        java.util.jar.Manifest m = manifest(text.toString());
        Attributes main = m.getMainAttributes();
        assertEquals("app.Main", main.getValue(Attributes.Name.MAIN_CLASS));
        assertEquals("2.0", main.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        assertEquals("Welrano", main.getValue(Attributes.Name.IMPLEMENTATION_VENDOR));
        assertNull(main.getValue("X-Main"));
        assertEquals("true", m.getAttributes("a/A.class").getValue("X-Sealed"));
        assertEquals("abc", m.getAttributes("b/B.class").getValue("X-Digest"));

        StringWriter all = new StringWriter();
        // With true, the output begins with the first input's main attributes, lines ending in the
        // platform separator.
        Manifest.fusionJar(new PrintWriter(all, true), merged, true);
        assertTrue(all.toString().startsWith("Manifest-Version: 1.0" + System.lineSeparator() + "X-Main: one"), all.toString());
    }

    @Test
    public void midletManifestAndJad(@TempDir Path dir) throws Exception {
        StringWriter text = new StringWriter();
        // Any line j2me ends with println becomes CR LF, and the parse below must still succeed.
        PrintWriter crlf = new PrintWriter(text) { // lines end in CR LF, as on Windows
            public void println() {
                write("\r\n");
            }
        };
        Manifest.j2me(crlf, "Game, /icon.png, game.Main", "Welrano", "1.1", "Game", "/icon.png",
                "http://example.invalid/info", "CLDC-1.1", "MIDP-2.0");
        Attributes main = manifest(text.toString()).getMainAttributes();
        assertEquals("Game, /icon.png, game.Main", main.getValue("MIDlet-1"));
        assertEquals("MIDP-2.0", main.getValue("MicroEdition-Profile"));
        assertEquals("1.1", main.getValue("MIDlet-Version"));

        // The content is 1234 zero bytes; only the size matters, for MIDlet-Jar-Size.
        File jar = Files.write(dir.resolve("game.jar"), new byte[1234]).toFile();
        // Spaces around '=' are trimmed, giving "X-Level: 3"; "broken", which has no '=', and
        // "a=b=c", which has two, leave no line.
        String path = Manifest.jad(jar, "Game", "Welrano", "1.1", "/icon.png",
                new String[] { " X-Level = 3 ", "broken", "a=b=c" }, "game.Main");
        // The JAD goes beside the jar with the same base name.
        assertEquals(dir.resolve("game.jad").toString(), path);
        String jad = Files.readString(Path.of(path));
        assertTrue(jad.contains("MIDlet-1: Game, /icon.png, game.Main"), jad);
        assertTrue(jad.contains("MIDlet-Jar-URL: game.jar"), jad);
        assertTrue(jad.contains("MIDlet-Jar-Size: 1234"), jad);
        assertTrue(jad.contains("X-Level: 3"), jad);
        assertFalse(jad.contains("broken") || jad.contains("a: b"), jad);
    }
}
