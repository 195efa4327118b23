/*
 * Shared base for the visible and invisible annotation attributes, whose body is a u2 count
 * followed by that many AnnotationInfo structures. A built attribute starts with a length of 2,
 * for the count alone, and grows through add; a read one keeps the length given with the stream.
 * encode writes the count, then has each annotation encode itself in turn into the same buffer.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;

public abstract class AttributeRuntimeAnnotations extends Attribute {

    int numAnnotations;
    AnnotationInfo annotations[];
    public byte data[];

    public AttributeRuntimeAnnotations(ClassInfo classInfo, String id) {
        super(classInfo, 2, id);
        this.annotations = new AnnotationInfo[0];
    }

    public AttributeRuntimeAnnotations(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength)
            throws IOException {
        super(classInfo, dataLength, nameIndex);
        numAnnotations = dis.readUnsignedShort();
        annotations = new AnnotationInfo[numAnnotations];
        for (int i = 0; i < numAnnotations; i++) {
            annotations[i] = new AnnotationInfo(classInfo, dis);
        }
    }

    @Override
    protected byte[] encode() {
        byte[] result = new byte[attributeLength];
        int pos = 0;
        pos = addShort(result, pos, numAnnotations);
        for (int i = 0; i < numAnnotations; i++) {
            pos = annotations[i].encode(result, pos);
        }
        return result;
    }

    /**
     * attributeLength grows by the annotation's size at the time of the call: adding a 4-byte
     * annotation with no pairs to a new attribute makes the length 6.
     */
    public void add(AnnotationInfo info) {
        this.attributeLength += info.size();
        this.annotations = ArrayUtilities.append(annotations, info);
        this.numAnnotations = annotations.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("; ");
        sb.append("num_annotations=").append(numAnnotations).append("; ");
        sb.append("annotations=").append(TextUtilities.toString("{", "; ", "}", annotations));
        return sb.toString();
    }
}
