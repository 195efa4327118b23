/*
 * Shared base for the visible and invisible parameter annotation attributes. The body starts with
 * a one-byte parameter count, and each parameter has its own ParameterAnnotationInfo holding a u2
 * count and that many annotations. encode sizes its buffer from attributeLength and walks the same
 * nesting that the reading constructor reads.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

import org.welrano.util.TextUtilities;

public abstract class AttributeRuntimeParameterAnnotations extends Attribute {

    int numParameters;
    ParameterAnnotationInfo parameterAnnotations[];
    public byte data[];

    public AttributeRuntimeParameterAnnotations(ClassInfo classInfo, String id) {
        super(classInfo, 2, id);
    }

    public AttributeRuntimeParameterAnnotations(ClassInfo classInfo, int nameIndex, DataInputStream dis, int dataLength)
            throws IOException {
        super(classInfo, dataLength, nameIndex);
        // The parameter count is a u1, unlike the u2 counts of the other attributes, so it ranges
        // from 0 to 255.
        numParameters = dis.readUnsignedByte();
        parameterAnnotations = new ParameterAnnotationInfo[numParameters];
        for (int i = 0; i < numParameters; i++) {
            // Each entry is given its parameter position i.
            parameterAnnotations[i] = new ParameterAnnotationInfo(classInfo, dis, i);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("; ");
        sb.append("num_parametes=").append(numParameters).append("; ");
        // These delimiters put each parameter's annotations inside its own pair of braces.
        sb.append("parameter_annotations=").append(
                TextUtilities.toString("{{", "}; {", "}}", parameterAnnotations));
        return sb.toString();
    }

    /**
     * The u1 parameter count, then for each parameter its u2 count and its annotations.
     */
    @Override
    protected byte[] encode() {
        byte[] result = new byte[attributeLength];
        int pos = addByte(result, 0, numParameters);
        for (int i = 0; i < numParameters; i++) {
            pos = addShort(result, pos, parameterAnnotations[i].numAnnotations);
            for (int j = 0; j < parameterAnnotations[i].numAnnotations; j++) {
                pos = parameterAnnotations[i].annotations[j].encode(result, pos);
            }
        }
        return result;
    }
}
