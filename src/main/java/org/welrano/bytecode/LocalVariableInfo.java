/*
 * Describes one local variable table entry: its pc range, constant pool indices for its name and
 * descriptor, and its slot. Entries read from a class file take five unsigned shorts in that
 * order. Entries built for new code get startPc and length later, when the start and end labels
 * patch them. Built entries also carry a stack map type chosen from the JType, which
 * Label.localsStackmap copies into frames.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class LocalVariableInfo {
	public final ClassInfo ci;
	public final JType jtype;
	public StackMapEntry.Ty type;
	public static final String THIS = "this";
	public static final int THIS_INDEX = 0;

	// Used when building code
	LocalVariableInfo(ClassInfo ci, JType jtype, String name, Label start, Label end, int index, boolean initialised) {
		this.ci = ci;
		// Both values are deferred; startPc and length stay 0 until the labels are set and
		// patched, the start label first.
		start.register(Label.LVI_START_PC, this);
		end.register(Label.LVI_LENGTH, this);
		nameIndex = ci.getUtf8(name).poolIndex;
		descriptorIndex = ci.getUtf8(jtype.descriptor()).poolIndex;
		this.index = index;
		// All five int-like types share the Integer verification type. A reference gets InitObject
		// only for an initialised slot 0 named this, Null when otherwise initialised, and a class
		// type built from the descriptor when not initialised.
		if (jtype == JType.BOOLEAN)
			type = new StackMapEntry.TyInteger();
		else if (jtype == JType.BYTE)
			type = new StackMapEntry.TyInteger();
		else if (jtype == JType.CHAR)
			type = new StackMapEntry.TyInteger();
		else if (jtype == JType.SHORT)
			type = new StackMapEntry.TyInteger();
		else if (jtype == JType.INT)
			type = new StackMapEntry.TyInteger();
		else if (jtype == JType.FLOAT)
			type = new StackMapEntry.TyFloat();
		else if (jtype == JType.DOUBLE)
			type = new StackMapEntry.TyDouble();
		else if (jtype == JType.LONG)
			type = new StackMapEntry.TyLong();
		else if ((index==THIS_INDEX) && name.equals(THIS) && initialised)
			type = new StackMapEntry.TyInitObject();
		else if (initialised)
			type = new StackMapEntry.TyNull();
		else
			type = new StackMapEntry.TyObject(ci, ci.getClass(JType.forDescriptor(descriptorString())));
		this.jtype = jtype;
		
	}
	public void astore() {
		// Switches the stack map type to the class named by this local's descriptor, looked up
		// through ci.getClass.
		type = new StackMapEntry.TyObject(ci, ci.getClass(JType.forDescriptor(descriptorString()))); 
	}
	// Used when reading a class file
	LocalVariableInfo(ClassInfo ci, DataInputStream reader, int infoIndex) throws IOException {
		this.ci = ci;
		this.infoIndex = infoIndex;
		startPc = reader.readUnsignedShort();
		length = reader.readUnsignedShort();
		nameIndex = reader.readUnsignedShort();
		descriptorIndex = reader.readUnsignedShort();
		index = reader.readUnsignedShort();
		// type is not assigned here, so it stays null for entries read from a class file.
		jtype=JType.forDescriptor(descriptorString());
	}

	public String toString() {
		String temp = "";
		temp += "            start_pc=" + startPc + ";\n";
		temp += "            length=" + length + ";\n";
		temp += "            name_index=" + nameIndex + " [" + ci.pool[nameIndex].stringValue() + "];\n";
		temp += "            descriptor_index=" + descriptorIndex + " [" + descriptorString() + "];\n";
		temp += "            index=" + index + ";\n";
		return temp;
	}

	public String descriptorString() {
		return ci.pool[descriptorIndex].stringValue();
	}

	public String codeString() {
		return "Local " + JType.forDescriptor(descriptorString()).asJavaSourceString() + " " + ci.pool[nameIndex].stringValue();
	}

	public String javapString() {
		return JType.forDescriptor(descriptorString()).asJavaSourceString() + " " + ci.pool[nameIndex].stringValue() + " pc=" + startPc + ", length=" + length + ", slot=" + index;
	}

	public int infoIndex;

	public int startPc;// Local variable from 'startPc' [inclusive] to
						// 'startPc'+'length' [exclusive]
	public int length;
	public int nameIndex;
	
	public int descriptorIndex;
	public int index;// Slot of the local variable.
}
