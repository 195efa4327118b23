/*
 * Resolves forward references to a bytecode position. Jumps and local variable ranges register
 * patches with a label, set(int) fixes its pc once, and patch() then writes that pc, or an offset
 * from it, into each registered target. A label also keeps the largest code stack size seen when a
 * jump registers. It can create a full stack map frame at its pc, which localsStackmap fills with
 * the current local variable types.
 */
package org.welrano.bytecode;

import java.util.ArrayList;

/**
 * Label utility.
 * 
 * Jumps and local variable ranges may refer to a label before its pc is known. Each reference is
 * recorded as a patch and filled in once the label is set and {@link #patch()} is called.
 */
public class Label {
	public final static int LVI_START_PC = 0;
	public final static int LVI_LENGTH = 1;
	public final static int CODE_16 = 2;
	public final static int CODE_32 = 3;
	public final static int CODE_32SW = 4;

	/**
	 * Largest code.stackSize seen by the jump register calls; it only grows.
	 */
	public int stackSize;
	StackMapEntry sme;
	AttributeCode code;
	private final ClassInfo ci;
	private ArrayList<Patch> patches = new ArrayList<Patch>();
	/**
	 * -1 means not yet set; set accepts a value only once, and patch and getStackMapEntry refuse
	 * to run before it.
	 */
	private int pc = -1;

	Label(ClassInfo ci, AttributeCode code) {
		this.ci = ci;
		this.code = code;
	}

	Label set(int pc) {
		if (this.pc != -1)
			throw new RuntimeException("Label already set to:" + this.pc);
		this.pc = pc;
		return this;
	}

	void register(int op, AttributeCode code) {
		patches.add(new Patch(code.pc(), op, code));
		stackSize = Math.max(stackSize, code.stackSize);
	}

	void register(int ipc, int op, AttributeCode code) {
		patches.add(new Patch(ipc, code.pc(), op, code));
		stackSize = Math.max(stackSize, code.stackSize);
	}

	void register(int op, LocalVariableInfo lvi) {
		patches.add(new Patch(op, lvi));
	}

	static class Patch {
		final int op;
		final int rpc; // return pc
		final int ipc; // instruction pc
		final Object target;

		Patch(int rpc, int op, Object target) {
			this(0, rpc, op, target);
		}

		Patch(int op, Object target) {
			this(0, 0, op, target);
		}

		Patch(int ipc, int rpc, int op, Object target) {
			this.ipc = ipc;
			this.rpc = rpc;
			this.op = op;
			this.target = target;
		}

		void patch(int lpc) {
			switch (op) {
			case LVI_START_PC:
				((LocalVariableInfo) target).startPc = lpc;
				break;

			case LVI_LENGTH:
				((LocalVariableInfo) target).length = lpc - ((LocalVariableInfo) target).startPc;
				break;

			case CODE_16:
				((AttributeCode) target).setShort(rpc, lpc - (rpc - 1));
				break;

			case CODE_32:
				((AttributeCode) target).setInt(rpc, lpc - (rpc - 1));
				break;

			case CODE_32SW:
				((AttributeCode) target).setInt(rpc, lpc - ipc);
				break;

			default:
				throw new IllegalArgumentException("Illegal patch opcode:" + op);
			}
		};
	}

	void patch() {
		if (pc == -1)
			throw new IllegalArgumentException("Label not set.");
		for (int i = 0; i < patches.size(); i++)
			patches.get(i).patch(pc);
	}

	public void localsStackmap() {
		StackMapEntry sme = getStackMapEntry();
		LocalVariableInfo[] s = code.getLocalVariableInfos();
		for (int i = 0; i < s.length; i++)
			sme.addLocal(s[i].type);
	}

	StackMapEntry getStackMapEntry() {
		if (pc == -1)
			throw new IllegalArgumentException("Label not set.");
		if (sme == null)
			sme = new StackMapEntry(ci, pc);
		return sme;
	}
}
