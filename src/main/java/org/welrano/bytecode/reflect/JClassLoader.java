/*
 * Finds class files along a tree of loaders and turns them into JClass instances, sharing one
 * static cache of defined classes, keyed by name, across every loader. A lazily built root system
 * loader covers the archives in the Java lib directory, and each constructor given a parent adds
 * the new loader to that parent's children. findClass tries the cache, then this loader's path and
 * children, then the system loader's tree, and records the package of each class it finds.
 */
package org.welrano.bytecode.reflect;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.welrano.bytecode.Activator;
import org.welrano.bytecode.ClassInfo;
import org.welrano.bytecode.JType;
import org.welrano.bytecode.util.ByteCodeUtilities;
import org.welrano.bytecode.util.JavaDevFile;
import org.welrano.rcp.Log;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;

/**
 * This class loader implements the Java byte code reflection system. It finds
 * class files on its class path and defines JClass instances from them.
 */
public class JClassLoader {

	private static final Log log = Activator.getDefault().log;

	/**
	 * Child loaders are added here by the constructor and never removed; searches that include
	 * children walk them depth-first in the order they were created.
	 */
	protected JClassLoader parent;
	protected URL classpath[];
	protected Vector<JClassLoader> children = new Vector<JClassLoader>();
	protected Hashtable<String, JPackage> packages = new Hashtable<>();

	private String classExt = ".class";

	/**
	 * Global cache of all defined classes, keyed by class name.
	 */
	private static Hashtable<String, JClass> classCache = new Hashtable<>();

	// The system JClassLoader, created lazily.
	private static JClassLoader syscl;

	/**
	 * Becomes a child of the system loader, creating that loader first if needed.
	 */
	public JClassLoader(URL... urls) {
		this(getSystemClassLoader(), urls);
	}

	/**
	 * The first URLs reach the system loader only when it does not exist yet; this loader, with
	 * the second URLs, is another child of it.
	 */
	public JClassLoader(URL[] urls, URL... urls2) {
		this(getSystemClassLoader(urls), urls2);
	}

	public JClassLoader(ClassLoader cl) {
		// create reasonable size URL arrays.
		this(getClassPath(cl, new ArrayList<URL>(128)));
	}

	/** Set the file extension for a specific loader instance */
	public void setExtension(String ext) {
		// A missing dot is added, so "cls" gives ".cls", the extension getClassURL appends.
		this.classExt = ext.startsWith(".") ? ext
				: ("." + ext);
	}

	/**
	 * Extract all the parent delegation class paths to an array with a
	 * hierarchy of resources respecting the delegation order
	 */
	private static URL[] getClassPath(ClassLoader cl, List<URL> urllist) {
		if (cl != null) {
			// Recursing on the parent first puts ancestor URLs ahead of this loader's, and a null
			// loader ends the recursion.
			getClassPath(cl.getParent(), urllist);
			try {
				// Any failure from getResources is swallowed, so that loader's entries are simply
				// left out.
				for (Enumeration<URL> en = cl.getResources("."); en
						.hasMoreElements(); urllist.add(en.nextElement()))
					;
			} catch (Throwable e) {
				// ignore
			}
		}
		return urllist.toArray(new URL[urllist.size()]);
	}

	public JClassLoader(JClassLoader parent, URL... classpath) {
		this.parent = parent;
		this.classpath = classpath;
		if (this.parent != null) {
			this.parent.children.addElement(this);
		} else {
			// define the primitive types
			try {
				// Only the root loader does this; the primitives then sit in the global cache and
				// are found by name before any file search.
				defineClass("byte");
				defineClass("char");
				defineClass("double");
				defineClass("float");
				defineClass("int");
				defineClass("long");
				defineClass("short");
				defineClass("boolean");
				defineClass("void");
			} catch (Exception e) {
				log.severeNoDialog(e);
			}
		}
	}

	/**
	 * Removes a class from the global class cache.
	 */
	public static void undefineClass(String className) throws IOException {
		classCache.remove(className);
	}

	public JClass defineClass(String descrip) {
		// A hit returns the cached class; otherwise the JClass constructor adds the new class to
		// the cache itself.
		JClass cls = ccFind(descrip);
		if (cls == null) {
			cls = new JClass(this, new ClassInfo(
					getBaseType(descrip).nameWithSlash()), getArrayDim(descrip));
		}
		return cls;
	}

	public JClass defineClass(DataInputStream is) throws IOException {
		JClass cls = null;
		try {
			cls = new JClass(this, new ClassInfo(is), 0);
		} finally {
			// The stream is closed even when parsing the class file throws.
			is.close();
		}
		return cls;
	}

	public JClass defineClass(String type, DataInputStream is)
			throws IOException {
		JClass cls = null;
		try {
			cls = new JClass(this, new ClassInfo(is), getArrayDim(type));
		} finally {
			is.close();
		}
		return cls;
	}

	public JClass defineClass(String descrip, byte[] b, int off, int len)
			throws IOException {
		return defineClass(descrip, new DataInputStream(
				new ByteArrayInputStream(b, off, len)));
	}

	protected JPackage definePackage(String pkgName, String specTitle,
			String specVersion, String specVendor, String implTitle,
			String implVersion, String implVendor, URL sealBase)
			throws IllegalArgumentException {
		JPackage pkg = new JPackage(pkgName, specTitle, specVersion, specVendor,
				implTitle, implVersion, implVendor, sealBase);
		// A JPackage is built on every call but stored only for a new name, so the first
		// definition of a package wins and is returned afterwards.
		if (packages.get(pkgName) == null)
			packages.put(pkgName, pkg);
		return getPackage(pkgName);
	}

	protected JPackage getPackage(String pkgName) {
		return packages.get(pkgName);
	}

	public URL getClassURL(final String classname) {
		String fname = classname.replace('.', '/') + classExt;
		for (int i = 0; i < classpath.length; i++) {
			try {
				// Archive entries are read through a jar: URL; other entries are resolved as
				// directories relative to their URL.
				URL url = ByteCodeUtilities.isArchive(classpath[i].getPath()) ? new URL(
						"jar:" + classpath[i].toExternalForm() + "!/" + fname)
						: new URL(classpath[i], fname);
				// Opening the stream tests that the file exists; any failure moves on to the next
				// class path entry, and null means none matched.
				url.openStream().close();
				return url;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public JavaDevFile getClassFile(final String classname) throws IOException {
		JavaDevFile fe;
		if ((fe = this._getClassFile(classname, false)) != null) { // local first
			return fe;
		} else { // delegate to the system loader + all its children if local type not here
			return getSystemClassLoader()._getClassFile(classname, true);
		}
	}

	private JavaDevFile _getClassFile(String classname, boolean dochildren)
			throws IOException {
		URL url = getClassURL(classname);
		JavaDevFile fe = null;
		if (url != null) {
			if (url.getProtocol().equals("jar")
					|| url.getProtocol().equals("bundleresource")) {
				fe = new JavaDevFile(url.openConnection());
			} else {
				// The URL path is percent-encoded ("a%20b"); the file's name is its decoded form, a '+' kept.
				fe = new JavaDevFile(URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
				if (!fe.exists()) {
					fe = null;
				}
			}
		}
		// Without dochildren the lookup stops at this loader; otherwise the first child subtree
		// that finds the file wins.
		if (fe != null || !dochildren || children.size() == 0) {
			return fe;
		} else {
			for (int i = 0; i < children.size(); i++) {
				fe = children.elementAt(i)._getClassFile(classname, dochildren);
				if (fe != null) {
					return fe;
				}
			}
		}
		return fe;
	}

	/*
	 * Adds a class to the global cache unless a class of the same name is
	 * already there.
	 */
	static void ccAdd(JClass cls) {
		if (cls.getName() == null) {
			throw new IllegalArgumentException("class name must be non-null");
		}
		// The first class stored under a name stays; a later one with the same name is still
		// constructed but not cached.
		if (classCache.get(cls.getName()) == null) {
			classCache.put(cls.getName(), cls);
		}
	}

	/**
	 * Looks up a class in the global class cache.
	 */
	private static JClass ccFind(String classname) {
		return classCache.get(classname);
	}

	public JClass findClass(String classname) throws ClassNotFoundException {
		JClass jc = ccFind(classname);
		// Cache first, then this loader's path and its children, then the system loader tree;
		// every miss leaves jc null.
		jc = jc == null ? this._findClass(classname) : jc;
		jc = jc == null ? getSystemClassLoader()._findClass(classname) : jc;
		if (jc == null) {
			throw new ClassNotFoundException(classname);
		}
		definePackage(jc);
		return jc;
	}

	JPackage definePackage(JClass cls) {
		int lastDot = cls.getName().lastIndexOf('.');
		// Everything before the last dot: "java.lang.String" gives "java.lang", and a name without
		// a dot gives the empty package name.
		String packagename = lastDot < 0 ? "" : cls.getName().substring(0,
				lastDot);
		return definePackage(packagename, null, null, null, null, null,
				null, null);
	}

	private static int getArrayDim(String name) {
		return TextUtilities.count(name, '[');
	}

	private static JType getBaseType(String descrip) {
		String base = descrip;
		// Leading brackets are removed, then trailing "[]" pairs by cutting at the first '[', then
		// a surrounding "L...;" pair: "[Ljava.lang.String;" becomes "java.lang.String" and
		// "int[][]" becomes "int".
		if (base.startsWith("[")) {
			base = base.substring(TextUtilities.count(base, '['));
		}
		if (base.endsWith("[]")) {
			base = base.substring(0, base.indexOf('['));
		}
		if (base.endsWith(";")) {
			base = base.substring(1, base.length() - 1);
		}
		return JType.forClassName(base, 0);
	}

	static String makeJavaName(JType descrip, int dim) {
		// With no dimension the source-style name is used; otherwise the descriptor of the base
		// type raised to that dimension.
		return dim == 0 ? descrip.asJavaSourceString() : JType.forClassName(
				descrip.nameWithSlash(), dim).descriptor();
	}

	private JClass _findClass(String classname) {
		JClass cls = ccFind(classname);
		if (cls != null)
			return cls;
		int dim = getArrayDim(classname);
		JType basetype = getBaseType(classname);
		String name = makeJavaName(basetype, dim);
		try {
			if (basetype.isPrimitive()) {
				cls = defineClass(name);
				return cls;
			} else {
				JavaDevFile f;
				// An array's class file is its base type's; the dimension comes from the name.
				if ((f = this._getClassFile(basetype.asJavaSourceString(), false)) != null) {
					cls = defineClass(name, new DataInputStream(
							f.getInputStream()));
				}
			}

		} catch (Exception e) {
			// A failure while reading or parsing is logged, and the search goes on in the child
			// loaders.
			log.severeNoDialog(e);
		}
		if (cls != null) {
			return cls;
		} else if (children.size() == 0) {
			return null;
		} else {
			for (int i = 0; i < children.size(); i++) {
				// Children receive the normalized name rather than the caller's spelling.
				cls = children.elementAt(i)._findClass(name);
				if (cls != null) {
					return cls;
				}
			}
		}
		return cls;
	}

	/**
	 * Creates the system class loader from the archives in the Java lib
	 * directory, with a child loader for the given URLs.
	 */
	public static JClassLoader getSystemClassLoader(URL[] urls) {
		// Built only on the first call; later calls return the existing loader and ignore urls.
		if (syscl == null) {
			// add this system class/jar path
			String syslibpath = System.getProperty("java.home")
					+ JavaDevFile.separator + "lib";
			JavaDevFile libDir = new JavaDevFile(syslibpath);
			JavaDevFile[] jfiles = libDir.listFiles(new FilenameFilter() {
				public boolean accept(File f, String name) {
					return ByteCodeUtilities.isArchive(name);
				}
			});
			URL[] libUrls = new URL[jfiles.length + 1];
			for (int i = 0; i < jfiles.length; i++) {
				libUrls[i] = ByteCodeUtilities.file2url(jfiles[i]);
			}
			libUrls[jfiles.length] = ByteCodeUtilities.file2url(libDir);
			createSystemClassLoader(libUrls);
			new JClassLoader(syscl, urls);
		}
		return syscl;
	}

	public static JClassLoader getSystemClassLoader() {
		// The system class path is computed on every call, though only the first call uses it.
		return getSystemClassLoader(getSystemClassPath());
	}

	public static JClassLoader createSystemClassLoader(URL[] existing) {
		return syscl == null ? syscl = new JClassLoader((JClassLoader) null, existing) : syscl;
	}

	public static URL[] getSystemClassPath() {
		try {
			// Entries from java.class.path come first, followed by paths derived from the
			// osgi.bundles property.
			return ArrayUtilities.cat(ByteCodeUtilities
					.decodeClassPath(System.getProperty("java.class.path")),
					ByteCodeUtilities.decodeClassPath(buildClasspath(System
							.getProperty("osgi.bundles"))));
		} catch (Exception e) {
			log.warning(e);
			return new URL[0];
		}
	}

	private static String buildClasspath(String osgibundles) {
		StringBuilder accum = new StringBuilder();
		for (String s : TextUtilities.split(osgibundles, ',')) {
			String bundlepath = s;
			// Only a "file:" after the start is cut at: "reference:file:/p/b.jar@4:start" becomes
			// "/p/b.jar@4:start", then the '@' step leaves "/p/b.jar".
			int index = bundlepath.indexOf("file:");
			if (index > 0) { // "[path],file:[otherpath]" -- keep new
								// absolute path
				bundlepath = bundlepath.substring(index + 5);
			}
			index = bundlepath.indexOf('@');
			if (index > 0) { // "[path]@[other]"
				bundlepath = bundlepath.substring(0, index);
			}
			accum.append(bundlepath);
			// Entries not ending in ".jar" get a "bin" subdirectory added, and every entry ends
			// with the path separator.
			if (!bundlepath.endsWith(".jar")) {
				accum.append(JavaDevFile.separatorChar + "bin");
			}
			accum.append(JavaDevFile.pathSeparatorChar);
		}
		return accum.toString();
	}
}
