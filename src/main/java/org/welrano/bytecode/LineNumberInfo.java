/*
 * Holds one line number table entry, the first pc of a source line and that line's number, either
 * built directly or read as two unsigned shorts.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class LineNumberInfo {
	public LineNumberInfo(int startPc,int lineNumber){
		this.startPc=startPc;
		this.lineNumber=lineNumber;
	}
	public LineNumberInfo(DataInputStream reader, int infoIndex) throws IOException {
		this.infoIndex = infoIndex;

		startPc = reader.readUnsignedShort();
		lineNumber = reader.readUnsignedShort();
	}

	public String toString() {
		String temp = "{";
		temp += "start_pc=" + startPc + "; ";
		temp += "line_number=" + lineNumber + "}";
		return temp;
	}

	/**
	 * Set only by the reading constructor.
	 */
	public int infoIndex;
	public int startPc;
	public int lineNumber;
}
