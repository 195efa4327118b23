/*
 * Runs Dump.main over three paths with System.out and System.err redirected into byte buffers. It
 * checks the printed text for the class header, pool references, attributes, both switch forms,
 * wide instructions and each stack map frame kind that the compiled Sample yields. The middle path
 * is a plain text file, so the run also shows that its error reaches stderr and that the class
 * named after it is still printed.
 */
package org.welrano.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dump prints each class file, and a file that fails does not stop the next. */
public class DumpTest {

    @Test
    public void printsEachClassFile(@TempDir Path dir) throws Exception {
        Fixtures.compile(dir, "Sample", Fixtures.SAMPLE);
        Path junk = Files.writeString(dir.resolve("junk.class"), "not a class");
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // The original streams are kept so the finally block can restore them even if Dump.main
        // throws. Without that, later tests would write into these buffers.
        PrintStream oldOut = System.out, oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            Dump.main(new String[] { dir.resolve("Sample.class").toString(), junk.toString(),
                    dir.resolve("Sample$1.class").toString() });
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String text = out.toString();
        // Fixtures.compile rewrites the major version to 50, which is why the header shows that
        // value whatever compiler built Sample.
        assertTrue(text.startsWith("ClassFile {\n  magic=cafebabe;\n  minor_version=0;\n  major_version=50;"), text);
        for (String expected : new String[] { "this_class={tag=Class; name_index=", "[Sample]}",
                "super_class={tag=Class; name_index=", "name=ConstantValue", "name=InnerClasses",
                "name=Exceptions", "type_index=", "[LTag;]", "value=\"param\"",
                "name=RuntimeVisibleParameterAnnotations", "catch_type=", "[java/lang/RuntimeException];",
                "     3 tableswitch 1 to 3 default=", "lookupswitch 2: default=", "            5000: ",
                "iinc_w 2 -1000", "sipush -1000", "ldc2_w #", "<Double 2.5>", "lmul", "dstore 8 <Local double d>",
                "invokespecial #", "<Method Sample$1(Sample)>", "frameType=255 [full_frame]",
                "[same]", "[same_locals_1_stack_item]", "[same_locals_1_stack_item_extended]", "[chop]",
                "[same_frame_extended]", "[append]", "= Sample, Integer, Integer, Integer, Integer, Integer, Integer];" })
            assertTrue(text.contains(expected), expected);
        // Pcs are padded to six characters, so a three-digit pc beginning with 1 follows three
        // spaces. A match proves the long method body is listed past pc 99.
        assertTrue(text.matches("(?s).*\n   1\\d\\d \\w+.*"), "a pc above 99 is printed");
        assertTrue(err.toString().contains("invalid magic"), err.toString());
        assertTrue(text.contains("[Sample$1]}"), "the file after the failing one is printed");
    }
}
