package com.eltarix.jniclass;

import java.io.ByteArrayOutputStream;

public final class F2Function {

	private F2Function() {
	}

	/**
	 * Run-length compression of F2 raster data: a count byte n of 0 to 127 is followed by n + 1
	 * bytes as they are, a count of -1 to -127 by one byte that stands 1 - n times.
	 */
	public static byte[] F2Data(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < data.length) {
			int run = 1;
			// A run stops at 128 bytes, the most one count byte can stand for (1 - (-127)).
			while (i + run < data.length && run < 128 && data[i + run] == data[i]) {
				run++;
			}
			if (run > 1) {
				// write(int) keeps the low 8 bits, so a run of 128 writes 0x81.
				out.write(1 - run);
				out.write(data[i]);
				i += run;
				continue;
			}
			// bytes as they are, up to where a run starts
			int start = i;
			// A literal stretch stops at 128 bytes (count 127), or before a byte that equals the
			// next one and starts a run.
			while (i < data.length && i - start < 128
					&& (i + 1 == data.length || data[i + 1] != data[i])) {
				i++;
			}
			out.write(i - start - 1);
			out.write(data, start, i - start);
		}
		return out.toByteArray();
	}
}
