/*
 * Writes manifest and JAD text as "Key: value" lines. j2me writes a MIDlet main section. execJar
 * writes an executable-jar main section and then appends the per-entry sections of the given
 * manifests through fusionJar. jad writes a descriptor file beside the output jar and returns its
 * path. A blank line ends each section, as the manifest format requires.
 */
package org.welrano.bytecode.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

import org.welrano.util.TextUtilities;

public class Manifest
{
    final static String VERSION = "Manifest-Version";
    final static String CREATED = "Created-By";
    final static String VENDOR = "Implementation-Vendor";

    public static void j2me(PrintWriter out, String midlet, String vendor, String version, 
        String title, String icon, String info, String config, String profile) 
    {

        // The version and Created-By lines are fixed. The final blank line closes the main
        // section.
        out.println(VERSION + ": 1.0");
        out.println(CREATED + ": 1.4.0 (jarfusion)");

        out.println("MIDlet-1: " + midlet);

        out.println("MIDlet-Vendor: " + vendor);
        out.println("MIDlet-Version: " + version);
        out.println("MIDlet-Name: " + title);
        out.println("MIDlet-Icon: " + icon); 

        out.println("MIDlet-Info-URL: " + info);

        out.println("MicroEdition-Configuration: " + config);
        out.println("MicroEdition-Profile: " + profile);

        out.println();
    }

    public static void execJar(PrintWriter out, String mainClass, String name, String title, String version, String vendor, 
       LinkedList<java.util.jar.Manifest> manifests)
    {
        out.println(VERSION + ": 1.0");
        out.println(CREATED + ": 1.4.0 (diuf)");

        // Attributes.Name prints as its header name, for example "Main-Class".
        out.println(Attributes.Name.MAIN_CLASS + ": " + mainClass);
        out.println("Name: " + name);
        out.println(Attributes.Name.IMPLEMENTATION_TITLE + ": " + title);
        out.println(Attributes.Name.IMPLEMENTATION_VERSION + ": " + version);
        out.println(VENDOR + ": " + vendor);
        out.println();

        // Passing false copies only the per-entry sections of the merged manifests, not their main
        // attributes.
        fusionJar(out, manifests, false);
    }

    public static void fusionJar(PrintWriter out, LinkedList<java.util.jar.Manifest> manifests, boolean dumpMainAttrs)
    {
        // Pass one writes the main attributes of every manifest, in list order, when asked. In
        // both cases a single blank line follows.
        for (java.util.jar.Manifest fmanifest : manifests)
        {
            // dump main sections
            if (dumpMainAttrs)
            {
                Attributes attrs = fmanifest.getMainAttributes();
                dumpAttrs(out, attrs);
            }
        }
        out.println();

        // dump sections
        for (java.util.jar.Manifest fmanifest : manifests)
        {
            Map<String, Attributes> entries = fmanifest.getEntries();

            for (String entry : entries.keySet())
            {
                out.println("Name: " + entry);

                Attributes attrs = entries.get(entry);
                dumpAttrs(out, attrs);
                out.println();
            }
        }
    }

    private static void dumpAttrs(PrintWriter out, Attributes attrs)
    {
        for (Object key : attrs.keySet())
        {
            // Keys are Attributes.Name and print as their names.
            String value = attrs.getValue((Attributes.Name) key);
            // Each line is written as the attribute name followed by its value.
            out.println(key + ": " + value);
        }
    }



    public static String jad(File ofile, String name, String vendor, String version, String icon, String[] attrs, String mbean) 
       throws IOException
    {
    	// The last '.' in the output path is replaced, so "out/app.jar" becomes "out/app.jad". The
    	// path must contain a '.', or substring(0, -1) throws.
    	String path = ofile.getPath().substring(0, ofile.getPath().lastIndexOf('.')) + ".jad";
        PrintWriter out =  new PrintWriter(new FileWriter(path));

        out.println("MIDlet-1: " + name + ", " + icon + ", " + mbean);

        out.println("MIDlet-Name: " + name);
        out.println("MIDlet-Vendor: " + vendor);
        out.println("MIDlet-Version: " + version);
        out.println("MIDlet-Icon: " + icon);

        // The jar URL is just the file name. The size is read at call time, and File.length gives
        // 0 for a file that does not exist yet.
        out.println("MIDlet-Jar-URL: " + ofile.getName());
        out.println("MIDlet-Jar-Size: " + ofile.length());

        for (int i = 0; i < attrs.length; i++)
        {
            // Each extra attribute must split into exactly two pieces around '='. Other inputs go
            // to stderr and are skipped. Both parts are trimmed, so "k = v" becomes "k: v".
            String[] str = TextUtilities.split(attrs[i], '=');
            if (str.length != 2)
            {
               System.err.println("Illegal key=value:" + attrs[i]);
               continue;
            }
            out.println(str[0].trim() + ": " + str[1].trim());
        }

        out.println();

        // The writer is closed here, so the returned path names a finished file.
        out.close();
        
        return path;
    }
}
