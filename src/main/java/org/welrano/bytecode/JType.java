package org.welrano.bytecode;

import java.util.ArrayList;

/**
 * A Java type, held as its field descriptor ("I", "Ljava/lang/String;", "[[I"). The primitive
 * types are single instances, so they may be compared with ==.
 */
public final class JType {
    public static final JType VOID = new JType("V", "void");
    public static final JType BOOLEAN = new JType("Z", "boolean");
    public static final JType BYTE = new JType("B", "byte");
    public static final JType CHAR = new JType("C", "char");
    public static final JType SHORT = new JType("S", "short");
    public static final JType INT = new JType("I", "int");
    public static final JType LONG = new JType("J", "long");
    public static final JType FLOAT = new JType("F", "float");
    public static final JType DOUBLE = new JType("D", "double");

    /**
     * forClassName and parseType search this list. VOID is included, so "void" and "V" resolve as
     * well.
     */
    private static final JType[] PRIMITIVES = { VOID, BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE };

    private final String descriptor;
    /** The keyword of a primitive type, null for other types. */
    private final String keyword;

    private JType(String descriptor, String keyword) {
        this.descriptor = descriptor;
        this.keyword = keyword;
    }

    /**
     * Example: int[][].class has the name "[[I". String[].class has "[Ljava.lang.String;", which
     * becomes "[Ljava/lang/String;".
     */
    public static JType get(Class<?> cls) {
        // An array class's name is already its descriptor, in dotted form; forClassName takes the
        // primitive keywords.
        return cls.isArray() ? forDescriptor(cls.getName().replace('.', '/')) : forClassName(cls.getName());
    }

    public static JType[] get(Class<?>... classes) {
        JType[] types = new JType[classes.length];
        for (int i = 0; i < classes.length; i++)
            types[i] = get(classes[i]);
        return types;
    }

    public static JType forClassName(String name) {
        return forClassName(name, 0);
    }

    /**
     * A class name in dotted or slashed form, a primitive keyword, or a one-letter primitive
     * descriptor; dims greater than 0 gives the array of that many dimensions.
     */
    public static JType forClassName(String name, int dims) {
        JType base = null;
        for (JType p : PRIMITIVES)
            if (p.keyword.equals(name) || p.descriptor.equals(name))
                base = p;
        if (base == null)
            base = new JType("L" + name.replace('.', '/') + ";", null);
        // Primitives come back as the shared instances. Arrays and classes are new objects each
        // time, so compare those with equals.
        if (dims == 0)
            return base;
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < dims; i++)
            desc.append('[');
        // forClassName("int", 2) gives "[[I".
        return new JType(desc.append(base.descriptor).toString(), null);
    }

    public static JType forDescriptor(String descriptor) {
        // Only the first type is parsed; anything after it is ignored.
        return parseType(descriptor, new int[1]);
    }

    /**
     * The name of a CONSTANT_Class entry is a slashed class name or, for an array class, a
     * descriptor.
     */
    public static JType forCPE(ConstantPoolEntry cpe) {
        String name = cpe.stringValue();
        // "[I" is an array descriptor, while "java/lang/String" is a bare class name.
        return name.startsWith("[") ? forDescriptor(name) : forClassName(name);
    }

    /**
     * Parses one field type of the descriptor, starting at pos[0], and leaves pos[0] behind it.
     */
    public static JType parseType(String desc, int[] pos) {
        int start = pos[0];
        // A descriptor that is empty, or that ends inside the brackets, throws
        // StringIndexOutOfBoundsException from charAt.
        while (desc.charAt(pos[0]) == '[')
            pos[0]++;
        int dims = pos[0] - start;
        char c = desc.charAt(pos[0]++);
        if (c == 'L') {
            int end = desc.indexOf(';', pos[0]);
            if (end < 0)
                throw new IllegalArgumentException("Unterminated class type in descriptor:" + desc);
            String name = desc.substring(pos[0], end);
            // Leaves pos[0] past the ';'.
            pos[0] = end + 1;
            return forClassName(name, dims);
        }
        for (JType p : PRIMITIVES)
            if (p.descriptor.charAt(0) == c)
                return forClassName(p.keyword, dims);
        // pos[0] - 1 is the offending character, since it was already consumed.
        throw new IllegalArgumentException("Illegal descriptor:" + desc + " at " + (pos[0] - 1));
    }

    public static JType parseMethodDescReturnType(String desc) {
        // "(IJ)V" gives VOID.
        return forDescriptor(desc.substring(desc.indexOf(')') + 1));
    }

    public static JType[] parseMethodDescArgTypes(String desc) {
        ArrayList<JType> types = new ArrayList<>();
        // "(I[JLjava/lang/String;)V" gives int, long[] and String. Without a ')', charAt runs past
        // the end and throws.
        int[] pos = { desc.indexOf('(') + 1 };
        while (desc.charAt(pos[0]) != ')')
            types.add(parseType(desc, pos));
        return types.toArray(new JType[types.size()]);
    }

    public String descriptor() {
        return descriptor;
    }

    /**
     * The name as a CONSTANT_Class entry holds it: "java/lang/String", or the descriptor for an
     * array; a primitive gives its keyword.
     */
    public String nameWithSlash() {
        if (keyword != null)
            return keyword;
        // Strips the 'L' and ';', so "Ljava/lang/String;" gives "java/lang/String".
        return descriptor.startsWith("[") ? descriptor : descriptor.substring(1, descriptor.length() - 1);
    }

    /** "java.lang.String", "int", "int[][]"; nested classes keep their '$'. */
    public String asJavaSourceString() {
        if (keyword != null)
            return keyword;
        int dims = 0;
        while (descriptor.charAt(dims) == '[')
            dims++;
        // Recurses on the element type: "[[I" gives "int" followed by "[][]".
        StringBuilder s = new StringBuilder(dims == 0 ? nameWithSlash().replace('/', '.')
                : forDescriptor(descriptor.substring(dims)).asJavaSourceString());
        for (int i = 0; i < dims; i++)
            s.append("[]");
        return s.toString();
    }

    /** True for the primitive types, void included. */
    public boolean isPrimitive() {
        return keyword != null;
    }

    /** Slots taken on the stack or in the locals: 0 for void, 2 for long and double, else 1. */
    public int size() {
        // Identity works here because the constructor is private and every path returns the shared
        // primitive instances.
        return this == VOID ? 0 : this == LONG || this == DOUBLE ? 2 : 1;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes by descriptor, so array and class types built separately compare equal.
        return obj instanceof JType && descriptor.equals(((JType) obj).descriptor);
    }

    @Override
    public int hashCode() {
        return descriptor.hashCode();
    }
}
