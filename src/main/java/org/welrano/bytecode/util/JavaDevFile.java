/*
 * A single handle for either a filesystem File or a URLConnection, usually an entry inside a jar.
 * Each constructor fills either file or connection, and each method branches on whether file is
 * set. For connection-backed handles, the values are the jar entry data captured at construction,
 * or fixed defaults. Operations that need a real file (getJavaFile, getParent, listFiles) throw
 * for connection-backed handles.
 */
package org.welrano.bytecode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;

public class JavaDevFile
{
	/**
	 * The system-dependent default name-separator character.
	 */
	public static char separatorChar = File.separatorChar;

	/**
	 * The system-dependent default name-separator character, represented as a
	 * string for convenience.
	 */
	public static String separator = File.separator;

	/**
	 * The system-dependent path-separator character.
	 */
	public static char pathSeparatorChar = File.pathSeparatorChar;

	/**
	 * The system-dependent path-separator character, represented as a string
	 * for convenience.
	 */
	public static String pathSeparator = File.pathSeparator;

	/**
	 * When set, the handle is filesystem-backed. When null, it is connection-backed and inArchive
	 * reports true.
	 */
	private File file;

    private URLConnection connection;
    /**
     * These two fields are set only from a jar entry. A jar entry with unknown time or size gives
     * -1, and for the time the connection's own value is used instead.
     */
    private long lastModified;
    private long length;

	public JavaDevFile(String pathname) 
	{
	    this(new File(pathname));
	}

    /**
     * Only file: URLs are supported, and other protocols throw. The trailing "/" of the URL path
     * and a leading separator of pathname are removed before joining. For example, "/opt/lib/"
     * with "/x/A.class" on Unix gives /opt/lib/x/A.class.
     */
    public JavaDevFile(URL jurl, String pathname) 
    {
        if ( "file".equals(jurl.getProtocol()) ) 
        {
           if ( pathname.startsWith(separator))
          	  pathname = pathname.substring(1);
    	   String jpath = jurl.getPath();
           if ( jpath.endsWith("/") )
        	   jpath = jpath.substring(0, jpath.length() - 1);
           this.file = new File(jpath, pathname); 
           return;
        }    	
        throw new UnsupportedOperationException();
    }

    public JavaDevFile(JavaDevFile parent, String pathname) 
	{
		// A connection-backed parent has no File to resolve against, so it is rejected.
		if ( parent.file != null ) 
		{
			this.file = new File(parent.file, pathname);
			return;
		} 
		throw new UnsupportedOperationException();
	}

	public JavaDevFile(File file) 
	{
		this.file = file;
	}

    public JavaDevFile(URLConnection connection) throws IOException 
    {
        this.connection = connection;
      
        if ( this.connection instanceof JarURLConnection ) 
        {
            // Reading the jar entry may open the connection, which is why this constructor can
            // throw IOException.
            final JarEntry jentry = ((JarURLConnection) this.connection).getJarEntry();
            this.lastModified = jentry.getTime();
            this.length = jentry.getSize();
        }
        if ( this.lastModified == -1 ) lastModified = this.connection.getLastModified();
    }

	public File getJavaFile() 
	{
		if ( file != null )
			return file; 
		// ByteCodeUtilities.file2url catches this and returns null.
		throw new NullPointerException("not a java file");
	}

	public JavaDevFile getParent() 
	{
		if ( file != null )
			return new JavaDevFile(file.getParent());
		throw new NullPointerException();
	}

	public InputStream getInputStream() 
	   throws FileNotFoundException, IOException 
	{
	    if ( file != null ) {
	       return new FileInputStream(file);
	       
	    } 
	    else {
	    	// The caller owns the stream and must close it.
	    	return connection.getInputStream();
	    }
	}

	public boolean inArchive() 
	{
		if ( file == null )
			return true;
		return false;
	}

	public boolean exists() 
	{
		if ( file != null ) 
		{
			return file.exists();
		}	
		// A connection-backed handle is always reported as existing.
		return true;
	}

	public String getName() 
	{
    	if ( file != null ) 
    	{
    		return file.getName();
    	}
        String jarName = "";
        if (connection instanceof JarURLConnection)  
        {
        	jarName = ((JarURLConnection) connection).getEntryName();    		
        }
        // Jar entry names always separate with '/', whatever the platform's separator.
        int separatorIndex = jarName.lastIndexOf('/');
        // "org/x/A.class" gives "A.class". A connection that is not a jar gives "".
        return separatorIndex == -1 ? jarName : jarName.substring(separatorIndex + 1);	    	
	}

	public String getPath() 
	{
		if ( file != null ) 
		{
			return file.getPath();
		}        
		// A jar entry gives its full entry name. Any other connection gives "".
		return connection instanceof JarURLConnection ? ((JarURLConnection) connection).getEntryName() : "";
	}

	public long lastModified() 
	{
		if ( file != null ) 
		{
			return file.lastModified();
		}
		return lastModified;
	}

	public boolean isDirectory() 
	{
		if ( file != null ) 
		{
			return file.isDirectory();
		}
		return false;
	}

	public JavaDevFile[] listFiles() 
	{
		if ( file != null ) 
		{
			File[] listFiles = file.listFiles();
			JavaDevFile[] ret = new JavaDevFile[listFiles.length];
			for (int i = 0, imax = ret.length; i<imax; i++)
				ret[i] = new JavaDevFile(listFiles[i]);
			return ret;
		}
		throw new NullPointerException();
	}

	public JavaDevFile[] listFiles(FilenameFilter filter) 
	{
		if ( file != null ) 
		{
			File[] listFiles = file.listFiles(filter);
			JavaDevFile[] ret = new JavaDevFile[listFiles.length];
			for (int i = 0, imax = ret.length; i<imax; i++)
				ret[i] = new JavaDevFile(listFiles[i]);
			return ret;
		}
		throw new NullPointerException();
	}

	public long length() 
	{
		if ( file != null ) 
		{
			return file.length();
		}
        // This is the jar entry size captured at construction, or 0 for a connection that is not a
        // jar.
        return length;
	}

	public String toString() 
	{
		if ( file != null ) 
		{
			return file.toString();
		}
        return connection.toString();
	}




}
