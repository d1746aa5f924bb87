/*
 * Compares version strings through verrevcmp, which alternates between comparing non-digit runs
 * character by character by rank and comparing digit runs numerically. isHigher and isLower are
 * inclusive wrappers around it, while isEqual compares the raw text.
 */
package fr.ac6.utils;

public class VersionUtils {

	public static boolean isHigher(String ver1, String ver2) {
		if (verrevcmp(ver1, ver2) >= 0) {
			return true;
		}
		return false;
	}

	public static boolean isLower(String ver1, String ver2) {
		if (verrevcmp(ver1, ver2) <= 0) {
			return true;
		}
		return false;
	}

	public static boolean isEqual(String ver1, String ver2) {
		return ver1.equals(ver2);
	}

	/**
	 * Digits rank 0 and letters by their code. '~' ranks -1, so it sorts before the end of a
	 * string. Other defined characters rank above every letter.
	 */
	private static int order(char c) {
		if (Character.isDigit(c)) {
			return 0;
		} else if (Character.isAlphabetic(c)) {
			return c;
		} else if (c == '~') {
			return -1;
		} else if (Character.isDefined(c)) {
			return c + 256;
		}

		return 0;
	}

	/**
	 * Null counts as "". Example: "1.10" against "1.9" gives first_diff -8 from '1' against '9',
	 * but "1.10" still has a digit left, so the result is 1. "1.0~rc1" against "1.0" gives -1 at
	 * '~' against the end of the string.
	 */
	public static int verrevcmp(String ver1, String ver2) {
		if (ver1 == null)
			ver1 = "";
		if (ver2 == null)
			ver2 = "";
		int i = 0, j = 0;
		while (i < ver1.length() || j < ver2.length()) {
			int first_diff = 0;

			while ((i < ver1.length() && !Character.isDigit(ver1.charAt(i)))
					|| (j < ver2.length() && !Character.isDigit(ver2.charAt(j)))) {
				int ac = (i < ver1.length()) ? order(ver1.charAt(i)) : 0;
				int bc = (j < ver2.length()) ? order(ver2.charAt(j)) : 0;
				if (ac != bc) {
					return ac - bc;
				}
				i++;
				j++;
			}

			// Leading zeros are skipped, so "01" compares equal to "1".
			while (i < ver1.length() && ver1.charAt(i) == '0') {
				i++;
			}
			while (j < ver2.length() && ver2.charAt(j) == '0') {
				j++;
			}
			while (i < ver1.length() && j < ver2.length() && Character.isDigit(ver1.charAt(i))
					&& Character.isDigit(ver2.charAt(j))) {
				if (first_diff == 0) {
					first_diff = ver1.charAt(i) - ver2.charAt(j);
				}
				i++;
				j++;
			}

			if (i < ver1.length() && Character.isDigit(ver1.charAt(i))) {
				return 1;
			}
			if (j < ver2.length() && Character.isDigit(ver2.charAt(j))) {
				return -1;
			}

			if (first_diff != 0) {
				return first_diff;
			}
		}

		return 0;
	}
}
