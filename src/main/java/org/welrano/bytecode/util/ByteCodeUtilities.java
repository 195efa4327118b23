/*
 * Helpers that turn types into source-style or descriptor strings, and turn class path strings
 * into URLs. splitPathList splits a path list on a fixed set of separators plus the platform
 * separator, then rejoins drive prefixes that the ':' split cut off. decodeClassPath makes one URL
 * for each piece, and systemClassPath applies it to the running JVM's class path.
 */
package org.welrano.bytecode.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.welrano.bytecode.Activator;
import org.welrano.bytecode.JType;
import org.welrano.rcp.Log;

public class ByteCodeUtilities
{
	
    private final static Log log = Activator.getDefault().log;
    /**
     * Used as a regex character class. Because ':' is in it, Windows drive letters are split off,
     * and splitPathList joins them back.
     */
    private static final String PATH_SEP = ":;\n\r"; // UNIX,DOS,WIN,MACCESS,NEWLINE
	
    public static String typeListStr(JType[] types) 
    {
        if (types.length == 0) 
        {
            return "";
        }

        // Entries are joined with ", ", so three types give "A, B, C". An empty array gives "".
        StringBuilder buffer = new StringBuilder(types[0].asJavaSourceString());
        for (int i = 1; i < types.length; ++i) 
        {
            buffer.append(", ").append(types[i].asJavaSourceString());
        }

        return buffer.toString();
    }
    
    public static String methodDescriptorStr(JType returnType, JType[] paramTypes) 
    {
        // Parameter descriptors "I" and "J" with return descriptor "V" give "(IJ)V". With no
        // parameters the result starts with "()".
        String desc = "(";
        for (int i = 0;i<paramTypes.length;i++) 
        {
            desc += paramTypes[i].descriptor();
        }
        desc += ")";
        desc += returnType.descriptor();
        return desc;
    }

    // convert class name to binary name      
    public static String typeName(Class<?> type) 
    {
        // For example, java.util.Map$Entry becomes java/util/Map$Entry. The '$' of a nested class
        // is kept.
        return type.getName().replace('.', '/');
    }

    public static String[] typeNames(Class<?>[] types) 
    {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; ++i) 
        {
            names[i] = typeName(types[i]);
        }
        return names;
    }
    
    
	public static boolean isArchive(String path)
	{
		// Only all-lowercase or all-uppercase extensions match, so "lib.Jar" is not an archive.
		if ( path.endsWith(".jar") 
		  || path.endsWith(".zip") 
		  || path.endsWith(".JAR") 
		  || path.endsWith(".ZIP"))  
		{
			return true;
		} 
		else 
		{
			return false;
		}
		
	}

	private static boolean isRoot(String pathElement) 
	{
		// Case-insensitive prefix test against every filesystem root, so "c" matches the root
		// "C:\". Where the only root is "/", no letter matches.
		final File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) 
		{
			String ups = roots[i].getAbsolutePath().toUpperCase();
			if ( ups.startsWith(pathElement.toUpperCase()) )
				return true;
		}
		return false;
	}

	public static String[] splitPathList(String path) 
	{
		// The platform separator is added to the class only when PATH_SEP does not already contain
		// it.
		final boolean platformSep = (PATH_SEP.indexOf(JavaDevFile.pathSeparatorChar) == -1);
		final String sep = "[" + PATH_SEP + (platformSep ? JavaDevFile.pathSeparator : "")  +  "]";				
		final String[] stringSplit = path.split(sep); 
			
		final List<String> result = new ArrayList<String>();
		for (int i = 0; i < stringSplit.length; i++) 
		{
			// A single root letter, or "@" plus a root letter, is a drive prefix cut off by the
			// ":" split; it is joined with the next piece, so "C:\lib" survives. As the last piece
			// it stays as it is.
			if ( i + 1 < stringSplit.length
			     && ( (stringSplit[i].length()==1 && isRoot(""+stringSplit[i].charAt(0)))
			     || (stringSplit[i].length()==2 && isRoot(""+stringSplit[i].charAt(1)) && stringSplit[i].charAt(0)=='@') ) )
			{
				// Example: on a system with roots C:\ and D:\, "C:\lib;D:\x" splits into "C",
				// "\lib", "D", "\x". These pieces are rejoined to "C:\lib" and "D:\x".
				result.add(stringSplit[i] + ":" + stringSplit[i+1]);
				++i;
			} 
			else 
			{
				result.add(stringSplit[i]);
			}
		}		
		
		return result.toArray(new String[result.size()]);
	}

	public static URL[] decodeClassPath(String path) 
	   throws PathException 
	{
		final String[] strings = splitPathList(path);
		final URL[] urls = new URL[strings.length];
		
		for (int i = 0; i < urls.length; i++) 
		{
			try 
			{
				String s = strings[i];
				// Anything that is not a jar or zip gets a trailing separator, so the URL names a
				// directory.
				if (isArchive(s) || s.endsWith(JavaDevFile.separator)) 
				{
					// directory or jar/zip
				} else 
				{
					// directory but it doesn't end with a slash
					s += JavaDevFile.separator;
					strings[i] = s;
				}

				// A ':' in the second position marks a drive path, which becomes a file URL. Other
				// strings are parsed as URLs such as "file:/a/". If that fails, for example for a
				// plain relative path, the File fallback below makes an absolute file URL.
				if ( s.length() > 1 && s.charAt(1) == ':') 
				{
					File f= new File(s);
					urls[i] = f.toURI().toURL();
				} else 
				{
					urls[i] = new URL(s);
				}
			} 
			catch (Exception e1) 
			{
				try 
				{
					File f= new File(strings[i]);
					urls[i] = f.toURI().toURL();
				}catch (Exception e2) 
				{
					// The exception carries the entry that failed.
					throw new PathException("invlaid classpath:" + strings[i], strings[i]);
				}
			}			
		}
	    return urls;
	}

	public static URL[] systemClassPath() 
	{
		URL[] classpath;
		try 
		{
			// One bad entry discards the whole class path: after logging, an empty array is
			// returned.
			classpath = ByteCodeUtilities.decodeClassPath(System.getProperty("java.class.path"));
		} 
		catch (PathException e) 
		{
			log.warning(e);
			classpath = new URL[0];
		}
		return classpath;
	}
	

	public static URL file2url(JavaDevFile ifile) 
	{
		try 
		{
            // An archive-backed file makes getJavaFile throw, which is caught here, so the result
            // is null.
            return ifile.getJavaFile().toURI().toURL();
		} 
		catch (Exception e) 
		{
			log.warning(e);
		}		
		return null;
	}

}
