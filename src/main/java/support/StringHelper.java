/*
 * Joins strings in argument order; concatInt(5, "id ") returns "id 5".
 */
package support;

/**
 * String joins for PermissionUtils' messages.
 */
public abstract class StringHelper {
	public static String concat(final String first, final String second, final String third) {
		return first + second + third;
	}

	public static String concatInt(final int value, final String prefix) {
		return prefix + value;
	}
}
