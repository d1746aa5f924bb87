/*
 * Builds a new array holding the elements of the first array followed by those of the second.
 */
package fr.ac6.utils;

import java.util.Arrays;

public class MiscUtils {

	public static String[] concat(String[] first, String[] second) {
		String[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
