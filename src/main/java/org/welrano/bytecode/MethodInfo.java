/*
 * Represents one method entry of a class file and doubles as a bytecode assembler for its body. A
 * method is either read from a stream, taking flags, name and descriptor indices and attributes as
 * stored, or built from a name and types, taking pool indices from the owning ClassInfo. To emit
 * code, call openCode, then the instruction methods, which append bytes to the open AttributeCode
 * and report each instruction's stack change through stack(). Branch and switch targets are Labels
 * whose placeholders are patched in closeCode, which then attaches the code and any synthetic or
 * deprecated marker as attributes. The code, end label and label list are shared state that exists
 * only between openCode and closeCode.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.welrano.bytecode.reflect.JConstructor;
import org.welrano.bytecode.reflect.JInvokable;
import org.welrano.bytecode.reflect.JMethod;
import org.welrano.bytecode.util.ByteCodeUtilities;
import org.welrano.util.ArrayUtilities;

/**
 * Method_info as defined in the classfile format.
 */
public final class MethodInfo {
    /**
     * Stays -1 for methods built in memory; the stream constructor sets it to the position the
     * caller passes.
     */
    public int methodIndex = -1;
    /**
     * nameIndex and descriptorIndex index ci.pool. attributeCount must equal attributes.length,
     * because store and toString loop to attributeCount rather than to the array length;
     * setAttribute keeps the two in step.
     */
    public int accessFlags, nameIndex, descriptorIndex, attributeCount;
    /**
     * Holds at most one attribute per exact class once setAttribute has been used, since a new
     * attribute replaces one of the same class.
     */
    public Attribute[] attributes;
    /**
     * Owning class; its constant pool resolves every index held here and receives the entries the
     * emitters add.
     */
    public final ClassInfo ci;
    /**
     * Fixed at construction; closeCode turns true values into marker attributes.
     */
    public final boolean deprecated, synthetic;
    /**
     * The return type.
     */
    public final JType returnType;
    /**
     * Argument types.
     */
    public JType[] argumentTypes;
    /**
     * Builds a method that is neither synthetic nor deprecated.
     */
    MethodInfo(ClassInfo ci, int accessFlags, JType returnType, String name, JType argumentTypes[]) {
	this(ci, accessFlags, returnType, name, argumentTypes, false, false);
    }
    /**
     * Builds a method in memory with no attributes; code is added later through openCode and
     * closeCode.
     */
    MethodInfo(ClassInfo ci, int accessFlags, JType returnType, String name, JType argumentTypes[], boolean synthetic, boolean deprecated) {
	this.ci = ci;
	this.accessFlags = accessFlags;
	// Only the pool index is kept; the name is read back from ci.pool whenever it is needed, as in
	// reflect and local.
	nameIndex = this.ci.getUtf8(name).poolIndex;
	// The descriptor string is derived from the return and argument types, so the two type fields
	// and descriptorIndex agree from the start.
	descriptorIndex = this.ci.getUtf8(ByteCodeUtilities.methodDescriptorStr(returnType, argumentTypes)).poolIndex;
	this.deprecated = deprecated;
	this.synthetic = synthetic;
	// An empty array rather than null lets setAttribute and store work before any attribute
	// exists.
	attributes = new Attribute[0];
	this.returnType = returnType;
	this.argumentTypes = argumentTypes;
    }
    /**
     * Reads the fields in class-file order: four unsigned 16-bit values, then attributeCount
     * attributes, each parsed by Attribute.create from the same stream.
     */
    MethodInfo(DataInputStream dis, int methodIndex, ClassInfo ci) throws IOException {
	this.methodIndex = methodIndex;
	this.ci = ci;
	accessFlags = dis.readUnsignedShort();
	nameIndex = dis.readUnsignedShort();
	descriptorIndex = dis.readUnsignedShort();
	attributeCount = dis.readUnsignedShort();
	// Locals are used because the final fields may be assigned only once, after the loop has seen
	// every attribute.
	boolean deprecated = false, synthetic = false;
	attributes = new Attribute[attributeCount];
	for (int i = 0; i < attributeCount; i++) {
	    // Each attribute is checked for the two marker types as it is read, so a method with both
	    // markers sets both flags.
	    attributes[i] = Attribute.create(ci, dis);
	    if (attributes[i] instanceof AttributeDeprecated)
		deprecated = true;
	    if (attributes[i] instanceof AttributeSynthetic)
		synthetic = true;
	}
	this.deprecated = deprecated;
	this.synthetic = synthetic;
	// Only the return type is derived from the stored descriptor.
	this.returnType = JType.parseMethodDescReturnType(ci.pool[descriptorIndex].stringValue());
    }
    /**
     * Writes the same layout the stream constructor reads, so a parsed method stored unchanged
     * gives the same field values.
     */
    public void store(DataOutputStream dos) throws IOException {
	dos.writeShort(accessFlags);
	dos.writeShort(nameIndex);
	dos.writeShort(descriptorIndex);
	// attributeCount is written rather than attributes.length, which is why setAttribute updates
	// it after every append.
	dos.writeShort(attributeCount);
	for (int i = 0; i < attributeCount; i++) {
	    attributes[i].store(dos);
	}
    }
    /**
     * Special method names; reflect compares against INIT only, so a static initializer is wrapped
     * as an ordinary method.
     */
    public final static String INIT = "<init>", CLINIT = "<clinit>";
    /**
     * Chooses the wrapper by name: "<init>" gives a CReflection, any other name an MReflection,
     * each bound to this MethodInfo.
     */
    public JInvokable reflect() {
	boolean isConstructor = (ci.pool[nameIndex].stringValue().equals(INIT));
	return (isConstructor ?  new CReflection() : new MReflection());
    }
    /**
     * Builds a nested, indented listing that shows each pool index with the string it resolves to,
     * followed by every attribute.
     */
    public String toString() {
	String s = "{\n";
	s += "      access_flags=" + Modifier.toString(accessFlags) + ";\n" +
	    "      name_index=" + nameIndex + " [" + ci.pool[nameIndex].stringValue() + "]" + ";\n" +
	    "      descriptor_index=" + descriptorIndex + " [" + ci.pool[descriptorIndex].stringValue() + "]" + ";\n" +
	    "      attributes_count=" + attributeCount + ";\n" +
	    "      attributes={";
	for (int i = 0; i < attributeCount; i++)
	    s += "\n        [" + i + "]={" + attributes[i] + "};";
	return s + "\n      };\n    }";
    }
    /**
     * Declares a local whose scope ends at endOfCode, passing the open code, that end label and
     * whether this method is a constructor. It fails unless code is open.
     */
    public LocalVariableInfo local(JType type, String name) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	return code.local(type, name, endOfCode,
	    ci.pool[nameIndex].stringValue().equals(INIT));
    }
    /**
     * Same as local(type, name) but with a caller-chosen label in place of endOfCode.
     */
    public LocalVariableInfo local(JType type, String name, Label low) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	return code.local(type, name, low,
	    ci.pool[nameIndex].stringValue().equals(INIT));
    }
    /**
     * Returns null when the open code has no local variable table; otherwise indexes that table
     * directly, so index must be in its range.
     */
    public LocalVariableInfo getLocal(int index) {
	LocalVariableInfo[] lvis = code.getLocalVariableInfos();
	return (lvis == null ? null : lvis[index]);
    }
    /**
     * A label made before openCode is bound to a null code object, so labels for a body should be
     * made after openCode.
     */
    public Label label() {
	return new Label(ci, code);
    }
    public Label[] labels(int size) {
	Label[] a = new Label[size];
	for (int i = 0; i < size; i++)
	    a[i] = label();
	return a;
    }
    /**
     * Places a label at the current code position and records it for patching in closeCode.
     */
    public Label SET_LABEL(Label l) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	// Every label set here is patched in closeCode; one never passed to SET_LABEL is never
	// patched.
	labels.add(l);
	l.set(code.pc());
	// Both depths become the larger one: a current depth of 1 meeting a label that holds 3 leaves
	// code and label at 3.
	code.stackSize = l.stackSize = Math.max(code.stackSize, l.stackSize);
	return l;
    }
    public Label SET_LABEL() {
	Label l = label();
	return SET_LABEL(l);
    }
    /**
     * Starts a fresh body, discarding any code not yet closed, and creates endOfCode, the end
     * label that local and closeCode rely on.
     */
    public void openCode() {
	code = new AttributeCode(ci);
	endOfCode = label();
	labels = new ArrayList<>();
    }
    /**
     * Finishes the body. The end label is set first so that it is patched with the rest and marks
     * the final code length.
     */
    public void closeCode() {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	SET_LABEL(endOfCode);
	// Labels are patched and their stack map entries added in the order they were set.
	for (int i = 0; i < labels.size(); i++) {
	    Label l = labels.get(i);
	    l.patch();
	    if (l.sme != null)
		code.addStackMapEntry(l.sme);
	}
	// Clearing the state makes later emitters fail with OPEN_CODE_ERR until openCode is called
	// again.
	endOfCode = null;
	labels = null;
	code.close();
	// Adding the code through setAttribute replaces any earlier code attribute of the same class
	// instead of adding a second one.
	setAttribute(code);
	code = null;
	// The markers are added after the code, and setAttribute replaces any marker already read from
	// the stream.
	if (synthetic)
	    setAttribute(new AttributeSynthetic(ci));
	if (deprecated)
	    setAttribute(new AttributeDeprecated(ci));
    }
    /**
     * Replaces the first attribute of exactly the same runtime class; subclasses do not match.
     * Otherwise it appends the attribute and resets attributeCount to the new length.
     */
    public void setAttribute(Attribute a) {
	for (int i = 0; i < attributeCount; i++)
	    if (attributes[i].getClass() == a.getClass()) {
		attributes[i] = a;
		return;
	    }
	attributes = ArrayUtilities.append(attributes, a);
	attributeCount = attributes.length;
    }
    /**
     * Passes a source line number to the open code for the current position.
     */
    public void lineNumber(int number) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	code.lineNumber(number);
    }
    void addByte(int c) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	code.addByte(c);
    }
    void addShort(int val) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	code.addShort(val);
    }
    private void addInt(int val) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	code.addInt(val);
    }
    /**
     * Reports the net change in operand stack slots for the instruction just emitted; long and
     * double values count as two slots.
     */
    private void stack(int se) {
	if (code == null)
	    throw new RuntimeException(OPEN_CODE_ERR);
	code.stack(se);
    }
    /**
     * Categories that pick the typed opcode family in load, store and return_.
     */
    private static final int INT = 0, LONG = 1, FLOAT = 2,
	DOUBLE = 3, REF = 4;
    /**
     * Boolean, byte, char, short and int all map to INT, matching how the JVM treats them on the
     * stack. Any type not matched, such as an object or array type, falls through to REF.
     */
    private static int jvmType(JType jt) {
	assert (jt != JType.VOID);
	if (jt == JType.BOOLEAN)
	    return INT;
	if (jt == JType.BYTE)
	    return INT;
	if (jt == JType.CHAR)
	    return INT;
	if (jt == JType.SHORT)
	    return INT;
	if (jt == JType.INT)
	    return INT;
	if (jt == JType.LONG)
	    return LONG;
	if (jt == JType.FLOAT)
	    return FLOAT;
	if (jt == JType.DOUBLE)
	    return DOUBLE;
	return REF;
    }
    
    public void nop() {
	addByte(0);
	stack(0);
    }
    public void aconst_null() {
	addByte(1);
	stack(1);
    }
    public void iconst_m1() {
	addByte(2);
	stack(1);
    }
    public void iconst_0() {
	addByte(3);
	stack(1);
    }
    public void iconst_1() {
	addByte(4);
	stack(1);
    }
    public void iconst_2() {
	addByte(5);
	stack(1);
    }
    public void iconst_3() {
	addByte(6);
	stack(1);
    }
    public void iconst_4() {
	addByte(7);
	stack(1);
    }
    public void iconst_5() {
	addByte(8);
	stack(1);
    }
    public void lconst_0() {
	addByte(9);
	stack(2);
    }
    public void lconst_1() {
	addByte(10);
	stack(2);
    }
    public void fconst_0() {
	addByte(11);
	stack(1);
    }
    public void fconst_1() {
	addByte(12);
	stack(1);
    }
    public void fconst_2() {
	addByte(13);
	stack(1);
    }
    public void dconst_0() {
	addByte(14);
	stack(2);
    }
    public void dconst_1() {
	addByte(15);
	stack(2);
    }
    /**
     * Rejects values outside -128 to 127 before any byte is written, so a rejected call leaves the
     * code unchanged.
     */
    public void bipush(int v) {
	if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE)
	    throw new IllegalArgumentException("Value not byte:" + v);
	addByte(16);
	addByte(v);
	stack(1);
    }
    public void sipush(int v) {
	if (v < Short.MIN_VALUE || v > Short.MAX_VALUE)
	    throw new IllegalArgumentException("Value not short:" + v);
	addByte(17);
	addShort(v);
	stack(1);
    }
    /**
     * ci.add returns the pool index. Below 256 it fits the one-byte ldc operand; for index 300 the
     * two-byte ldc_w form, opcode 19, is used.
     */
    public void ldc(ConstantPoolEntry cpe) {
	int i = ci.add(cpe);
	// The two branches differ only in opcode and operand width; both push one slot.
	if (i < 0x100) {
	    addByte(18);
	    addByte(i);
	    stack(1);
	} else {
	    addByte(19);
	    addShort(i);
	    stack(1);
	}
    }
    /**
     * ldc2_w always takes a two-byte index and pushes two slots.
     */
    public void ldc2_w(CPEDouble d) {
	addByte(20);
	addShort(ci.add(d));
	stack(2);
    }
    public void ldc2_w(CPELong l) {
	addByte(20);
	addShort(ci.add(l));
	stack(2);
    }
    /**
     * Indices above 255 do not fit the one-byte operand and go through the wide form; the other
     * typed load and store methods that take a LocalVariableInfo follow the same rule.
     */
    public void iload(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().iload(lvi);
	else
	    iload(lvi.index);
    }
    public void lload(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().lload(lvi);
	else
	    lload(lvi.index);
    }
    public void fload(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().fload(lvi);
	else
	    fload(lvi.index);
    }
    public void dload(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().dload(lvi);
	else
	    dload(lvi.index);
    }
    public void aload(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().aload(lvi);
	else
	    aload(lvi.index);
    }
    public void iload_0() {
	addByte(26);
	stack(1);
    }
    public void iload_1() {
	addByte(27);
	stack(1);
    }
    public void iload_2() {
	addByte(28);
	stack(1);
    }
    public void iload_3() {
	addByte(29);
	stack(1);
    }
    /**
     * Slots 0 to 3 use the compact one-byte opcodes. Other indices use the opcode plus a one-byte
     * index; the LocalVariableInfo forms use the wide form above 255.
     */
    public void iload(int varindex) {
	switch (varindex) {
	    case 0:
		iload_0();
		break;
	    case 1:
		iload_1();
		break;
	    case 2:
		iload_2();
		break;
	    case 3:
		iload_3();
		break;
	    default:
		addByte(21);
		addByte(varindex);
		stack(1);
		break;
	}
    }
    public void lload_0() {
	addByte(30);
	stack(2);
    }
    public void lload_1() {
	addByte(31);
	stack(2);
    }
    public void lload_2() {
	addByte(32);
	stack(2);
    }
    public void lload_3() {
	addByte(33);
	stack(2);
    }
    public void lload(int varindex) {
	switch (varindex) {
	    case 0:
		lload_0();
		break;
	    case 1:
		lload_1();
		break;
	    case 2:
		lload_2();
		break;
	    case 3:
		lload_3();
		break;
	    default:
		addByte(22);
		addByte(varindex);
		stack(2);
		break;
	}
    }
    public void fload_0() {
	addByte(34);
	stack(1);
    }
    public void fload_1() {
	addByte(35);
	stack(1);
    }
    public void fload_2() {
	addByte(36);
	stack(1);
    }
    public void fload_3() {
	addByte(37);
	stack(1);
    }
    public void fload(int varindex) {
	switch (varindex) {
	    case 0:
		fload_0();
		break;
	    case 1:
		fload_1();
		break;
	    case 2:
		fload_2();
		break;
	    case 3:
		fload_3();
		break;
	    default:
		addByte(23);
		addByte(varindex);
		stack(1);
		break;
	}
    }
    public void dload_0() {
	addByte(38);
	stack(2);
    }
    public void dload_1() {
	addByte(39);
	stack(2);
    }
    public void dload_2() {
	addByte(40);
	stack(2);
    }
    public void dload_3() {
	addByte(41);
	stack(2);
    }
    public void dload(int varindex) {
	switch (varindex) {
	    case 0:
		dload_0();
		break;
	    case 1:
		dload_1();
		break;
	    case 2:
		dload_2();
		break;
	    case 3:
		dload_3();
		break;
	    default:
		addByte(24);
		addByte(varindex);
		stack(2);
		break;
	}
    }
    public void aload_0() {
	addByte(42);
	stack(1);
    }
    public void aload_1() {
	addByte(43);
	stack(1);
    }
    public void aload_2() {
	addByte(44);
	stack(1);
    }
    public void aload_3() {
	addByte(45);
	stack(1);
    }
    public void aload(int varindex) {
	switch (varindex) {
	    case 0:
		aload_0();
		break;
	    case 1:
		aload_1();
		break;
	    case 2:
		aload_2();
		break;
	    case 3:
		aload_3();
		break;
	    default:
		addByte(25);
		addByte(varindex);
		stack(1);
		break;
	}
    }
    /**
     * Array loads pop the array reference and index. A one-slot element gives a net of -1, while
     * laload and daload push two slots and net 0.
     */
    public void iaload() {
	addByte(46);
	stack(-1);
    }
    public void laload() {
	addByte(47);
	stack(0);
    }
    public void faload() {
	addByte(48);
	stack(-1);
    }
    public void daload() {
	addByte(49);
	stack(0);
    }
    public void aaload() {
	addByte(50);
	stack(-1);
    }
    public void baload() {
	addByte(51);
	stack(-1);
    }
    public void caload() {
	addByte(52);
	stack(-1);
    }
    public void saload() {
	addByte(53);
	stack(-1);
    }
    public void istore(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().istore(lvi);
	else
	    istore(lvi.index);
    }
    public void lstore(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().lstore(lvi);
	else
	    lstore(lvi.index);
    }
    public void fstore(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().fstore(lvi);
	else
	    fstore(lvi.index);
    }
    public void dstore(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().dstore(lvi);
	else
	    dstore(lvi.index);
    }
    public void astore(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().astore(lvi);
	else
	    astore(lvi.index);
    }
    public void istore_0() {
	addByte(59);
	stack(-1);
    }
    public void istore_1() {
	addByte(60);
	stack(-1);
    }
    public void istore_2() {
	addByte(61);
	stack(-1);
    }
    public void istore_3() {
	addByte(62);
	stack(-1);
    }
    public void istore(int varindex) {
	switch (varindex) {
	    case 0:
		istore_0();
		break;
	    case 1:
		istore_1();
		break;
	    case 2:
		istore_2();
		break;
	    case 3:
		istore_3();
		break;
	    default:
		addByte(54);
		addByte(varindex);
		stack(-1);
		break;
	}
    }
    public void lstore_0() {
	addByte(63);
	stack(-2);
    }
    public void lstore_1() {
	addByte(64);
	stack(-2);
    }
    public void lstore_2() {
	addByte(65);
	stack(-2);
    }
    public void lstore_3() {
	addByte(66);
	stack(-2);
    }
    public void lstore(int varindex) {
	switch (varindex) {
	    case 0:
		lstore_0();
		break;
	    case 1:
		lstore_1();
		break;
	    case 2:
		lstore_2();
		break;
	    case 3:
		lstore_3();
		break;
	    default:
		addByte(55);
		addByte(varindex);
		stack(-2);
		break;
	}
    }
    public void fstore_0() {
	addByte(67);
	stack(-1);
    }
    public void fstore_1() {
	addByte(68);
	stack(-1);
    }
    public void fstore_2() {
	addByte(69);
	stack(-1);
    }
    public void fstore_3() {
	addByte(70);
	stack(-1);
    }
    public void fstore(int varindex) {
	switch (varindex) {
	    case 0:
		fstore_0();
		break;
	    case 1:
		fstore_1();
		break;
	    case 2:
		fstore_2();
		break;
	    case 3:
		fstore_3();
		break;
	    default:
		addByte(56);
		addByte(varindex);
		stack(-1);
		break;
	}
    }
    public void dstore_0() {
	addByte(71);
	stack(-2);
    }
    public void dstore_1() {
	addByte(72);
	stack(-2);
    }
    public void dstore_2() {
	addByte(73);
	stack(-2);
    }
    public void dstore_3() {
	addByte(74);
	stack(-2);
    }
    public void dstore(int varindex) {
	switch (varindex) {
	    case 0:
		dstore_0();
		break;
	    case 1:
		dstore_1();
		break;
	    case 2:
		dstore_2();
		break;
	    case 3:
		dstore_3();
		break;
	    default:
		addByte(57);
		addByte(varindex);
		stack(-2);
		break;
	}
    }
    public void astore_0() {
	addByte(75);
	stack(-1);
    }
    public void astore_1() {
	addByte(76);
	stack(-1);
    }
    public void astore_2() {
	addByte(77);
	stack(-1);
    }
    public void astore_3() {
	addByte(78);
	stack(-1);
    }
    public void astore(int varindex) {
	switch (varindex) {
	    case 0:
		astore_0();
		break;
	    case 1:
		astore_1();
		break;
	    case 2:
		astore_2();
		break;
	    case 3:
		astore_3();
		break;
	    default:
		addByte(58);
		addByte(varindex);
		stack(-1);
		break;
	}
    }
    /**
     * Array stores pop reference, index and value: three slots, or four for long and double
     * values.
     */
    public void iastore() {
	addByte(79);
	stack(-3);
    }
    public void lastore() {
	addByte(80);
	stack(-4);
    }
    public void fastore() {
	addByte(81);
	stack(-3);
    }
    public void dastore() {
	addByte(82);
	stack(-4);
    }
    public void aastore() {
	addByte(83);
	stack(-3);
    }
    public void bastore() {
	addByte(84);
	stack(-3);
    }
    public void castore() {
	addByte(85);
	stack(-3);
    }
    public void sastore() {
	addByte(86);
	stack(-3);
    }
    public void pop() {
	addByte(87);
	stack(-1);
    }
    public void pop2() {
	addByte(88);
	stack(-2);
    }
    /**
     * dup and its _x variants add one copy of a one-slot value; the dup2 forms add two slots.
     */
    public void dup() {
	addByte(89);
	stack(1);
    }
    public void dup_x1() {
	addByte(90);
	stack(1);
    }
    public void dup_x2() {
	addByte(91);
	stack(1);
    }
    public void dup2() {
	addByte(92);
	stack(2);
    }
    public void dup2_x1() {
	addByte(93);
	stack(2);
    }
    public void dup2_x2() {
	addByte(94);
	stack(2);
    }
    public void swap() {
	addByte(95);
	stack(0);
    }
    public void iadd() {
	addByte(96);
	stack(-1);
    }
    public void ladd() {
	addByte(97);
	stack(-2);
    }
    public void fadd() {
	addByte(98);
	stack(-1);
    }
    public void dadd() {
	addByte(99);
	stack(-2);
    }
    public void isub() {
	addByte(100);
	stack(-1);
    }
    public void lsub() {
	addByte(101);
	stack(-2);
    }
    public void fsub() {
	addByte(102);
	stack(-1);
    }
    public void dsub() {
	addByte(103);
	stack(-2);
    }
    public void imul() {
	addByte(104);
	stack(-1);
    }
    public void lmul() {
	addByte(105);
	stack(-2);
    }
    public void fmul() {
	addByte(106);
	stack(-1);
    }
    public void dmul() {
	addByte(107);
	stack(-2);
    }
    public void idiv() {
	addByte(108);
	stack(-1);
    }
    public void ldiv() {
	addByte(109);
	stack(-2);
    }
    public void fdiv() {
	addByte(110);
	stack(-1);
    }
    public void ddiv() {
	addByte(111);
	stack(-2);
    }
    public void irem() {
	addByte(112);
	stack(-1);
    }
    public void lrem() {
	addByte(113);
	stack(-2);
    }
    public void frem() {
	addByte(114);
	stack(-1);
    }
    public void drem() {
	addByte(115);
	stack(-2);
    }
    public void ineg() {
	addByte(116);
	stack(0);
    }
    public void lneg() {
	addByte(117);
	stack(0);
    }
    public void fneg() {
	addByte(118);
	stack(0);
    }
    public void dneg() {
	addByte(119);
	stack(0);
    }
    /**
     * A shift pops the value and an int count and pushes the result. For longs that is 2 + 1
     * popped and 2 pushed, so the long shifts also net -1.
     */
    public void ishl() {
	addByte(120);
	stack(-1);
    }
    public void lshl() {
	addByte(121);
	stack(-1);
    }
    public void ishr() {
	addByte(122);
	stack(-1);
    }
    public void lshr() {
	addByte(123);
	stack(-1);
    }
    public void iushr() {
	addByte(124);
	stack(-1);
    }
    public void lushr() {
	addByte(125);
	stack(-1);
    }
    public void iand() {
	addByte(126);
	stack(-1);
    }
    public void land() {
	addByte(127);
	stack(-2);
    }
    public void ior() {
	addByte(128);
	stack(-1);
    }
    public void lor() {
	addByte(129);
	stack(-2);
    }
    public void ixor() {
	addByte(130);
	stack(-1);
    }
    public void lxor() {
	addByte(131);
	stack(-2);
    }
    /**
     * The local must have descriptor "I". An index above 255 or a step outside -128 to 127 uses
     * the wide form, which holds both in two bytes.
     */
    public void iinc(LocalVariableInfo lvi, int num) {
	if (!ci.pool[lvi.descriptorIndex].stringValue().equals("I"))
	    throw new IllegalArgumentException("iinc argument must be of type int, found:" + lvi);
	if (lvi.index > 255 || num > Byte.MAX_VALUE || num < Byte.MIN_VALUE)
	    wide().iinc(lvi, num);
	else {
	    addByte(132);
	    addByte(lvi.index);
	    addByte(num);
	    stack(0);
	}
    }
    /**
     * Conversions change the slot count by the width difference: int to long is +1, long to int is
     * -1, and long to double is 0.
     */
    public void i2l() {
	addByte(133);
	stack(1);
    }
    public void i2f() {
	addByte(134);
	stack(0);
    }
    public void i2d() {
	addByte(135);
	stack(1);
    }
    public void l2i() {
	addByte(136);
	stack(-1);
    }
    public void l2f() {
	addByte(137);
	stack(-1);
    }
    public void l2d() {
	addByte(138);
	stack(0);
    }
    public void f2i() {
	addByte(139);
	stack(0);
    }
    public void f2l() {
	addByte(140);
	stack(1);
    }
    public void f2d() {
	addByte(141);
	stack(1);
    }
    public void d2i() {
	addByte(142);
	stack(-1);
    }
    public void d2l() {
	addByte(143);
	stack(0);
    }
    public void d2f() {
	addByte(144);
	stack(-1);
    }
    public void i2b() {
	addByte(145);
	stack(0);
    }
    public void i2c() {
	addByte(146);
	stack(0);
    }
    public void i2s() {
	addByte(147);
	stack(0);
    }
    /**
     * lcmp and the double compares pop two two-slot values and push one int (-3); the float
     * compares pop two one-slot values (-1).
     */
    public void lcmp() {
	addByte(148);
	stack(-3);
    }
    public void fcmpl() {
	addByte(149);
	stack(-1);
    }
    public void fcmpg() {
	addByte(150);
	stack(-1);
    }
    public void dcmpl() {
	addByte(151);
	stack(-3);
    }
    public void dcmpg() {
	addByte(152);
	stack(-3);
    }
    /**
     * Conditional branches write the opcode, register the label against the open code, then write
     * a two-byte zero offset that the label fills in when closeCode patches it.
     */
    public void ifeq(Label label) {
	addByte(153);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    public void ifne(Label label) {
	addByte(154);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    public void iflt(Label label) {
	addByte(155);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    public void ifge(Label label) {
	addByte(156);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    public void ifgt(Label label) {
	addByte(157);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    public void ifle(Label label) {
	addByte(158);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    public void if_icmpeq(Label label) {
	addByte(159);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void if_icmpne(Label label) {
	addByte(160);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void if_icmplt(Label label) {
	addByte(161);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void if_icmpge(Label label) {
	addByte(162);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void if_icmpgt(Label label) {
	addByte(163);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void if_icmple(Label label) {
	addByte(164);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void if_acmpeq(Label label) {
	addByte(165);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void if_acmpne(Label label) {
	addByte(166);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(-2);
    }
    public void goto_(Label label) {
	addByte(167);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(0);
    }
    /**
     * jsr pushes the return address, one slot.
     */
    public void jsr(Label label) {
	addByte(168);
	label.register(Label.CODE_16, code);
	addShort(0);
	stack(1);
    }
    /**
     * Indices above 255 use the wide form of ret.
     */
    public void ret(LocalVariableInfo lvi) {
	if (lvi.index > 255)
	    wide().ret(lvi);
	else {
	    addByte(169);
	    addByte(lvi.index);
	    stack(0);
	}
    }
    /**
     * Offsets are relative to the opcode's address, so pc is captured before the opcode byte is
     * written.
     */
    public void tableswitch(Label deflt, int low, Label[] offs) {
	int pc = code.pc();
	addByte(170);
	// Pads with zero bytes after the opcode so the default offset starts on a 4-byte boundary.
	// With the opcode at 5, pc is 6 after it, x is 8, and two pad bytes are written.
	int x = (code.pc() + 3) &~ 3;
	for (int i = code.pc(); i < x; i++)
	    addByte(0);
	// The default and each case label are registered against the opcode address pc as 32-bit
	// switch offsets, then reserved with four zero bytes.
	deflt.register(pc, Label.CODE_32SW, code);
	addInt(0); //placeholder
	addInt(low);
	// The high bound follows from the label count: low 10 with three labels gives high 12, and
	// each label covers one value in order.
	addInt(low + offs.length - 1);
	for (int i = 0; i < offs.length; i++) {
	    offs[i].register(pc, Label.CODE_32SW, code);
	    addInt(0); //placeholder
	}
	stack(-1);
    }
    /**
     * Same opcode-relative addressing and 4-byte padding as tableswitch, followed by the pair
     * count and one key and offset per pair.
     */
    public void lookupswitch(Label deflt, int[] keys, Label[] offs) {
	int pc = code.pc();
	addByte(171);
	int x = (code.pc() + 3) &~ 3;
	for (int i = code.pc(); i < x; i++)
	    addByte(0);
	deflt.register(pc, Label.CODE_32SW, code);
	addInt(0); //placeholder
	addInt(keys.length);
	if (keys.length != offs.length)
	    throw new IllegalArgumentException("keys.length(" + keys.length + ") != offs.length(" + offs.length + ")");
	// Keys are written in the order given, so the caller must pass them in ascending order as the
	// class-file format requires.
	for (int i = 0; i < offs.length; i++) {
	    addInt(keys[i]);
	    offs[i].register(pc, Label.CODE_32SW, code);
	    addInt(0); //placeholder
	}
	stack(-1);
    }
    public void ireturn() {
	addByte(172);
	stack(-1);
    }
    public void lreturn() {
	addByte(173);
	stack(-2);
    }
    public void freturn() {
	addByte(174);
	stack(-1);
    }
    public void dreturn() {
	addByte(175);
	stack(-2);
    }
    public void areturn() {
	addByte(176);
	stack(-1);
    }
    public void return_() {
	addByte(177);
	stack(0);
    }
    /**
     * The stack changes by the field type's slot size: +1 for an int, +2 for a long or double.
     */
    public void getstatic(CPEFieldRef fr) {
	addByte(178);
	addShort(fr.poolIndex);
	stack(fr.getType().size());
    }
    public void putstatic(CPEFieldRef fr) {
	addByte(179);
	addShort(fr.poolIndex);
	stack(-fr.getType().size());
    }
    /**
     * getfield pops the object reference (-1) and pushes the value; putfield pops both the value
     * and the reference.
     */
    public void getfield(CPEFieldRef fr) {
	addByte(180);
	addShort(fr.poolIndex);
	stack(fr.getType().size() - 1);
    }
    public void putfield(CPEFieldRef fr) {
	addByte(181);
	addShort(fr.poolIndex);
	stack(-fr.getType().size() - 1);
    }
    /**
     * The delta is the result size minus the arguments and the receiver. With argSize 3 and
     * returnSize 0 it is 0 - (3 + 1) = -4.
     */
    public void invokevirtual(CPEMethodRef mr) {
	addByte(182);
	addShort(mr.poolIndex);
	stack(mr.returnSize() - (mr.argSize() + 1));
    }
    public void invokespecial(CPEMethodRef mr) {
	addByte(183);
	addShort(mr.poolIndex);
	stack(mr.returnSize() - (mr.argSize() + 1));
    }
    /**
     * No receiver is popped, so the +1 of the instance forms is left out.
     */
    public void invokestatic(CPEMethodRef mr) {
	addByte(184);
	addShort(mr.poolIndex);
	stack(mr.returnSize() - mr.argSize());
    }
    /**
     * After the pool index the format requires a count byte of argument slots plus the receiver,
     * then a zero byte.
     */
    public void invokeinterface(CPEMethodRef mr) {
	addByte(185);
	addShort(mr.poolIndex);
	addByte(mr.argSize() + 1);
	addByte(0);
	stack(mr.returnSize() - (mr.argSize() + 1));
    }
    /**
     * new_ pushes the uninitialized reference; newarray and anewarray replace the count with the
     * array, a net of 0.
     */
    public void new_(CPEClass cc) {
	addByte(187);
	addShort(cc.poolIndex);
	stack(1);
    }
    public void newarray(int atype) {
	addByte(188);
	addByte(atype);
	stack(0);
    }
    public void anewarray(CPEClass cc) {
	addByte(189);
	addShort(cc.poolIndex);
	stack(0);
    }
    public void arraylength() {
	addByte(190);
	stack(0);
    }
    public void athrow() {
	addByte(191);
	stack(0);
    }
    public void checkcast(CPEClass cc) {
	addByte(192);
	addShort(cc.poolIndex);
	stack(0);
    }
    public void instanceof_(CPEClass cc) {
	addByte(193);
	addShort(cc.poolIndex);
	stack(0);
    }
    public void monitorenter() {
	addByte(194);
	stack(-1);
    }
    public void monitorexit() {
	addByte(195);
	stack(-1);
    }
    /**
     * The wide prefix changes no stack; each wide instruction counts as its narrow form.
     */
    public Wide wide() {
	return new Wide(this);
    }
    /**
     * Pops one count per dimension and pushes one array: three dimensions give 1 - 3 = -2.
     */
    public void multianewarray(CPEClass cc, int dimensions) {
	addByte(197);
	addShort(cc.poolIndex);
	addByte(dimensions);
	stack(1 - dimensions);
    }
    public void ifnull(Label label) {
	addByte(198);
	label.register(code.pc(), Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    public void ifnonnull(Label label) {
	addByte(199);
	label.register(code.pc(), Label.CODE_16, code);
	addShort(0);
	stack(-1);
    }
    /**
     * The wide branch forms reserve a four-byte offset instead of two.
     */
    public void goto_w(Label label) {
	addByte(200);
	label.register(code.pc(), Label.CODE_32, code);
	addInt(0);
	stack(0);
    }
    public void jsr_w(Label label) {
	addByte(201);
	label.register(code.pc(), Label.CODE_32, code);
	addInt(0);
	stack(1);
    }
    /**
     * Chooses the typed load from the local's type category; each branch still moves to the wide
     * form for indices above 255.
     */
    public void load(LocalVariableInfo lvi) {
	switch (jvmType(lvi.jtype)) {
	    case INT:
		iload(lvi);
		break;
	    case LONG:
		lload(lvi);
		break;
	    case FLOAT:
		fload(lvi);
		break;
	    case DOUBLE:
		dload(lvi);
		break;
	    case REF:
		aload(lvi);
		break;
	}
    }
    public void store(LocalVariableInfo lvi) {
	switch (jvmType(lvi.jtype)) {
	    case INT:
		istore(lvi);
		break;
	    case LONG:
		lstore(lvi);
		break;
	    case FLOAT:
		fstore(lvi);
		break;
	    case DOUBLE:
		dstore(lvi);
		break;
	    case REF:
		astore(lvi);
		break;
	}
    }
    /**
     * Picks the shortest encoding: -1 to 5 use the constant opcodes, 100 uses bipush, 1000 uses
     * sipush, and 70000 is loaded from the pool with ldc.
     */
    public void iconst(int val) {
	switch (val) {
	    case 0:
		iconst_0();
		break;
	    case 1:
		iconst_1();
		break;
	    case 2:
		iconst_2();
		break;
	    case 3:
		iconst_3();
		break;
	    case 4:
		iconst_4();
		break;
	    case 5:
		iconst_5();
		break;
	    case -1:
		iconst_m1();
		break;
	    default:
		if (val >= Byte.MIN_VALUE && val <= Byte.MAX_VALUE) {
		    bipush(val);
		} else if (val >= Short.MIN_VALUE && val <= Short.MAX_VALUE) {
		    sipush(val);
		} else {
		    ldc(ci.getInteger(val));
		}
		break;
	}
    }
    /**
     * Only 0 and 1 have dedicated opcodes. The bits are compared, so -0.0 goes to the pool.
     */
    public void dconst(double d) {
	// A value such as 2.5 goes to the pool through ldc2_w.
	if (Double.doubleToRawLongBits(d) == 0)
	    dconst_0();
	else if (d == 1)
	    dconst_1();
	else {
	    ldc2_w(ci.getDouble(d));
	}
    }
    /**
     * Chooses the one-slot or two-slot form from the type's size; dup(JType) below follows the
     * same rule.
     */
    public void pop(JType t) {
	if (t.size() == 1)
	    pop();
	else
	    pop2();
    }
    public void dup(JType t) {
	if (t.size() == 1)
	    dup();
	else
	    dup2();
    }
    /**
     * t2 is the top value and t1 the one beneath it. When both fill one slot, the plain swap
     * opcode is used; otherwise the top is copied beneath the lower value and the original top is
     * popped.
     */
    public void swap(JType t1, JType t2) {
	if (t2.size() == 1) {
	    if (t1.size() == 1) {
		swap();
	    } else {
		// With a two-slot t1 below a one-slot t2, dup_x2 gives t2 t1 t2 and pop drops the top
		// copy, leaving t2 t1 with no net stack change.
		dup_x2();
		pop();
	    }
	} else {
	    if (t1.size() == 1) {
		// A two-slot t2 is copied beneath t1 with the dup2 forms and removed from the top with
		// pop2.
		dup2_x1();
		pop2();
	    } else {
		dup2_x2();
		pop2();
	    }
	}
    }
    /**
     * VOID is handled before jvmType, whose assertion rejects it; other types choose the typed
     * return by category.
     */
    public void return_(JType t) {
	if (t == JType.VOID) {
	    return_();
	} else switch (jvmType(t)) {
	    case INT:
		ireturn();
		break;
	    case LONG:
		lreturn();
		break;
	    case FLOAT:
		freturn();
		break;
	    case DOUBLE:
		dreturn();
		break;
	    case REF:
		areturn();
		break;
	}
    }

    /**
     * Emits the wide-prefixed forms of local variable instructions.
     */
    static class Wide {
	/**
	 * Enclosing method whose open code receives the bytes; Wide emits through the same addByte,
	 * addShort and stack checks as the narrow forms.
	 */
	MethodInfo m;

	Wide(MethodInfo m) {
	    this.m = m;
	}

	/**
	 * Each wide instruction is the 196 prefix, the narrow opcode, then a two-byte local index.
	 */
	void iload(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(21);
	    m.addShort(lvi.index);
	    m.stack(1);
	}

	void lload(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(22);
	    m.addShort(lvi.index);
	    m.stack(2);
	}

	void fload(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(23);
	    m.addShort(lvi.index);
	    m.stack(1);
	}

	void dload(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(24);
	    m.addShort(lvi.index);
	    m.stack(2);
	}

	void aload(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(25);
	    m.addShort(lvi.index);
	    m.stack(1);
	}

	void istore(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(54);
	    m.addShort(lvi.index);
	    m.stack(-1);
	}

	void lstore(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(55);
	    m.addShort(lvi.index);
	    m.stack(-2);
	}

	void fstore(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(56);
	    m.addShort(lvi.index);
	    m.stack(-1);
	}

	void dstore(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(57);
	    m.addShort(lvi.index);
	    m.stack(-2);
	}

	void astore(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(58);
	    m.addShort(lvi.index);
	    m.stack(-1);
	}

	void ret(LocalVariableInfo lvi) {
	    m.addByte(196);
	    m.addByte(169);
	    m.addShort(lvi.index);
	    m.stack(0);
	}

	/**
	 * Unlike the loads and stores, wide iinc also carries a two-byte increment after the index.
	 */
	void iinc(LocalVariableInfo lvi, int num) {
	    m.addByte(196);
	    if (!m.ci.pool[lvi.descriptorIndex].stringValue().equals("I"))
		throw new IllegalArgumentException("iinc argument must be of type int, found:" + lvi);
	    m.addByte(132);
	    m.addShort(lvi.index);
	    m.addShort(num);
	    m.stack(0);
	}

    }
    private static final String OPEN_CODE_ERR = "Code not open, call openCode() first.";
    private AttributeCode code; //only valid between openCode() and closeCode()
    private Label endOfCode; //only valid between openCode() and closeCode()
    private ArrayList<Label> labels; //only valid between openCode() and closeCode()
    /**
     * Bound to the enclosing MethodInfo, which reflect passes to JMethod for any name other than
     * "<init>".
     */
    class MReflection extends JMethod {
        MReflection() {
            super(MethodInfo.this);
        }
    }
    /**
     * Wraps the enclosing MethodInfo as a JConstructor; reflect chooses it for "<init>".
     */
    class CReflection extends JConstructor {
        CReflection() {
            super(MethodInfo.this);
        }
    }
}
