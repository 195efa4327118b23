package org.welrano.bytecode.reflect;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.welrano.bytecode.Attribute;
import org.welrano.bytecode.AttributeInnerClasses;
import org.welrano.bytecode.AttributeSourceFile;
import org.welrano.bytecode.CPEClass;
import org.welrano.bytecode.ClassInfo;
import org.welrano.bytecode.FieldInfo;
import org.welrano.bytecode.InnerClassInfo;
import org.welrano.bytecode.JType;
import org.welrano.bytecode.MethodInfo;

/**
 * This class is a representation of Java classes, interfaces and such for
 * the purpose of byte code examination. It is structurally similar to Class
 * in Java reflection, but the reflection works on byte codes and the returned
 * classes are JClass instances.
 */
public class JClass implements Cloneable {
	private final JClassLoader loader;
	private final ClassInfo info;
	private final int arraydim;
	private JClass declaringClass;
	private String name;
	private String cleanName;

	/**
	 * The loader-internal constructor. Registers the new class in the global
	 * class cache.
	 */
	protected JClass(JClassLoader loader, ClassInfo info, int arraydim) {
		this.loader = loader;
		this.info = info;
		this.arraydim = arraydim;
		// Registration happens during construction, so a class is cached under its name as soon as
		// it exists. If a class of the same name is already cached, the cache keeps the earlier
		// one.
		JClassLoader.ccAdd(this);
	}

	public JClass getComponentType() {
		try {
			// For an array the component is looked up by the base type name in the info. A lookup
			// failure yields null instead of an exception.
			return isArray() ? JClass.forName(info.thisClass.stringValue())
					: null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public JPackage getPackage() {
		return loader.definePackage(this); // lookup or define
	}

	public ClassInfo getInfo() {
		return info;
	}

	public String getSourceFileName() {
		Iterator<Attribute> it = info.attributes.iterator();
		while (it.hasNext()) {
			Attribute a = it.next();
			if (a instanceof AttributeSourceFile)
				return a.stringValue();
		}
		return null;
	}

	/**
	 * Non-standard. It's a bit odd, but since this information is in the
	 * classfile you should be able to find it.
	 * 
	 * @throws ClassNotFoundException
	 */
	public int getModifiers() throws ClassNotFoundException {
		// Called for its side effect. It overwrites accessFlags with the inner class flags when
		// this class appears in its own InnerClasses attribute.
		getDeclaredClasses(); // determine modifiers from inner classes info
		return info.accessFlags;
	}

	public String getName() {
		// The name is computed once and cached. Clearing the field in clone makes it compute
		// again.
		return name == null ? (name = JClassLoader.makeJavaName(
				info.getType(), arraydim)) : name;
	}

	public String getCleanName() {
		if (cleanName == null) {
			cleanName = info.getType().asJavaSourceString();
			// Each dimension adds one "[]" suffix. For example, a base type int with arraydim 2
			// gives "int[][]".
			if (isArray()) {
				for (int i = 0; i < arraydim; i++) {
					cleanName += "[]";
				}
			}
		}
		return cleanName;
	}

	public JClass getSuperClass() throws ClassNotFoundException {
		// Object, interfaces, primitives and void have no superclass to resolve, so null is
		// returned for them without reading superClass.
		return (getName().equals(Object.class.getName()) || isInterface()
				|| isPrimitive() || getName().equals(void.class.getName()) ? null
				: cpeclass2jclass(info.superClass));
	}

	public static JClass forClass(Class<?> cls) throws ClassNotFoundException {
		return new JClassLoader(cls.getClassLoader()).findClass(cls.getName());
	}

	public static JClass forName(String name) throws ClassNotFoundException {
		return JClassLoader.getSystemClassLoader().findClass(name);
	}

	public boolean isInterface() {
		return (info.accessFlags & Modifier.INTERFACE) == Modifier.INTERFACE;
	}

	public boolean isPrimitive() {
		return info.isPrimitive();
	}

	/**
	 * Returns the first declared method with the given name and parameter
	 * types. Methods that differ only by return type are not distinguished.
	 */
	public JMethod getDeclaredMethod(String name, JClass[] parameterTypes)
			throws NoSuchMethodException, ClassNotFoundException {
		JMethod[] methods = getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			JClass[] methodParameterTypes = methods[i].getParameterTypes();
			if (methods[i].getName().equals(name)
					&& methodParameterTypes.length == parameterTypes.length) {
				int j = 0;
				// Parameter types are compared with JClass.equals: base type and array dimension.
				while (j < methodParameterTypes.length
						&& methodParameterTypes[j].equals(parameterTypes[j])) {
					j++;
				}
				if (j >= methodParameterTypes.length) {
					return methods[i];
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	public JMethod[] getDeclaredMethods() {
		ArrayList<JInvokable> al = new ArrayList<>();
		Iterator<MethodInfo> it = info.methods.iterator();
		while (it.hasNext()) {
			MethodInfo m = it.next();
			// Constructors share the method table under the name "<init>". They are excluded here
			// and returned by getDeclaredConstructors; the class initializer "<clinit>" is left out.
			String mName = info.pool[m.nameIndex].stringValue();
			if (!mName.equals(MethodInfo.INIT) && !mName.equals(MethodInfo.CLINIT))
				al.add(m.reflect());
		}
		return al.toArray(new JMethod[al.size()]);
	}

	public JConstructor[] getDeclaredConstructors() {
		ArrayList<JInvokable> al = new ArrayList<>();
		Iterator<MethodInfo> it = info.methods.iterator();
		while (it.hasNext()) {
			MethodInfo m = it.next();
			if (info.pool[m.nameIndex].stringValue().equals(MethodInfo.INIT))
				al.add(m.reflect());
		}
		return al.toArray(new JConstructor[al.size()]);
	}

	public JClassLoader getClassLoader() {
		return loader;
	}

	public JField[] getDeclaredFields() {
		JField[] array = new JField[info.fields.size()];
		for (int i = 0; i < array.length; i++) {
			// A new array is built on every call, in the class file's field order.
			array[i] = info.fields.get(i).reflect();
		}
		return array;
	}

	public JField getDeclaredField(String name) throws NoSuchFieldException {
		Iterator<FieldInfo> it = info.fields.iterator();
		while (it.hasNext()) {
			FieldInfo fi = it.next();
			if (fi.getName().equals(name)) {
				return fi.reflect();
			}
		}
		throw new NoSuchFieldException(name);
	}

	public JClass[] getInterfaces() throws ClassNotFoundException {
		JClass[] interfaces = new JClass[info.interfaces.length];
		for (int i = 0; i < interfaces.length; i++) {
			interfaces[i] = cpeclass2jclass(info.interfaces[i]);
		}
		return interfaces;
	}

	public int getArrayDim() {
		return arraydim;
	}

	public boolean isArray() {
		return getArrayDim() != 0;
	}

	public void setDeclaringClass(JClass cls) {
		this.declaringClass = cls;
	}

	public JClass getDeclaringClass() throws ClassNotFoundException {
		getDeclaredClasses(); // resolves declaring classes from the inner
		// classes info
		return declaringClass;
	}

	private static JClass cpeclass2jclass(CPEClass cpec)
			throws ClassNotFoundException {
		// Constant pool class names use '/' as the separator. They are converted to dotted form
		// before the lookup.
		return JClass.forName(cpec.stringValue().replace('/', '.'));
	}

	/**
	 * Returns the classes declared as members of this class. Also sets the
	 * declaring classes and the access flags from the inner classes info.
	 */
	public JClass[] getDeclaredClasses() throws ClassNotFoundException {
		ArrayList<JClass> al = new ArrayList<>();
		Iterator<Attribute> it = info.attributes.iterator();
		while (it.hasNext()) {
			Attribute a = it.next();
			if (!(a instanceof AttributeInnerClasses))
				continue;
			AttributeInnerClasses aic = (AttributeInnerClasses) a;
			for (int n = 0; n < aic.numberOfClasses; n++) {
				InnerClassInfo ici = aic.classes[n];
				// When the inner class entry index is 0, the class is looked up by the name formed
				// from this class's name, "$" and the inner simple name.
				JClass jc = ici.innerClassInfoIndex != 0 ? JClass
						.cpeclass2jclass((CPEClass) info.pool[ici.innerClassInfoIndex])
						: JClass.forName(getName() + "$"
								+ info.pool[ici.innerNameIndex].stringValue());
				// set the declaring class
				if (ici.outerClassInfoIndex != 0)
					jc.setDeclaringClass(JClass.cpeclass2jclass((CPEClass) info.pool[ici.outerClassInfoIndex]));
				// Only entries whose outer class is this class count as members. Entries that
				// describe this class itself, or classes nested elsewhere, are left out.
				if (info.thisClass.equals(info.pool[ici.outerClassInfoIndex])) {
					al.add(jc);
				}
				// An entry that describes this class as an inner class provides the access flags
				// reported by getModifiers.
				if (info.thisClass.equals(info.pool[ici.innerClassInfoIndex])) {
					info.accessFlags = ici.innerClassAccessFlags;
				}
			}
		}
		return al.toArray(new JClass[al.size()]);
	}

	public String toString() {
		return "class " + getCleanName();
	}

	public String raw() {
		return info.toString();
	}

	public int hashCode() {
		// The hash uses only the type, which keeps it consistent with equals.
		return info.getType().hashCode();
	}

	public boolean equals(Object o) {
		if (!(o instanceof JClass))
			return false;
		JClass ref = (JClass) o;
		return ref.arraydim == arraydim && ref.info.getType().equals(info.getType());
	}

	/**
	 * Returns a shallow copy of this class. The cached names of this instance
	 * are reset.
	 */
	public Object clone() {
		try {
			// The reset runs on this instance, not on the copy. The copy keeps any names that were
			// already cached.
			Object clone = super.clone();
			cleanName = null;
			name = null;
			return clone;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	public static JClass create(JType jt) throws ClassNotFoundException {
		return forName(jt.asJavaSourceString());
	}

	public static JClass create(File f, int arraydim)
			throws FileNotFoundException, IOException {
		try (InputStream is = new FileInputStream(f)) {
			return create(is, arraydim);
		}
	}

	public static JClass create(URI uri, int arraydim)
			throws MalformedURLException, IOException {
		try (InputStream is = uri.toURL().openStream()) {
			return create(is, arraydim);
		}
	}

	public static JClass create(InputStream is, int arraydim)
			throws IOException {
		// Closing the DataInputStream also closes the caller's stream.
		try (DataInputStream dis = new DataInputStream(is)) {
			return new JClass(JClassLoader.getSystemClassLoader(),
					new ClassInfo(dis), arraydim);
		}
	}
}
