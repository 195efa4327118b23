/*
 * Models a Java class file in memory, either parsed from a stream by the DataInputStream
 * constructor or assembled through the other constructors and the add and get methods, and written
 * back by store. The constant pool is an array indexed from 1, and each entry records its own
 * slot. Long and double entries take two slots and leave the second one null. New entries go
 * through add, which uses cpe2idx to hand back the slot of an equal entry already added instead of
 * storing a copy. The constant and reference getters build an entry and return the instance found
 * in the pool at its index.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.welrano.bytecode.reflect.JClass;
import org.welrano.bytecode.reflect.JClassLoader;
import org.welrano.rcp.Log;
import org.welrano.util.TextUtilities;

public class ClassInfo {
    private static Log log = Activator.getDefault().log;

    public static final int MAGIC = 0xcafebabe;

    public final int magic;
    public final int minorVersion;
    public final int majorVersion;
    /**
     * This is the next free pool slot as well as the count written to the file; it starts at 1
     * because slot 0 is never used.
     */
    public int constantPoolCount = 1;
    public int accessFlags;
    public CPEClass thisClass;
    public CPEClass superClass;
    public final CPEClass[] interfaces;
    public final ArrayList<FieldInfo> fields;
    public final ArrayList<MethodInfo> methods;
    public final ArrayList<Attribute> attributes;

    /**
     * These three flags are set as the header, the pool, and the class and flags part become
     * valid; toString prints only the sections whose flag is set.
     */
    private boolean headerOk;
    private boolean poolOk;
    private boolean classAndFlagsOk;
    private boolean hasClinit; // true once a <clinit> method has been added via addMethod

    private JType type;
    private JType superType;

    /** Keeps track of which cpe is already in the pool */
    private final Map<ConstantPoolEntry, Integer> cpe2idx = new HashMap<>();

    public static final int UTF8 = 1;
    public static final int UNICODE = 2;
    public static final int INTEGER = 3;
    public static final int FLOAT = 4;
    public static final int LONG = 5;
    public static final int DOUBLE = 6;
    public static final int CLASS = 7;
    public static final int STRING = 8;
    public static final int FIELDREF = 9;
    public static final int METHODREF = 10;
    public static final int INTERFACEMETHODREF = 11;
    public static final int NAMEANDTYPE = 12;

    /**
     * The array can be longer than constantPoolCount; only slots 1 to constantPoolCount - 1 hold
     * data, and add grows the array when it runs short.
     */
    public ConstantPoolEntry[] pool;
    public int thisClassIndex;

    /**
     * @param thisClassName
     *            the full name of this class
     * @param sourceFile
     *            the name of the source file. Use null to ignore
     * @param accessFlags
     *            access flags (ACC_PUBLIC etc.)
     * @param superType
     *            type of the superclass
     * @param interfaceTypes
     *            list of interfaces
     *
     */
    public ClassInfo(String thisClassName, String sourceFile, int accessFlags, JType superType, JType... interfaceTypes) {
        this(thisClassName, sourceFile, accessFlags, superType, false, false, interfaceTypes);
    }

    public ClassInfo(String thisClassName, String sourceFile, int accessFlags, Class<?> superClass, Class<?>... interfaceClasses) throws IOException {
        this(thisClassName, sourceFile, accessFlags, JType.get(superClass), false, false, JType.get(interfaceClasses));
    }

    public ClassInfo(String thisClassName, String sourceFile, int accessFlags, JType superType, boolean isSynthetic, boolean isDeprecated,
            JType... interfaceTypes) {
        // Built classes always carry version 50.0.
        this.magic = MAGIC;
        this.minorVersion = 0;
        this.majorVersion = 50;

        headerOk = true;
        poolOk = true;

        // 0x20 = ACC_SUPER
        this.accessFlags = accessFlags | 0x20;
        // This is only a starting capacity; add copies the array into a larger one once it fills.
        this.pool = new ConstantPoolEntry[1024];

        // thisClassIndex is taken from the new entry's poolIndex, so it relies on the CPEClass
        // constructor having placed the entry in the pool.
        thisClass = new CPEClass(this, JType.forClassName(thisClassName));
        thisClassIndex = thisClass.poolIndex;

        this.superClass = new CPEClass(this, superType);

        int len = interfaceTypes.length;
        interfaces = new CPEClass[len];
        for (int i = 0; i < len; i++)
            interfaces[i] = new CPEClass(this, interfaceTypes[i]);

        fields = new ArrayList<>();
        methods = new ArrayList<>();
        attributes = new ArrayList<>();

        // Each optional attribute goes through add(Attribute), which fixes its encoded length
        // before the attribute is kept.
        if (sourceFile != null) {
            add(new AttributeSourceFile(this, sourceFile));
        }
        if (isSynthetic) {
            add(new AttributeSynthetic(this));
        }
        if (isDeprecated) {
            add(new AttributeDeprecated(this));
        }
    }

    /**
     * Create classfile structure for the purpose of dummy field/method ref
     *
     * @param thisClassName
     *            the full name of this class
     */
    public ClassInfo(String thisClassName) {
        // This gives a minimal structure with version 45.3 and a one-slot pool. With the count at
        // 1, the first added entry gets slot 1, the count becomes 2, and since 2 >= 1 the array
        // grows to 4.
        this.magic = MAGIC;
        this.minorVersion = 3;
        this.majorVersion = 45;
        this.pool = new ConstantPoolEntry[1];

        thisClass = new CPEClass(this, JType.forClassName(thisClassName));

        fields = new ArrayList<>();
        methods = new ArrayList<>();
        attributes = new ArrayList<>();
        interfaces = new CPEClass[0];

    }

    /**
     * The sections are read strictly in class file order, and each reader consumes exactly its own
     * bytes, so these steps cannot be reordered.
     */
    public ClassInfo(DataInputStream in) throws IOException {
        magic = in.readInt();
        if (magic != MAGIC) {
            throw new ClassFormatError("invalid magic:" + Integer.toHexString(magic));
        }
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        // Only major versions 45 through 50 are accepted, and the check runs before any of the
        // pool is read.
        if (majorVersion < 45 || majorVersion > 50) {
            throw new ClassFormatError("Unknown version:" + majorVersion + "." + minorVersion);
        }
        // The count is one more than the highest slot, so a value of 5 means slots 1 to 4.
        constantPoolCount = in.readUnsignedShort();

        // if we reach here, the header is OK
        headerOk = true;

        loadConstantPool(in, constantPoolCount);

        // if we reach here, the pool is loaded
        poolOk = true;

        accessFlags = in.readUnsignedShort();
        thisClassIndex = in.readUnsignedShort();
        // The index is checked before the cast, so an index past the pool fails with a
        // ClassFormatError rather than an array error.
        if (thisClassIndex >= constantPoolCount) {
            throw new ClassFormatError("this_class_index not in pool: " + thisClassIndex + " >= " + constantPoolCount);
        }
        thisClass = (CPEClass) pool[thisClassIndex];

        // A super index of 0 yields null here, because slot 0 of the pool is never filled.
        superClass = (CPEClass) pool[in.readUnsignedShort()];

        int icount = in.readUnsignedShort();

        // If we reach here, this and super class values are OK
        classAndFlagsOk = true;

        interfaces = new CPEClass[icount];
        for (int i = 0; i < icount; i++) {
            interfaces[i] = (CPEClass) pool[in.readUnsignedShort()];
        }
        int fcount = in.readUnsignedShort();
        fields = new ArrayList<>(fcount);
        for (int i = 0; i < fcount; i++) {
            // Each field and each method gets its position in the file as its index.
            fields.add(new FieldInfo(in, i, this));
        }
        int mcount = in.readUnsignedShort();
        methods = new ArrayList<>(mcount);
        for (int i = 0; i < mcount; i++) {
            methods.add(new MethodInfo(in, i, this));
        }

        int acount = in.readUnsignedShort();
        attributes = new ArrayList<>();
        for (int i = 0; i < acount; i++) {
            // Attribute.create reads one whole attribute and chooses its type from the data.
            Attribute a = Attribute.create(this, in);
            attributes.add(a);
        }
        // validate all loaded pool entries
        for (int i = 1; i < constantPoolCount; i++)
            if (pool[i] != null)
                pool[i].check();

    }

    /**
     * The type is derived once from thisClass and then cached.
     */
    public JType getType() {
        if (type == null)
            type = JType.forCPE(thisClass);
        return type;
    }

    public JType getSuperType() {
        if (superType == null)
            superType = JType.forCPE(superClass);
        return superType;
    }

    /**
     * A field whose name matches an existing one is not appended. The existing entry is updated
     * through init instead, so the other fields keep their indexes.
     */
    private void add(FieldInfo fi) {
        for (FieldInfo other : fields) {
            if (other.getName().equals(fi.getName())) {
                other.init(fi);
                return;
            }
        }

        fi.fieldIndex = fields.size();
        fields.add(fi);
    }

    private void add(MethodInfo mi) {
        // Methods are never merged, and the index is simply the position in the list.
        mi.methodIndex = methods.size();
        methods.add(mi);
    }

    private void add(Attribute attr) {
        // The length is computed from the encoded body at the moment of adding, so later changes
        // to the attribute are not reflected in it.
        attr.attributeLength = attr.encode().length;
        attributes.add(attr);
    }

    /**
     * Writes in the same order the reading constructor reads. Class references are written as the
     * pool indexes held by their entries.
     */
    public void store(DataOutputStream out) throws IOException {
        out.writeInt(magic);
        out.writeShort(minorVersion);
        out.writeShort(majorVersion);
        // The count goes out before the entries, and storeConstantPool then writes slots 1 to
        // count - 1.
        out.writeShort(constantPoolCount);

        storeConstantPool(out);

        out.writeShort(accessFlags);
        out.writeShort(thisClass.poolIndex);
        out.writeShort(superClass.poolIndex);

        out.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            out.writeShort(interfaces[i].poolIndex);
        }
        out.writeShort(fields.size());
        for (FieldInfo member : fields) {
            member.store(out);
        }
        out.writeShort(methods.size());
        for (MethodInfo member : methods) {
            member.store(out);
        }
        out.writeShort(attributes.size());
        for (Attribute attr : attributes) {
            attr.store(out);
        }
    }

    /**
     * Matching uses CPEClass.equals, not object identity.
     */
    boolean isInterface(CPEClass c) {
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].equals(c))
                return true;
        }
        return false;
    }

    /**
     * The string is built piece by piece, and the blocks after the pool are guarded by null checks
     * on each list.
     */
    public String toString() {
        String b = "ClassFile {\n  ";
        if (headerOk) {
            b += "magic=" + Integer.toHexString(magic) + ";\n  ";
            b += "minor_version=" + minorVersion + ";\n  ";
            b += "major_version=" + majorVersion + ";\n  ";
            b += "constant_pool_count=" + constantPoolCount + ";\n  ";
            b += "constant_pool={\n";
        }
        if (poolOk) {
            for (int i = 1; i < constantPoolCount; i++) {
                b += "    [" + i + "]=" + pool[i] + ";\n";
                // The slot after a long or double is empty, so the loop steps over it.
                if (pool[i] instanceof CPELong || pool[i] instanceof CPEDouble) {
                    i++;
                }
            }
            b += "  };\n  ";
        }
        if (classAndFlagsOk) {
            b += "access_flags=" + Modifier.toString(accessFlags) + ";\n  ";
            b += "this_class=" + thisClass + ";\n  ";
            b += "super_class=" + superClass + ";\n  ";
            b += "interfaces_count=" + interfaces.length + ";\n  ";
        }
        if (interfaces != null) {
            b += "interfaces={\n";
            for (int i = 0; i < interfaces.length; i++) {
                b += "    [" + i + "]=" + interfaces[i] + ";\n  ";
            }
            b += "  };\n  fields_count=" + fields.size() + ";\n  ";
        }
        if (fields != null) {
            b += "fields={\n";
            for (int i = 0; i < fields.size(); i++) {
                b += "    [" + i + "]=" + fields.get(i) + ";\n  ";
            }
            b += "  };\n  methods_count=" + methods.size() + ";\n  ";
        }
        if (methods != null) {
            b += "methods={\n";
            for (int i = 0; i < methods.size(); i++) {
                b += "    [" + i + "]=" + methods.get(i) + ";\n";
            }
            b += "  };\n  attributes_count=" + attributes.size() + ";\n  ";
        }
        if (attributes != null) {
            b += "attributes={";
            for (int i = 0; i < attributes.size(); i++) {
                b += "\n        [" + i + "]={" + attributes.get(i) + "};";
            }
            b += "\n  };\n};";
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Two ClassInfo objects count as equal when their thisClass entries are equal, whatever
        // their members hold.
        return thisClass.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClassInfo && thisClass.equals(((ClassInfo) obj).thisClass);
    }


    public JClass reflect(JClassLoader cl) {
        return new Reflection(cl);
    }

    /**
     * This is the same as reflect(cl) with the system JClassLoader.
     */
    public JClass reflect() {
        return new Reflection(JClassLoader.getSystemClassLoader());
    }

    class Reflection extends JClass {
        Reflection(JClassLoader cl) {
            super(cl, ClassInfo.this, 0);
        }
    }

    public Attribute addAttribute(Attribute attr) {
        add(attr);
        return attr;
    }

    public FieldInfo addField(int access, JType fieldType, String fieldName) {
        return addField(access, fieldType, fieldName, false, false);
    }

    public FieldInfo addField(int access, JType fieldType, String fieldName, boolean isSynthetic, boolean isDeprecated) {
        return addField(access, fieldType, fieldName, null, isSynthetic, isDeprecated);
    }

    public FieldInfo addField(int access, JType fieldType, String fieldName, ConstantPoolEntry constant, boolean isSynthetic,
            boolean isDeprecated) {
        FieldInfo fi = new FieldInfo(this, access, fieldType, fieldName, constant, isSynthetic, isDeprecated);
        add(fi);
        return fi;
    }

    public MethodInfo addMethod(int access, JType retType, String methName, JType... paramTypes) {
        return addMethod(access, retType, methName, paramTypes, false, false);
    }

    public MethodInfo addMethod(int access, JType retType, String methName, JType[] paramTypes, boolean isSynthetic, boolean isDeprecated) {
        // A second <clinit> is only logged as severe; the method is still added.
        if (methName.equals(MethodInfo.CLINIT)) {
            if (hasClinit)
                log.severe("duplicate " + methName);
            hasClinit = true;
        }

        MethodInfo mi = new MethodInfo(this, access, retType, methName, paramTypes, isSynthetic, isDeprecated);
        add(mi);
        return mi;
    }

    public CPEMethodRef getMethod(JType ownerType, JType retType, String methName, JType... argTypes) {
        CPEMethodRef emr = new CPEMethodRef(this, ownerType, retType, methName, argTypes);
        // Returns the instance stored at the new entry's slot, which is the pooled instance the
        // rest of the class refers to.
        return (CPEMethodRef) pool[emr.poolIndex];
    }

    public CPEMethodRef getMethod(Class<?> ownerCls, Class<?> retCls, String methName, Class<?>... argClasses) {
        return getMethod(JType.get(ownerCls), JType.get(retCls), methName, JType.get(argClasses));
    }

    public CPEMethodRef getMethod(MethodInfo mi) {
        CPEMethodRef emr = new CPEMethodRef(this, mi);
        return (CPEMethodRef) pool[emr.poolIndex];
    }

    public CPEFieldRef getField(JType ownerType, JType fieldType, String fieldName) {
        CPEFieldRef efr = new CPEFieldRef(this, ownerType, fieldType, fieldName);
        return (CPEFieldRef) pool[efr.poolIndex];
    }

    public CPEFieldRef getField(Class<?> ownerCls, Class<?> fieldCls, String fieldName) {
        return getField(JType.get(ownerCls), JType.get(fieldCls), fieldName);
    }

    public CPEFieldRef getField(FieldInfo fi) {
        CPEFieldRef efr = new CPEFieldRef(this, fi);
        return (CPEFieldRef) pool[efr.poolIndex];
    }

    public CPEClass getClass(JType type) {
        int idx = new CPEClass(this, type).poolIndex;
        return (CPEClass) pool[idx];
    }

    /**
     * Searches the declared fields by name alone and builds a field reference to the first match.
     * It throws when no field has that name.
     */
    public CPEFieldRef getField(String fieldName) {
        for (FieldInfo fi : fields)
            if (fi.getName().equals(fieldName)) {
                int idx = new CPEFieldRef(this, fi).poolIndex;
                return (CPEFieldRef) pool[idx];
            }
        throw new IllegalArgumentException("No such field:" + fieldName);
    }

    public CPEInteger getInteger(int v) {
        // Since add returns the slot of an equal entry already present, the object returned can be
        // an earlier instance rather than the one just created.
        int idx = add(new CPEInteger(this, v));
        return (CPEInteger) pool[idx];
    }

    public CPELong getLong(long v) {
        int idx = add(new CPELong(this, v));
        return (CPELong) pool[idx];
    }

    public CPEFloat getFloat(float v) {
        int idx = add(new CPEFloat(this, v));
        return (CPEFloat) pool[idx];
    }

    public CPEDouble getDouble(double v) {
        int idx = add(new CPEDouble(this, v));
        return (CPEDouble) pool[idx];
    }

    public CPEString getString(String v) {
        int idx = add(new CPEString(this, v));
        return (CPEString) pool[idx];
    }

    public CPEUtf8 getUtf8(String v) {
        // Calling getUtf8 twice with the same text returns the same object, because CPEUtf8
        // compares by value.
        int idx = add(new CPEUtf8(this, v));
        return (CPEUtf8) pool[idx];
    }

    public void loadConstantPool(DataInputStream in, int count) throws IOException {
        // The array is sized to the exact count, and slot 0 stays null.
        pool = new ConstantPoolEntry[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            boolean skipNext = false;

            switch (tag) {
                case UTF8:
                    pool[i] = new CPEUtf8(this, in);
                    break;
                case UNICODE:
                    pool[i] = new CPEUnicode(this, in);
                    break;
                case INTEGER:
                    pool[i] = new CPEInteger(this, in);
                    break;
                case FLOAT:
                    pool[i] = new CPEFloat(this, in);
                    break;
                case LONG:
                    pool[i] = new CPELong(this, in);
                    // A long or double also occupies the next slot. With a count of 5 and a long
                    // at slot 2, slot 3 stays null and reading resumes at slot 4.
                    skipNext = true;
                    break;
                case DOUBLE:
                    pool[i] = new CPEDouble(this, in);
                    skipNext = true;
                    break;

                case CLASS:
                    pool[i] = new CPEClass(this, in);
                    break;
                case STRING:
                    pool[i] = new CPEString(this, in);
                    break;
                case FIELDREF:
                    pool[i] = new CPEFieldRef(this, in);
                    break;
                case METHODREF:
                    pool[i] = new CPEMethodRef(this, in);
                    break;
                case INTERFACEMETHODREF:
                    pool[i] = new CPEInterfaceMethodRef(this, in);
                    break;
                case NAMEANDTYPE:
                    pool[i] = new CPENameAndType(this, in);
                    break;
                default:
                    // dump consumes the next 16 bytes of the stream to show them in the message.
                    throw new IllegalArgumentException("Unknown tag @ " + i + ":" + tag + ":" + dump(in, 16));
            }
            // Recording the slot in the entry lets later lookups and store use poolIndex.
            pool[i].set(i);
            if (skipNext)
                i++;
        }
    }

    /**
     * Add a constant pool entry to this pool, without duplicating entries that are already present. Use this method to fill a constant pool.
     *
     */
    public int add(ConstantPoolEntry v) {
        // Duplicate detection depends on the entries' equals and hashCode.
        Integer i = cpe2idx.get(v);
        if (i != null)
            return i;

        int idx = constantPoolCount;
        // A long or double advances the count by 2. For example, with a count of 1023 a long gets
        // slot 1023, and the count becomes 1025.
        constantPoolCount += v instanceof CPELong || v instanceof CPEDouble ? 2 : 1;
        // In that example 1025 >= 1024, so the array is copied to 2050 slots. Growing to twice the
        // new count leaves room for the next entries.
        if (constantPoolCount >= pool.length)
            pool = Arrays.copyOf(pool, constantPoolCount * 2);
        pool[idx] = v;
        v.set(idx);
        // The entry is registered so that an equal entry added later returns this same slot.
        cpe2idx.put(v, idx);
        return idx;
    }

    public void storeConstantPool(DataOutputStream out) throws IOException {
        for (int i = 1; i < constantPoolCount; i++) {
            // Each entry writes its own tag and body, and the index steps over the second slot of
            // a long or double.
            pool[i].store(out);
            if (pool[i] instanceof CPELong || pool[i] instanceof CPEDouble)
                i++;
        }
    }

    /**
     * Reads exactly len bytes, failing if the stream ends early, and renders them as hex followed
     * by the same bytes decoded as UTF-8.
     */
    private static String dump(DataInputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        for (int i = 0; i < buf.length; i++)
            buf[i] = (byte) in.readUnsignedByte();
        String hex = "";
        for (int i = 0; i < buf.length; i++) {
            hex += TextUtilities.byteToHex(buf[i]) + " ";
        }
        return hex + new String(buf, StandardCharsets.UTF_8);

    }

    /**
     * The answer comes from the type derived from thisClass.
     */
    public boolean isPrimitive() {
        return getType().isPrimitive();
    }

}
