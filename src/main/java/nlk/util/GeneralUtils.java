/*
 * Prints each message to standard output after its tag.
 */
package nlk.util;

public class GeneralUtils {
	public static void log(String msg, String tag) {
		System.out.println(tag+" "+msg);
	}
}
