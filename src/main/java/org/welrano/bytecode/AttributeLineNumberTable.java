/*
 * Keeps a LineNumberTable as a list of program-counter to source-line pairs. Entries come either
 * from a stream, read in order with their position as index, or through add, which resets
 * attributeLength to 2 plus 4 per entry. encode sizes its output from that length.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AttributeLineNumberTable extends Attribute {

    public static final String ID = "LineNumberTable";
    public ArrayList<LineNumberInfo> lineNumberTable;

    public AttributeLineNumberTable(ClassInfo classInfo) {
        // An empty table is its two-byte count alone.
        super(classInfo, 2, ID);
        lineNumberTable = new ArrayList<LineNumberInfo>();
    }

    public AttributeLineNumberTable(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength) throws IOException {
        super(classInfo, dataLength, nameIndex);
        int lineNumberTableLength = dis.readUnsignedShort();
        this.lineNumberTable = new ArrayList<LineNumberInfo>(lineNumberTableLength);
        for (int i = 0; i < lineNumberTableLength; i++) {
            this.lineNumberTable.add(new LineNumberInfo(dis, i));
        }
    }

    /**
     * A repeated pc with the same line is ignored, and one with a different line throws, so each
     * pc appears only once.
     */
    public void add(int pc, int line) {
        for (LineNumberInfo lineInfo : lineNumberTable) {
            if (lineInfo.startPc == pc) {
                if (lineInfo.lineNumber == line) {
                    return;
                }
                throw new IllegalArgumentException("Duplicate line number for pc=" + pc + ", old:" + lineInfo.lineNumber
                        + ", new:" + line);
            }
        }

        // Checked only after the duplicate scan, so a negative pc never reaches the list.
        if (pc < 0) {
            throw new IllegalArgumentException("Illegal pc:" + pc);
        }

        LineNumberInfo li = new LineNumberInfo(pc, line);
        li.infoIndex = lineNumberTable.size();
        lineNumberTable.add(li);
        // Recomputed from the list size: three entries give 2 + 3 * 4 = 14 bytes.
        attributeLength = 2 + lineNumberTable.size() * 4;
    }

    @Override
    public String toString() {
        String result = super.toString();
        result += "; line_number_table_length=" + lineNumberTable.size();
        result += ";\n          line_number_table={";
        int i=0;
        for (LineNumberInfo info : lineNumberTable) {
            result += "\n            [" + i++ + "]=" + info;
        }
        return result;
    }

    @Override
    protected byte[] encode() {
        // For a table read from a stream, attributeLength is the length read with it, which fits
        // only while entries are added through add.
        byte[] result = new byte[attributeLength];
        int pos = 0;
        pos = addShort(result, pos, lineNumberTable.size());
        for (LineNumberInfo info : lineNumberTable) {
            pos = addShort(result, pos, info.startPc);
            pos = addShort(result, pos, info.lineNumber);
        }
        return result;
    }

}
