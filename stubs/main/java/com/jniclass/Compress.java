/*
 * Stand-in for the outside native codec com.jniclass.Compress, which no registry serves. It
 * compresses the data of the 0x1F 0x10 ESC image losslessly as a zlib stream at the strongest
 * level, handing the work on to java.util.zip.
 */
package com.jniclass;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class Compress {

	private Compress() {
	}

	public static byte[] codeESC(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}
}
