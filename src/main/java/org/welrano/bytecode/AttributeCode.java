/*
 * Holds a method's Code attribute for three uses: the reading constructor parses it from a
 * class-file stream, a code generator builds it through the add, stack, local and lineNumber
 * calls, and encode writes it back out. During generation, code is a growing buffer whose first
 * codeLength bytes are live, and stackSize tracks operand depth so that maxStack ends at the peak.
 * The line number, local variable and stack map tables are created on demand; for generated code,
 * close must run before encode or those tables are not written. disassemble walks the bytes
 * through a shared opcode table, and each entry renders one instruction and returns the next pc.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class AttributeCode extends Attribute {

	/**
	 * Passed to the superclass as the attribute name by the generating constructor; parsed
	 * instances receive a name index instead.
	 */
	public final static String ID = "Code";

	/**
	 * The fields from here to attributes follow the order of the class-file layout that encode
	 * writes and the reading constructor reads.
	 */
	public int maxStack;
	public int maxLocals;
	/**
	 * Count of live bytes in code; during generation the buffer is usually longer, and only this
	 * many bytes are encoded or disassembled.
	 */
	public int codeLength;
	public int exceptionTableLength;
	public int attributeCount;
	public byte[] code;// u1
	public ExceptionInfo[] exceptions;
	public Attribute[] attributes;

	/**
	 * Current operand stack depth during generation, changed only through stack(); it never goes
	 * below zero without throwing.
	 */
	public int stackSize;

	/**
	 * These three tables are filled either by the reading constructor or on demand by the
	 * generator calls; close copies whichever exist into attributes.
	 */
	private AttributeStackMap stackMap;
	private AttributeLineNumberTable lnTable;
	private AttributeLocalVariableTable locals;

	//
	// operand formats
	//

	final static int NOPARAM = 1; // no operands
	/**
	 * Each value below is an operand layout chosen per opcode in the table; the values must stay
	 * distinct because Opcode.decode switches on them to decide how many bytes follow the opcode.
	 */
	final static int INDEXBYTE12 = 2; // index byte 1 and byte 2 constant pool
	final static int VINDEX = 3; // variable index follows
	final static int INDEXBYTE1 = 4; // constant pool index into ldc/ldc_w
	final static int INDEXBYTE12_DIM = 5; // index byte 1 and byte 2 constant pool
	final static int VINDEXBYTE12 = 6;
	final static int BYTE12 = 7;
	final static int BRANCHBYTE12 = 8;
	final static int BRANCHBYTE1234 = 9;
	final static int ATYPE = 10;
	final static int INDEXBYTE12_NARGS_RES = 11;
	final static int VINDEX_CONST = 12;
	final static int BYTE1 = 14;
	final static int SWITCH = 15;
	final static int LOOKUPSWITCH = 16;
	final static int WIDE = 17; // switch between iload/iload_w
	final static int VINDEX0 = 18;
	final static int VINDEX1 = 19;
	final static int VINDEX2 = 20;
	final static int VINDEX3 = 21;

	/**
	 * Built on first call to opcodes() and then shared by all instances.
	 */
	private static Opcode[] opcodeTable;

	/**
	 * Starts an empty method body with a 1024-byte buffer; codeLength, maxStack and maxLocals
	 * start at zero and grow as code is emitted.
	 */
	AttributeCode(ClassInfo ci) {
		super(ci, 0, ID);
		code = new byte[1024];
	}

	/**
	 * The stream must sit at max_stack, with the name index and length already consumed and passed
	 * in; the fields are then read in class-file order.
	 */
	AttributeCode(ClassInfo ci, int nameIndex, DataInputStream in, int length) throws IOException {
		super(ci, length, nameIndex);
		this.maxStack = in.readUnsignedShort();
		this.maxLocals = in.readUnsignedShort();
		// code_length is a 4-byte field, unlike the two shorts before it.
		this.codeLength = in.readInt();
		this.code = new byte[codeLength];
		for (int i = 0; i < codeLength; i++)
			this.code[i] = (byte) in.readUnsignedByte();
		this.exceptionTableLength = in.readUnsignedShort();
		this.exceptions = new ExceptionInfo[exceptionTableLength];
		for (int i = 0; i < exceptionTableLength; i++)
			exceptions[i] = new ExceptionInfo(ci, in);

		this.attributeCount = in.readUnsignedShort();
		this.attributes = new Attribute[attributeCount];
		for (int i = 0; i < attributeCount; i++) {
			// If several sub-attributes of one kind appear, the last one read is the one kept in
			// its field below; other kinds are kept only in the array.
			attributes[i] = Attribute.create(ci, in);
			if (attributes[i] instanceof AttributeLocalVariableTable)
				locals = (AttributeLocalVariableTable) attributes[i];

			if (attributes[i] instanceof AttributeLineNumberTable)
				lnTable = (AttributeLineNumberTable) attributes[i];

			if (attributes[i] instanceof AttributeStackMap)
				stackMap = (AttributeStackMap) attributes[i];
		}
	}

	/**
	 * The first entry creates the stack map table; later entries are appended to it.
	 */
	public void addStackMapEntry(StackMapEntry me) {

		if (stackMap == null)
			stackMap = new AttributeStackMap(ci);

		stackMap.add(me);

	}

	public void lineNumber(int lineNumber) {

		if (lnTable == null)
			lnTable = new AttributeLineNumberTable(ci);

		lnTable.add(codeLength, lineNumber);

	}

	public LineNumberInfo[] getLineNumberInfos() {
		// Copies the table's entries into a fresh array; with no table the result is empty rather
		// than null.
		return lnTable == null ? new LineNumberInfo[0] : lnTable.lineNumberTable.toArray(new LineNumberInfo[lnTable.lineNumberTable.size()]);
	}

	/**
	 * Callers pass the net push (positive) or pop (negative) of each emitted instruction; e.g.
	 * depth 1 plus 2 gives 3 and raises maxStack to 3 if it was lower. A depth below zero throws.
	 */
	void stack(int stack) {
		stackSize += stack;
		if (stackSize < 0)
			throw new StackOverflowError("Stack underflow during code generation");

		maxStack = Math.max(maxStack, stackSize);
	}


	int pc() {
		// The offset where the next emitted byte will go, which is also the pc of the next
		// instruction.
		return codeLength;
	}

	int createLocal() {
		// Returns the current count and then bumps it, so each call hands out the next free slot
		// number.
		return maxLocals++;
	}

	byte getByte(int position) {
		return code[position];
	}

	/**
	 * Overwrite bytes already in the buffer, big-endian, without growing it or moving codeLength;
	 * e.g. setShort(10, 0x1234) stores 0x12 at 10 and 0x34 at 11. The position must lie inside the
	 * buffer.
	 */
	void setShort(int position, int value) {
		code[position + 0] = (byte) (value >> 8);
		code[position + 1] = (byte) (value);
	}

	void setInt(int position, int value) {
		code[position + 0] = (byte) (value >> 24);
		code[position + 1] = (byte) (value >> 16);
		code[position + 2] = (byte) (value >> 8);
		code[position + 3] = (byte) (value);
	}

	/**
	 * The add methods grow the buffer first, then append big-endian bytes at codeLength and
	 * advance it; e.g. addInt(0x01020304) appends 01 02 03 04.
	 */
	void addByte(int value) {
		ensure(codeLength + 1);
		code[codeLength++] = (byte) value;
	}

	void addShort(int value) {
		ensure(codeLength + 2);
		code[codeLength++] = (byte) (value >> 8);
		code[codeLength++] = (byte) value;
	}

	void addInt(int value) {
		ensure(codeLength + 4);
		code[codeLength++] = (byte) (value >> 24);
		code[codeLength++] = (byte) (value >> 16);
		code[codeLength++] = (byte) (value >> 8);
		code[codeLength++] = (byte) value;
	}

	/**
	 * Grows to twice the requested size, not twice the old length; e.g. at codeLength 1024 with a
	 * 1024-byte buffer, addShort asks for 1026 and the buffer becomes 2052.
	 */
	void ensure(int size) {
		if (code.length < size)
			code = Arrays.copyOf(code, size * 2);
	}

	@Override
	protected byte[] encode() {

		// 8 covers max_stack, max_locals and code_length, the next 2 the exception count, 8 per
		// exception entry, then 2 for the attribute count; each sub-attribute adds its body plus 6
		// header bytes. E.g. 5 code bytes, no exceptions and one 10-byte sub-attribute give 17 +
		// 16 = 33.
		attributeLength = 8 + codeLength + 2 + exceptionTableLength * 8 + 2;
		for (int i = 0; i < attributeCount; i++)
			attributeLength += attributes[i].encode().length + 6;

		byte[] data = new byte[attributeLength];

		//
		// write code
		//
		int pos = addInt(data, addShort(data, addShort(data, 0, maxStack), maxLocals), codeLength);
		// pos is 8 here; each helper returns the position just past what it wrote, and the next
		// write starts from there.
		for (int i = 0; i < codeLength; i++)
			pos = addByte(data, pos, code[i]);

		int pe = addShort(data, pos, exceptionTableLength);
		for (int i = 0; i < exceptionTableLength; i++)
			pe = addException(data, pe, exceptions[i]);

		// pa starts after the exception table, so the attribute count lands directly behind the
		// last entry.
		int pa = addShort(data, pe, attributeCount);
		for (int i = 0; i < attributeCount; i++)
			pa = addAttribute(data, pa, attributes[i]);

		return data;
	}

	//
	// local
	//
	public LocalVariableInfo local(JType type, String name, Label to, boolean arg) {
		if (locals == null)
			locals = new AttributeLocalVariableTable(ci);
		// The variable's range starts at the current code position, and it takes the next slot
		// number. The start label is patched at once, as its pc is known.
		Label start = new Label(ci,this).set(codeLength);
		LocalVariableInfo lv = new LocalVariableInfo(ci, type, name, start, to,maxLocals++,arg);
		start.patch();
		// Types wider than one slot reserve extra slots; e.g. with maxLocals 3 and a size-2 type,
		// the variable gets slot 3 and maxLocals ends at 5.
		maxLocals+=(type.size()-1);
		locals.add(lv);
		return lv;
	}

	LocalVariableInfo getLocalInfo(int index) {
		// Returns null when there is no table, which the disassembler treats as an unnamed slot.
		return locals==null?null:locals.getLocalInfo(index);
	}

	public LocalVariableInfo[] getLocalVariableInfos() {
		// Returns the table's own array field, not a copy, or an empty array when there is no
		// table.
		return locals==null?new LocalVariableInfo[0]:locals.localVariableTable;
	}

	//
	// close
	//
	void close() {

		// Rebuilds attributes from the three table fields in a fixed order: line numbers, locals,
		// stack map. Any other kind held in the old array is dropped.
		attributeCount = ((lnTable!=null) ? 1 : 0) + ((locals!=null) ? 1 : 0)
				+ ((stackMap!=null) ? 1 : 0);

		int i = 0;
		attributes = new Attribute[attributeCount];

		if((lnTable != null) ) {
			attributes[i++] = lnTable;
		}

		if((locals != null) ) {
			attributes[i++] = locals;
		}

		if((stackMap != null) ) {
			attributes[i++] = stackMap;

		}
	}

	//
	// disassemble
	//
	public String disassemble(int off, int len) {
		StringBuffer contents = new StringBuffer();
		int pc = off;

		// Clamps the end to codeLength so a long len stays inside the live bytes; off must be an
		// instruction start, since each step reads an opcode at pc.
		int stop = Math.min(codeLength, len + off);
		while (pc < stop) {
			// decode returns the pc after the instruction it printed, so each pass moves forward
			// by that instruction's full length.
			pc = decode(pc, contents);
		}

		return contents.toString();
	}

	public String stringValue() {
		return disassemble(0, codeLength);
	}

	public String toString() {
		String text = "; max_stack=" + maxStack;
		text += "; max_locals=" + maxLocals;
		text += "; code_length=" + codeLength;
		text += "; exception_table_length=" + exceptionTableLength;
		text += ";\n          exceptions={\n";
		for (int i = 0; i < exceptionTableLength; i++)
			text += exceptions[i];

		// The superclass text is prefixed only at this point, so it comes before the fields built
		// above.
		text = super.toString() + text;
		text += "          }\n";
		text += "          code={" + stringValue() + "\n          }\n";
		text += "          attributes_count=" + attributeCount + ";\n";
		text += "          attributes={";
		for (int i = 0; i < attributeCount; i++)
			text += "\n        [" + i + "]={" + attributes[i] + "};";

		text += "\n          }\n        }";
		return text;
	}

	private int decode(int pc, StringBuffer contents) {

		// Each instruction starts a new line: the padded pc, a space, then the opcode's own text.
		contents.append('\n');
		String s = Integer.toString(pc);
		// Pads the pc to a width of 6 columns. A pc with more than 6 digits gets no padding.
		switch (s.length()) {
		case 6:
			contents.append(" ").append(s);
			break;
		case 5:
			contents.append("  ").append(s);
			break;
		case 4:
			contents.append("   ").append(s);
			break;
		case 3:
			contents.append("   ").append(s);
			break;
		case 2:
			contents.append("    ").append(s);
			break;
		case 1:
			contents.append("     ").append(s);
			break;
		default:
		}

		contents.append(' ');
		// Masking turns the signed byte into 0 to 255; e.g. 0xB6 would index as -74 without it.
		return opcodes()[code[pc] & 0xFF].decode(this, code, pc, contents);
	}

	/**
	 * The table must hold one entry for each opcode value 0 to 255, in order, because it is
	 * indexed directly by the unsigned opcode byte; the numbered markers give the index of the
	 * entry that follows.
	 */
	static Opcode[] opcodes() {

		if (opcodeTable == null) {
			opcodeTable = new Opcode[] {
			// 0
					new Opcode("nop", NOPARAM),
					new Opcode("aconst_null", NOPARAM),
					new Opcode("iconst_m1", NOPARAM),
					new Opcode("iconst_0", NOPARAM),
					new Opcode("iconst_1", NOPARAM),
					new Opcode("iconst_2", NOPARAM),
					new Opcode("iconst_3", NOPARAM),
					new Opcode("iconst_4", NOPARAM),
					new Opcode("iconst_5", NOPARAM),
					new Opcode("lconst_0", NOPARAM),
					new Opcode("lconst_1", NOPARAM),
					new Opcode("fconst_0", NOPARAM),
					new Opcode("fconst_1", NOPARAM),
					new Opcode("fconst_2", NOPARAM),
					new Opcode("dconst_0", NOPARAM),
					new Opcode("dconst_1", NOPARAM),
					// 16
					new Opcode("bipush", BYTE1),
					new Opcode("sipush", BYTE12),
					new Opcode("ldc", INDEXBYTE1),
					new Opcode("ldc_w", INDEXBYTE12),
					new Opcode("ldc2_w", INDEXBYTE12),
					new Opcode("iload", VINDEX),
					new Opcode("lload", VINDEX),
					new Opcode("fload", VINDEX),
					new Opcode("dload", VINDEX),
					new Opcode("aload", VINDEX),
					new Opcode("iload_0", VINDEX0),
					new Opcode("iload_1", VINDEX1),
					new Opcode("iload_2", VINDEX2),
					new Opcode("iload_3", VINDEX3),
					new Opcode("lload_0", VINDEX0),
					new Opcode("lload_1", VINDEX1),
					new Opcode("lload_2", VINDEX2),
					new Opcode("lload_3", VINDEX3),
					new Opcode("fload_0", VINDEX0),
					new Opcode("fload_1", VINDEX1),
					new Opcode("fload_2", VINDEX2),
					new Opcode("fload_3", VINDEX3),
					new Opcode("dload_0", VINDEX0),
					new Opcode("dload_1", VINDEX1),
					new Opcode("dload_2", VINDEX2),
					new Opcode("dload_3", VINDEX3),
					new Opcode("aload_0", VINDEX0),
					new Opcode("aload_1", VINDEX1),
					new Opcode("aload_2", VINDEX2),
					new Opcode("aload_3", VINDEX3),
					// 46
					new Opcode("iaload", NOPARAM),
					new Opcode("laload", NOPARAM),
					new Opcode("faload", NOPARAM),
					new Opcode("daload", NOPARAM),
					new Opcode("aaload", NOPARAM),
					new Opcode("baload", NOPARAM),
					new Opcode("caload", NOPARAM),
					new Opcode("saload", NOPARAM),
					new Opcode("istore", VINDEX),
					new Opcode("lstore", VINDEX),
					new Opcode("fstore", VINDEX),
					new Opcode("dstore", VINDEX),
					new Opcode("astore", VINDEX),
					new Opcode("istore_0", VINDEX0),
					new Opcode("istore_1", VINDEX1),
					new Opcode("istore_2", VINDEX2),
					new Opcode("istore_3", VINDEX3),
					new Opcode("lstore_0", VINDEX0),
					new Opcode("lstore_1", VINDEX1),
					new Opcode("lstore_2", VINDEX2),
					new Opcode("lstore_3", VINDEX3),
					new Opcode("fstore_0", VINDEX0),
					new Opcode("fstore_1", VINDEX1),
					new Opcode("fstore_2", VINDEX2),
					new Opcode("fstore_3", VINDEX3),
					new Opcode("dstore_0", VINDEX0),
					new Opcode("dstore_1", VINDEX1),
					new Opcode("dstore_2", VINDEX2),
					new Opcode("dstore_3", VINDEX3),
					new Opcode("astore_0", VINDEX0),
					new Opcode("astore_1", VINDEX1),
					new Opcode("astore_2", VINDEX2),
					new Opcode("astore_3", VINDEX3),
					// 79
					new Opcode("iastore", NOPARAM),
					new Opcode("lastore", NOPARAM),
					new Opcode("fastore", NOPARAM),
					new Opcode("dastore", NOPARAM),
					new Opcode("aastore", NOPARAM),
					new Opcode("bastore", NOPARAM),
					new Opcode("castore", NOPARAM),
					new Opcode("sastore", NOPARAM),
					// 87
					new Opcode("pop", NOPARAM),
					new Opcode("pop2", NOPARAM),
					new Opcode("dup", NOPARAM),
					new Opcode("dup_x1", NOPARAM),
					new Opcode("dup_x2", NOPARAM),
					new Opcode("dup2", NOPARAM),
					new Opcode("dup2_x1", NOPARAM),
					new Opcode("dup2_x2", NOPARAM),
					new Opcode("swap", NOPARAM),
					new Opcode("iadd", NOPARAM),
					new Opcode("ladd", NOPARAM),
					new Opcode("fadd", NOPARAM),
					new Opcode("dadd", NOPARAM),
					// 100
					new Opcode("isub", NOPARAM),
					new Opcode("lsub", NOPARAM),
					new Opcode("fsub", NOPARAM),
					new Opcode("dsub", NOPARAM),
					new Opcode("imul", NOPARAM),
					new Opcode("lmul", NOPARAM),
					new Opcode("fmul", NOPARAM),
					new Opcode("dmul", NOPARAM),
					new Opcode("idiv", NOPARAM),
					new Opcode("ldiv", NOPARAM),
					new Opcode("fdiv", NOPARAM),
					new Opcode("ddiv", NOPARAM),
					new Opcode("irem", NOPARAM),
					new Opcode("lrem", NOPARAM),
					new Opcode("frem", NOPARAM),
					new Opcode("drem", NOPARAM),
					new Opcode("ineg", NOPARAM),
					new Opcode("lneg", NOPARAM),
					new Opcode("fneg", NOPARAM),
					new Opcode("dneg", NOPARAM),
					new Opcode("ishl", NOPARAM),
					new Opcode("lshl", NOPARAM),
					new Opcode("ishr", NOPARAM),
					new Opcode("lshr", NOPARAM),
					// 124
					new Opcode("iushr", NOPARAM),
					new Opcode("lushr", NOPARAM),
					new Opcode("iand", NOPARAM),
					new Opcode("land", NOPARAM),
					new Opcode("ior", NOPARAM),
					new Opcode("lor", NOPARAM),
					new Opcode("ixor", NOPARAM),
					new Opcode("lxor", NOPARAM),
					new Opcode("iinc", VINDEX_CONST),
					new Opcode("i2l", NOPARAM),
					new Opcode("i2f", NOPARAM),
					new Opcode("i2d", NOPARAM),
					new Opcode("l2i", NOPARAM),
					new Opcode("l2f", NOPARAM),
					new Opcode("l2d", NOPARAM),
					new Opcode("f2i", NOPARAM),
					new Opcode("f2l", NOPARAM),
					new Opcode("f2d", NOPARAM),
					new Opcode("d2i", NOPARAM),
					new Opcode("d2l", NOPARAM),
					new Opcode("d2f", NOPARAM),
					// 145
					new Opcode("i2b", NOPARAM),
					new Opcode("i2c", NOPARAM),
					new Opcode("i2s", NOPARAM),
					new Opcode("lcmp", NOPARAM),
					new Opcode("fcmpl", NOPARAM),
					new Opcode("fcmpg", NOPARAM),
					new Opcode("dcmpl", NOPARAM),
					new Opcode("dcmpg", NOPARAM),
					new Opcode("ifeq", BRANCHBYTE12),
					new Opcode("ifne", BRANCHBYTE12),
					new Opcode("iflt", BRANCHBYTE12),
					new Opcode("ifge", BRANCHBYTE12),
					new Opcode("ifgt", BRANCHBYTE12),
					new Opcode("ifle", BRANCHBYTE12),
					new Opcode("if_icmpeq", BRANCHBYTE12),
					new Opcode("if_icmpne", BRANCHBYTE12),
					new Opcode("if_icmplt", BRANCHBYTE12),
					new Opcode("if_icmpge", BRANCHBYTE12),
					new Opcode("if_icmpgt", BRANCHBYTE12),
					new Opcode("if_icmple", BRANCHBYTE12),
					new Opcode("if_acmpeq", BRANCHBYTE12),
					new Opcode("if_acmpne", BRANCHBYTE12),
					new Opcode("goto", BRANCHBYTE12),
					new Opcode("jsr", BRANCHBYTE12),
					new Opcode("ret", VINDEX),
					new Opcode("tableswitch", SWITCH),
					new Opcode("lookupswitch", LOOKUPSWITCH),
					new Opcode("ireturn", NOPARAM),
					new Opcode("lreturn", NOPARAM),
					new Opcode("freturn", NOPARAM),
					new Opcode("dreturn", NOPARAM),
					new Opcode("areturn", NOPARAM),
					new Opcode("return", NOPARAM),
					new Opcode("getstatic", INDEXBYTE12),
					new Opcode("putstatic", INDEXBYTE12),
					new Opcode("getfield", INDEXBYTE12),
					new Opcode("putfield", INDEXBYTE12),
					new Opcode("invokevirtual", INDEXBYTE12),
					new Opcode("invokespecial", INDEXBYTE12),
					new Opcode("invokestatic", INDEXBYTE12),
					new Opcode("invokeinterface", INDEXBYTE12_NARGS_RES),
					new Opcode("xxxunusedxxx", NOPARAM),
					new Opcode("new", INDEXBYTE12),
					new Opcode("newarray", ATYPE),
					new Opcode("anewarray class", INDEXBYTE12),
					new Opcode("arraylength", NOPARAM),
					new Opcode("athrow", NOPARAM),
					new Opcode("checkcast", INDEXBYTE12),
					new Opcode("instanceof", INDEXBYTE12),
					new Opcode("monitorenter", NOPARAM),
					new Opcode("monitorexit", NOPARAM),
					new Opcode("wide", WIDE),
					new Opcode("multianewarray", INDEXBYTE12_DIM),
					new Opcode("ifnull", BRANCHBYTE12),
					new Opcode("ifnonnull", BRANCHBYTE12),
					new Opcode("goto_w", BRANCHBYTE1234),
					new Opcode("jsr_w", BRANCHBYTE1234),
					new Opcode("breakpoint", NOPARAM),
					new Opcode("rserved203", NOPARAM),
					new Opcode("rserved204", NOPARAM),
					new Opcode("rserved205", NOPARAM),
					new Opcode("rserved206", NOPARAM),
					new Opcode("rserved207", NOPARAM),
					new Opcode("rserved208", NOPARAM),
					new Opcode("rserved209", NOPARAM),
					new Opcode("rserved210", NOPARAM),
					new Opcode("rserved211", NOPARAM),
					new Opcode("rserved212", NOPARAM),
					new Opcode("rserved213", NOPARAM),
					new Opcode("rserved214", NOPARAM),
					new Opcode("rserved215", NOPARAM),
					new Opcode("rserved216", NOPARAM),
					new Opcode("rserved217", NOPARAM),
					new Opcode("rserved218", NOPARAM),
					new Opcode("rserved219", NOPARAM),
					new Opcode("rserved220", NOPARAM),
					new Opcode("rserved221", NOPARAM),
					new Opcode("rserved222", NOPARAM),
					new Opcode("rserved223", NOPARAM),
					new Opcode("rserved224", NOPARAM),
					new Opcode("rserved225", NOPARAM),
					new Opcode("rserved226", NOPARAM),
					new Opcode("rserved227", NOPARAM),
					new Opcode("rserved228", NOPARAM),
					new Opcode("rserved229", NOPARAM),
					new Opcode("rserved230", NOPARAM),
					new Opcode("rserved231", NOPARAM),
					new Opcode("rserved232", NOPARAM),
					new Opcode("rserved233", NOPARAM),
					new Opcode("rserved234", NOPARAM),
					new Opcode("rserved235", NOPARAM),
					new Opcode("rserved236", NOPARAM),
					new Opcode("rserved237", NOPARAM),
					new Opcode("rserved238", NOPARAM),
					new Opcode("rserved239", NOPARAM),
					new Opcode("rserved240", NOPARAM),
					new Opcode("rserved241", NOPARAM),
					new Opcode("rserved242", NOPARAM),
					new Opcode("rserved243", NOPARAM),
					new Opcode("rserved244", NOPARAM),
					new Opcode("rserved245", NOPARAM),
					new Opcode("rserved246", NOPARAM),
					new Opcode("rserved247", NOPARAM),
					new Opcode("rserved248", NOPARAM),
					new Opcode("rserved249", NOPARAM),
					new Opcode("rserved250", NOPARAM),
					new Opcode("rserved251", NOPARAM),
					new Opcode("rserved252", NOPARAM),
					new Opcode("rserved253", NOPARAM),
					new Opcode("impdep1", NOPARAM),
					new Opcode("impdep2", NOPARAM),
			};
		}

		return opcodeTable;
	}

	/**
	 * One table row: the name to print and the operand layout that decode uses to read and skip
	 * the operand bytes.
	 */
	static class Opcode {
		String mnemonic;
		int format;

		Opcode(String mnemonic, int format) {
			this.mnemonic = mnemonic;
			this.format = format;
		}


		/**
		 * Prints the instruction at pc and returns the pc of the next one; an operand layout the
		 * switch reads wrongly would throw every later instruction off.
		 */
		int decode(AttributeCode ac, byte[] code, int pc, StringBuffer contents) {

			ConstantPoolEntry[] pool = ac.ci.pool;
			int initPc = pc;
			int index, b1, b2, b3, b4;
			// A wide prefix prints no name of its own; the WIDE case prints the modified opcode's
			// name with a _w suffix.
			if(format!= WIDE)
				contents.append(this.mnemonic).append(" ");

			// pc now points at the first operand byte, while initPc keeps the instruction start,
			// because branch and switch offsets are relative to it.
			pc += 1;
			switch (this.format) {
			case NOPARAM:
				break;

			case INDEXBYTE1:
				// A one-byte unsigned constant pool index, used by ldc.
				index = (code[pc++] & 0xFF);

				contents.append('#').append(index).append(" <").append(pool[index].codeString()).append('>');
				break;

			case INDEXBYTE12:
				// A two-byte unsigned pool index; e.g. bytes 01 02 give #258.
				index = (code[pc++] & 0xFF) << 8;
				index |= (code[pc++] & 0xFF);
				contents.append('#').append(index).append(" <").append(pool[index].codeString()).append('>');

				break;

			// Layout of multianewarray: a two-byte class index, then a one-byte dimension count.
			case INDEXBYTE12_DIM:
				index = (code[pc++] & 0xFF) << 8;
				index |= (code[pc++] & 0xFF);
				int dim = code[pc++] & 0xFF;

				contents.append('#').append(index).append(" dim #").append(dim).append(" <").append(pool[index].codeString()).append('>');
				break;

			case VINDEX:
				// The slot number is printed, followed by the variable's text when the local table
				// knows the slot.
				index = code[pc++] & 0xFF;
				contents.append(index);

				LocalVariableInfo li = ac.getLocalInfo(index);
				if(li!=null)
					contents.append(" <").append(li.codeString()).append('>');

				break;

			// The slot is fixed by the opcode itself, so no operand byte is read.
			case VINDEX0:
				li = ac.getLocalInfo(0);
				if(li!=null)
					contents.append(" <").append(li.codeString()).append('>');

				break;

			case VINDEX1:
				li = ac.getLocalInfo(1);
				if(li!=null)
					contents.append(" <").append(li.codeString()).append('>');

				break;


			case VINDEX2:
				li = ac.getLocalInfo(2);
				if(li!=null)
					contents.append(" <").append(li.codeString()).append('>');

				break;

			case VINDEX3:
				li = ac.getLocalInfo(3);
				if(li!=null)
					contents.append(" <").append(li.codeString()).append('>');

				break;

			case VINDEX_CONST:
				// iinc: an unsigned slot byte, then a signed byte increment, printed as a negative
				// number when its top bit is set.
				index = code[pc++] & 0xFF;
				contents.append(index).append(" ");
				contents.append(code[pc++]);

				break;

			case BYTE12:
				b1 = (code[pc++] & 0xFF) << 8;
				b2 = (code[pc++] & 0xFF);
				// The short cast makes the value signed; e.g. FF FE prints -2.
				contents.append((short) (b1 | b2));

				break;

			case BYTE1: {
				// bipush: a single byte, printed signed.
				contents.append(code[pc++]);
				break;
			}

			case VINDEXBYTE12:
				// Reads a two-byte unsigned index and prints it with '#', without a pool lookup.
				index = (code[pc++] & 0xFF) << 8;
				index |= (code[pc++] & 0xFF);

				contents.append('#').append(index);
				break;

			case BRANCHBYTE12:
				// signed 16-bit offset
				b1 = code[pc++] << 8;
				b1 |= (code[pc++] & 0xFF);
				// Prints the absolute target; e.g. goto at pc 20 with bytes FF FB has offset -5,
				// so it prints 15.
				contents.append(initPc + b1);
				break;

			case ATYPE:
				// Type codes 4 to 11 map to primitive names; any other value prints nothing.
				int arrayType = code[pc++];
				String type;
				switch (arrayType) {
				case 4:
					type = "boolean";
					break;
				case 5:
					type = "char";
					break;
				case 6:
					type = "float";
					break;
				case 7:
					type = "double";
					break;
				case 8:
					type = "byte";
					break;
				case 9:
					type = "short";
					break;
				case 10:
					type = "int";
					break;
				case 11:
					type = "long";
					break;
				default:
					type = "";
				}
				contents.append(type);
				break;

			case INDEXBYTE12_NARGS_RES:
				// invokeinterface: a two-byte index, a one-byte argument count and one trailing
				// byte, five bytes in all with the opcode.
				index = (code[pc++] & 0xFF) << 8;
				index |= (code[pc++] & 0xFF);
				int nargs = code[pc++] & 0xFF;
				contents.append("(args ").append(nargs).append(") ");
				contents.append('#').append(index).append(" <").append(pool[index].codeString()).append('>');

				//
				// skip the trailing zero byte
				//
				pc++;
				break;

			case BRANCHBYTE1234:

				// Masking before the shift moves the top byte into bits 24 to 31, so the combined
				// value is a signed 32-bit offset; e.g. FF FF FF F6 gives -10.
				b1 = code[pc++];
				b1 = (b1 & 0xFF) << 24;
				b2 = (code[pc++] & 0xFF) << 16;
				b3 = (code[pc++] & 0xFF) << 8;
				b4 = (code[pc++] & 0xFF);
				contents.append(initPc + (b1 | b2 | b3 | b4));
				break;

			case SWITCH: {
				// Operands start at the next multiple of 4 from the start of the code; e.g. a
				// tableswitch at pc 5 reads its operands from 8.
				pc = (pc + 3) & ~0x03;
				int def = 0, lo = 0, hi = 0;

				//
				// default
				//
				b1 = (code[pc++] & 0xFF) << 24;
				b2 = (code[pc++] & 0xFF) << 16;
				b3 = (code[pc++] & 0xFF) << 8;
				b4 = (code[pc++] & 0xFF);
				def = b1 | b2 | b3 | b4;
				//
				// lo
				//
				b1 = (code[pc++] & 0xFF) << 24;
				b2 = (code[pc++] & 0xFF) << 16;
				b3 = (code[pc++] & 0xFF) << 8;
				b4 = (code[pc++] & 0xFF);
				lo = b1 | b2 | b3 | b4;
				//
				// hi;
				//
				b1 = (code[pc++] & 0xFF) << 24;
				b2 = (code[pc++] & 0xFF) << 16;
				b3 = (code[pc++] & 0xFF) << 8;
				b4 = (code[pc++] & 0xFF);
				hi = b1 | b2 | b3 | b4;

				contents.append(lo).append(" to ").append(hi).append(" default=").append(initPc + def);
				// One 4-byte offset follows for each value from lo to hi inclusive; e.g. lo 1 and
				// hi 3 give three entries.
				int len = (hi - lo) + 1;
				for (int i = 0; i < len; i++) {
					b1 = (code[pc++] & 0xFF) << 24;
					b2 = (code[pc++] & 0xFF) << 16;
					b3 = (code[pc++] & 0xFF) << 8;
					b4 = (code[pc++] & 0xFF);
					contents.append("\n            ").append(lo + i).append(": ").append(initPc + (b1 | b2 | b3 | b4));
				}

				break;

			}
			case LOOKUPSWITCH: {
				// Same 4-byte alignment as tableswitch; then npairs pairs of match and offset, 8
				// bytes each.
				pc = (pc + 3) & ~0x03;
				int def = 0, npairs = 0;

				//
				// default
				//
				b1 = (code[pc++] & 0xFF) << 24;
				b2 = (code[pc++] & 0xFF) << 16;
				b3 = (code[pc++] & 0xFF) << 8;
				b4 = (code[pc++] & 0xFF);
				def = b1 | b2 | b3 | b4;

				//
				// npairs
				//
				b1 = (code[pc++] & 0xFF) << 24;
				b2 = (code[pc++] & 0xFF) << 16;
				b3 = (code[pc++] & 0xFF) << 8;
				b4 = (code[pc++] & 0xFF);
				npairs = b1 | b2 | b3 | b4;

				contents.append(npairs).append(':').append(" default=").append(initPc + def);
				for (int i = 0; i < npairs; i++) {

					b1 = (code[pc++] & 0xFF) << 24;
					b2 = (code[pc++] & 0xFF) << 16;
					b3 = (code[pc++] & 0xFF) << 8;
					b4 = (code[pc++] & 0xFF);
					int match = b1 | b2 | b3 | b4;

					b1 = (code[pc++] & 0xFF) << 24;
					b2 = (code[pc++] & 0xFF) << 16;
					b3 = (code[pc++] & 0xFF) << 8;
					b4 = (code[pc++] & 0xFF);
					int offset = b1 | b2 | b3 | b4;

					contents.append("\n            ").append(match).append(": ").append(initPc + offset);
				}

				break;

			}
			case WIDE:
				// pc already points past the wide prefix, so code[pc] is the opcode being widened.
				contents.append(AttributeCode.opcodes()[(code[pc] & 0xFF)].mnemonic).append("_w ");
				if ((code[pc] & 0xFF) == 0x84) { // iinc
					pc++;
					// Wide iinc: a two-byte slot and a two-byte increment, six bytes in all with
					// both opcodes.
					index = (code[pc++] & 0xFF) << 8 | (code[pc++] & 0xFF);
					// The constant is a signed short.
					b1 = (code[pc++] & 0xFF) << 8 | (code[pc++] & 0xFF);
					contents.append(index).append(" ").append((short) b1);
				} else {

					// Skips the widened opcode; a wide load, store or ret carries only a two-byte
					// unsigned slot, four bytes in all.
					pc++;
					b1 = (code[pc++] & 0xFF) << 8 | (code[pc++] & 0xFF);
					contents.append(b1);
				}

				break;

			default:
				// A layout with no case here advances only past the opcode byte.
				break;
			}

			return pc; // point to next instruction
		}
	}

}
