/*
 * Stand-in for the outside native codec com.itpp.Code941, which no registry serves. It compresses
 * the data of a TSPL "BITMAP x,y,w,h,3,length," line losslessly as a zlib stream, handing the work
 * on to java.util.zip.
 */
package com.itpp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.DeflaterOutputStream;

public final class Code941 {

	private Code941() {
	}

	public static byte[] code(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
			zip.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e); // a ByteArrayOutputStream does not fail
		}
		return out.toByteArray();
	}
}
