/*
 * Reads one parameter's annotations from a class file: an unsigned short count, then that many
 * AnnotationInfo entries parsed in order from the same stream, and prints them for display.
 */
package org.welrano.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

import org.welrano.util.TextUtilities;

public class ParameterAnnotationInfo {
	public ParameterAnnotationInfo(ClassInfo info, DataInputStream reader, int parameterIndex) throws IOException {
		numAnnotations = reader.readUnsignedShort();

		// A count of zero gives an empty array.
		annotations = new AnnotationInfo[numAnnotations];

		for (int i = 0; i < numAnnotations; i++) {
			annotations[i] = new AnnotationInfo(info, reader);
		}
	}

	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("num_annotations=");
		res.append(numAnnotations);
		res.append("; annotations=");
		res.append(TextUtilities.toString("{", "; ", "}", annotations));
		return res.toString();
	}

	int numAnnotations;
	AnnotationInfo[] annotations;

}
