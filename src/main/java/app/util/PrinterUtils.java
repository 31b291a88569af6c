/*
 * Joins two byte arrays into a new array, a's bytes first and b's after.
 */
package app.util;

public final class PrinterUtils {

	private PrinterUtils() {
	}

	/**
	 * a followed by b.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
