package org.welrano.util;

import java.util.Arrays;

/**
 * Array helpers; each returns a new array of the same component type.
 */
public class ArrayUtilities {

    public static <T> T[] append(T[] array, T element) {
        // copyOf keeps the runtime component type. Each call copies the whole array, so n appends
        // cost O(n²).
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = element;
        return result;
    }

    public static <T> T[] cat(T[] a, T[] b) {
        // a's elements come first, then b's.
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
