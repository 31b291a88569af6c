package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapCodec {

	private BitmapCodec() {
	}

	/**
	 * The picture at 1 bit a pixel, rows of ceil(width/8) bytes, the leftmost pixel of eight in the
	 * high bit. A pixel is black (bit set) when the plain average of red, green and blue is below
	 * 200, as in BasePrinter.sendRasterImage; padding bits stay zero.
	 */
	public static byte[] toMonoBytes(Bitmap bitmap, int width, int height) {
		// Width 10 gives 2 bytes a row; x 9 sets bit 0x80 >> 1 = 0x40 of byte 1.
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[rowBytes * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int color = bitmap.getPixel(x, y);
				// Integer average, so grey 150 prints black and grey 210 stays white.
				if ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3 < 200) {
					data[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		return data;
	}
}
