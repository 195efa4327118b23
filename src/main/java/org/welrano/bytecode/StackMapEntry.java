/*
 * Models one frame of a StackMapTable attribute. A frame is either parsed from a stream, where the
 * frame type byte selects which offset and types follow, or created as a full frame at a known pc
 * and filled through addLocal and addStackItem. getData writes it back, taking the previous
 * frame's offset so that offsets are stored as deltas. Each Ty subclass supplies the bytes of one
 * verification type: a tag from the constants below, followed for Object and NewObject by a
 * big-endian unsigned short.
 */
package org.welrano.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StackMapEntry {
	/**
	 * Verification type tags, shared by readTy when reading and by each Ty.getData when writing.
	 */
	public static final int BOGUS = 0;
	public static final int INTEGER = 1;
	public static final int FLOAT = 2;
	public static final int DOUBLE = 3;
	public static final int LONG = 4;
	public static final int NULL = 5;
	public static final int INIT_OBJECT = 6;
	public static final int OBJECT = 7;
	public static final int NEW_OBJECT = 8;

	abstract static class Ty {
		abstract byte[] getData();
	}

	static class TyObject extends Ty {
		TyObject(ClassInfo ci, DataInputStream reader) throws IOException {
			this.ci = ci;
			typeIndex = reader.readUnsignedShort();
		}

		TyObject(ClassInfo ci, CPEClass cpec) {
			this.ci = ci;
			typeIndex = cpec.poolIndex;
		}

		byte[] getData() {
			byte[] data = new byte[3];
			int i = 0;
			data[i++] = OBJECT;
			// High byte, then low byte, of the constant pool index of the class.
			data[i++] = (byte) (typeIndex >> 8);
			data[i++] = (byte) (typeIndex);
			return data;
		}

		final ClassInfo ci;

		public String toString() {
			return "" + typeIndex + " = " + ci.pool[typeIndex].stringValue();
		}

		int typeIndex;
	}

	static class TyNull extends Ty {
		byte[] getData() {
			byte[] data = new byte[1];
			data[0] = NULL;
			return data;
		}

		public String toString() {
			return "Null";
		}

	}

	static class TyInitObject extends Ty {
		byte[] getData() {
			byte[] data = new byte[1];
			data[0] = INIT_OBJECT;
			return data;
		}

		public String toString() {
			return "InitObject";
		}

	}

	static class TyNewObject extends Ty {
		TyNewObject(DataInputStream reader) throws IOException {
			newInstructionIndex = reader.readUnsignedShort();
		}

		TyNewObject(CPEClass cpec, int i) {
			newInstructionIndex = i;
		}

		byte[] getData() {
			byte[] data = new byte[3];
			int i = 0;
			data[i++] = NEW_OBJECT;
			// Offset of the new instruction, as a big-endian unsigned short.
			data[i++] = (byte) (newInstructionIndex >> 8);
			data[i++] = (byte) (newInstructionIndex);
			return data;
		}

		public String toString() {
			return "new@" + newInstructionIndex;
		}

		int newInstructionIndex;
	}

	static class TyInteger extends Ty {
		byte[] getData() {
			byte[] data = new byte[1];
			data[0] = INTEGER;
			return data;
		}

		public String toString() {
			return "Integer";
		}

	}

	static class TyLong extends Ty {
		byte[] getData() {
			byte[] data = new byte[1];
			data[0] = LONG;
			return data;
		}

		public String toString() {
			return "Long";
		}

	}

	static class TyFloat extends Ty {
		byte[] getData() {
			byte[] data = new byte[1];
			data[0] = FLOAT;
			return data;
		}

		public String toString() {
			return "Float";
		}

	}

	static class TyDouble extends Ty {
		byte[] getData() {
			byte[] data = new byte[1];
			data[0] = DOUBLE;
			return data;
		}

		public String toString() {
			return "Double";
		}

	}

	static class TyBogus extends Ty {
		byte[] getData() {
			byte[] data = new byte[1];
			data[0] = BOGUS;
			return data;
		}

		public String toString() {
			return "Bogus";
		}

	}

	/**
	 * Reads one frame (JVMS 4.7.4): the frame_type, then what that kind of frame holds. Its offset
	 * is relative to the previous frame's, given as -1 for the first frame. Chop, same and
	 * same_frame_extended frames hold no types; an append frame holds the added locals. An unknown
	 * frame type or tag throws IOException.
	 */
	StackMapEntry(ClassInfo ci, DataInputStream reader, int previousOffset) throws java.io.IOException {
		frameType = reader.readUnsignedByte();
		// Types 128 to 246 have no frame kind here and are rejected.
		if (frameType >= 128 && frameType < 247)
			throw new IOException("Unknown frame type:" + frameType);
		// Same (0-63) and same_locals_1_stack_item (64-127) frames keep the delta in the low six
		// bits, e.g. type 70 gives delta 6; every other kind reads it as an unsigned short.
		int delta = frameType < 128 ? frameType & 63 : reader.readUnsignedShort();
		// The first frame uses previousOffset -1, so delta 5 gives offset 5; a following delta of
		// 3 gives 5 + 1 + 3 = 9.
		byteCodeOffset = previousOffset + 1 + delta;
		// A full frame reads its count, append frames 252 to 254 hold one to three locals, and all
		// other kinds hold none.
		int numberOfLocals = frameType == 255 ? reader.readUnsignedShort() : frameType > 251 ? frameType - 251 : 0;
		for (int i = 0; i < numberOfLocals; i++)
			readTy(ci, typesOfLocals, reader);
		int numberOfStackItems = frameType == 255 ? reader.readUnsignedShort()
				: frameType >= 64 && frameType < 128 || frameType == 247 ? 1 : 0;
		for (int i = 0; i < numberOfStackItems; i++)
			readTy(ci, typesOfStackItems, reader);
	}

	StackMapEntry(ClassInfo ci, int pc) {
		// A built frame is always a full frame and keeps the absolute pc; the delta is worked out
		// only in getData.
		byteCodeOffset = pc;
		frameType = 255;
	}

	private String frameKind() {
		// Names the frame kind for toString from the same type ranges the reading constructor
		// uses.
		return frameType < 64 ? "same" : frameType < 128 ? "same_locals_1_stack_item"
				: frameType == 247 ? "same_locals_1_stack_item_extended" : frameType < 251 ? "chop"
				: frameType == 251 ? "same_frame_extended" : frameType < 255 ? "append" : "full_frame";
	}

	public String toString() {
		String temp = "";
		temp += "            frameType=" + frameType + " [" + frameKind() + "];\n";
		temp += "            byteCodeOffset=" + byteCodeOffset + ";\n";
		temp += "            numberOfLocals=" + typesOfLocals.size() + ";\n";
		temp += "            typesOfLocals=" + typesOfLocals + ";\n";
		temp += "            numberOfStackItems=" + typesOfStackItems.size() + ";\n";
		temp += "            typesOfStackItems=" + typesOfStackItems + ";\n";
		return temp;
	}

	private static void readTy(ClassInfo ci, ArrayList<Ty> m, DataInputStream reader) throws IOException {
		// readByte is signed, so a tag byte above 127 becomes negative and reaches the default
		// case.
		byte tag = reader.readByte();
		switch (tag) {
		case BOGUS:
			m.add(new TyBogus());
			break;
		case INTEGER:
			m.add(new TyInteger());
			break;
		case FLOAT:
			m.add(new TyFloat());
			break;
		case DOUBLE:
			m.add(new TyDouble());
			break;
		case LONG:
			m.add(new TyLong());
			break;
		case NULL:
			m.add(new TyNull());
			break;
		case INIT_OBJECT:
			m.add(new TyInitObject());
			break;
		case OBJECT:
			m.add(new TyObject(ci, reader));
			break;
		case NEW_OBJECT:
			m.add(new TyNewObject(reader));
			break;
		default:
			throw new IOException("Unknown type:" + tag);
		}
	}

	/**
	 * Writes the frame in the kind it has, with its offset relative to the previous frame's (-1
	 * for the first frame). Only a full frame writes the counts of its types.
	 */
	byte[] getData(int previousOffset) {
		// Reverses the reading: an offset of 9 after a frame at 5 gives delta 3.
		int delta = byteCodeOffset - previousOffset - 1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (frameType < 128) {
			// Keeps bit 64, which tells same from same_locals_1_stack_item, and adds the delta, so
			// the delta must be below 64 for these kinds.
			data.write((frameType & 64) + delta);
		} else {
			data.write(frameType);
			// ByteArrayOutputStream.write keeps only the low 8 bits, so these two calls give the
			// delta as a big-endian unsigned short.
			data.write(delta >> 8);
			data.write(delta);
		}
		if (frameType == 255) {
			data.write(typesOfLocals.size() >> 8);
			data.write(typesOfLocals.size());
		}
		// Other kinds write no counts because their frame type fixes them; same and chop frames
		// have empty lists here.
		for (Ty t : typesOfLocals)
			data.writeBytes(t.getData());
		if (frameType == 255) {
			data.write(typesOfStackItems.size() >> 8);
			data.write(typesOfStackItems.size());
		}
		for (Ty t : typesOfStackItems)
			data.writeBytes(t.getData());
		return data.toByteArray();
	}

	public void addLocal(Ty t) {
		typesOfLocals.add(t);
	}

	public void addStackItem(Ty t) {
		typesOfStackItems.add(t);
	}

	public final int frameType;
	public final int byteCodeOffset;
	/**
	 * Types in order; for a read append frame these are only the added locals, not the whole set.
	 */
	public ArrayList<Ty> typesOfLocals = new ArrayList<Ty>();
	public ArrayList<Ty> typesOfStackItems = new ArrayList<Ty>();
}
