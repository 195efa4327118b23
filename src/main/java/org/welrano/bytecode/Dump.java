/*
 * Parses each argument as a class file path and prints its ClassInfo text; a failure prints the
 * stack trace and moves on to the next file.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class Dump {

    public static void main(String[] args) {
        for (String arg : args) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(new File(arg)))) {
                System.out.println(new ClassInfo(in));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
