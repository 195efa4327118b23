/*
 * Holds a StackMapTable attribute as an array of frames, either read from a stream or built up one
 * frame at a time. Reading and encoding both give each frame the byte-code offset of the frame
 * before it, or -1 for the first. encode recomputes attributeLength from the frames' encoded sizes
 * before it writes the entry count and the frame bytes.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
*   StackMapTable_attribute {
*     u2              attribute_name_index;
*     u4              attribute_length;
*     u2              number_of_entries;
*     stack_map_frame entries[number_of_entries];
* }
**/

public class AttributeStackMap extends Attribute {

  public int numberOfEntries;

  public StackMapEntry[] entries;

  private ArrayList<StackMapEntry> entryList;

  public final static String ID = "StackMapTable";


  /**
   * Starts with a length of 2, the size of the entry count alone, and with zero entries; frames
   * are then appended through add.
   */
  public AttributeStackMap(ClassInfo ci) {
    super(ci,2,ID);
    entryList = new ArrayList<StackMapEntry>();
  }


  public AttributeStackMap(ClassInfo ci,int nameIndex,DataInputStream dis,int length) throws IOException {
    super(ci,length,nameIndex);
    numberOfEntries = dis.readUnsignedShort();
    entries = new StackMapEntry[numberOfEntries];
    for (int i = 0;i < numberOfEntries;i ++) {
      // Each frame's offset is relative to the frame before it.
      entries[i] = new StackMapEntry(ci,dis,previousOffset(i));
    }
  }


  /**
   * Rebuilds the entries array from the list after each append, so that numberOfEntries, encode
   * and toString see every frame added so far.
   */
  public void add(StackMapEntry sme) {
    entryList.add(sme);
    numberOfEntries = entryList.size();
    entries = entryList.toArray(new StackMapEntry[numberOfEntries]);
  }


  public String toString() {
    String s = super.toString() + "; numberOfEntries=" + numberOfEntries + "; entries={";
    for (int i = 0;i < numberOfEntries;i ++) {
      s += "\n          [" + i + "]={\n" + entries[i] + "          };";
    }
    return s + "\n      }\n    }";
  }


  /**
   * Returns -1 for frame 0, otherwise frame i-1's byteCodeOffset; with frames at offsets 5 and 12,
   * frame 1 gets 5.
   */
  private int previousOffset(int i) {
    return i == 0 ? -1 : entries[i - 1].byteCodeOffset;
  }


  /**
   * Each frame is encoded twice, first to size the buffer and then to copy its bytes, so getData
   * must return the same bytes for the same previous offset.
   */
  protected byte[] encode() {
    attributeLength = 2;
    for (int i = 0;i < numberOfEntries;i ++) {
      attributeLength += entries[i].getData(previousOffset(i)).length;
    }
    final byte[] b = new byte[attributeLength];
    int pos = 0;
    pos = addShort(b,pos,numberOfEntries);
    for (int i = 0;i < numberOfEntries;i ++) {
      final byte[] data = entries[i].getData(previousOffset(i));
      for (int j = 0;j < data.length;j++) {
        pos = addByte(b,pos,data[j]);
      }
    }
    return b;
  }


}
