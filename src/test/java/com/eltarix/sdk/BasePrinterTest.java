/*
 * Drives a BasePrinter subclass against the StandInPrinter shadow at one address. Each test
 * connects with a model prefix and calls one SDK method. It then waits until the shadow has
 * received enough bytes and compares them with the expected command bytes. Image data is unpacked
 * with inflate or unpackBits before it is compared with PICTURE_ROWS. Callbacks are recorded in
 * AppPrinter, and the printer is closed after every test.
 */
package com.eltarix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.eltarix.jniclass.F2Function;
import com.eltarix.sdk.standin.StandInPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasePrinterTest {

	static final String ADDRESS = "00:11:22:33:44:55";

	/** An app's printer: it records its callbacks. */
	static class AppPrinter extends BasePrinter {
		/**
		 * Callback names in arrival order. A disconnect also records whether isConnected was still
		 * true inside the callback.
		 */
		final List<String> events = new ArrayList<String>();
		/**
		 * Command and data pairs. A blocking queue lets a test wait for replies with a timeout.
		 */
		final LinkedBlockingQueue<Object[]> responses = new LinkedBlockingQueue<Object[]>();
		/**
		 * One follow-up command run from inside onResponse. It lets a test send a second request
		 * the moment the first reply is reported.
		 */
		Runnable next; // sent from onResponse, once

		AppPrinter(Context context) {
			super(context, null);
		}

		public void onBluetoothOn() {
			events.add("on");
		}

		public void onBluetoothConnected() {
			events.add("connected");
		}

		public void onBluetoothDisconnected() {
			events.add("disconnected " + isConnected());
		}

		public void onBluetoothOff() {
			events.add("off");
		}

		public void onResponse(int command, byte[] data) {
			responses.add(new Object[] { command, data });
			// Cleared before running, so a reply caused by that follow-up does not run it again.
			Runnable send = next;
			next = null;
			if (send != null) {
				send.run();
			}
		}
	}

	private final AppPrinter printer = new AppPrinter(RuntimeEnvironment.getApplication());

	@After
	public void closePrinter() {
		// Ensures the link and broadcast handling of one test do not leak into the next.
		printer.close();
	}

	private StandInPrinter connect(String model) {
		assertTrue(printer.connect(model, ADDRESS));
		return StandInPrinter.at(ADDRESS);
	}

	/** What the stand-in received after the count bytes it had before. */
	private static byte[] after(StandInPrinter standIn, int count, int more) throws Exception {
		// For example, after(standIn, 3, 4) waits for 7 bytes and returns bytes 3 to 6.
		byte[] all = standIn.received(count + more);
		return Arrays.copyOfRange(all, count, all.length);
	}

	private static byte[] inflate(byte[] data, int from, int to) throws IOException {
		return new InflaterInputStream(new ByteArrayInputStream(data, from, to - from)).readAllBytes();
	}

	/**
	 * Reverses F2Data: n >= 0 copies the next n + 1 bytes, and a negative n repeats the next byte
	 * 1 - n times. For instance FE 00 becomes three zero bytes.
	 */
	private static byte[] unpackBits(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length;) {
			int n = data[i++];
			int count = n >= 0 ? n + 1 : 1 - n;
			for (int k = 0; k < count; k++) {
				out.write(data[n >= 0 ? i + k : i]);
			}
			i += n >= 0 ? count : 1;
		}
		return out.toByteArray();
	}

	/** 10 x 2 pixels: row 0 black at x 0 and 9, row 1 black at x 1 (and one light grey, white). */
	private static Bitmap picture() {
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 0, Color.BLACK);
		bitmap.setPixel(1, 1, Color.rgb(150, 150, 150));
		bitmap.setPixel(2, 1, Color.rgb(210, 210, 210));
		return bitmap;
	}

	/**
	 * Rows are 2 bytes wide. Row 0 has x 0 as 0x80 and x 9 as 0x40 in byte 1. In row 1 the grey
	 * 150 averages below 200, so it is black (x 1 gives 0x40), while 210 stays white.
	 */
	private static final byte[] PICTURE_ROWS = { (byte) 0x80, 0x40, 0x40, 0x00 };

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Receivers run on the main looper, so it is idled before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent disconnected(String address) {
		return new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	private static Intent state(int state) {
		return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
	}

	@Test
	public void bluetoothBroadcastsReachTheCallbacksUntilClose() {
		connect("B1_");
		// A disconnect of some other device must leave this link up.
		broadcast(disconnected("00:11:22:33:44:77")); // another device
		assertTrue(printer.isConnected());
		broadcast(disconnected(ADDRESS));
		assertFalse(printer.isConnected());
		broadcast(state(BluetoothAdapter.STATE_ON));
		printer.close();
		// Sent after close. The expected list holds a single "on", though STATE_ON is broadcast
		// twice.
		broadcast(state(BluetoothAdapter.STATE_ON));
		connect("B1_");
		broadcast(state(BluetoothAdapter.STATE_OFF));
		assertEquals(Arrays.asList("disconnected true", "disconnected true", "on", "off"), printer.events);
	}

	@Test
	public void connectNeedsAnAddressAndAModel() {
		// An empty address or an empty model is refused without connecting.
		assertFalse(printer.connect("B1_", ""));
		assertFalse(printer.connect("", ADDRESS));
		assertFalse(printer.isConnected());
		connect("B1_");
		assertTrue(printer.isConnected());
	}

	@Test
	public void commandsArriveAsSentAndFollowTheModel() throws Exception {
		StandInPrinter standIn = connect("B1_");
		printer.sendPaperFeed(40);
		assertArrayEquals(new byte[] { 0x1B, 0x4A, 40 }, after(standIn, 0, 3));
		// Connecting again without a close switches the command set to the new model.
		assertTrue(printer.connect("ZP201_", ADDRESS));
		printer.sendPaperFeed(40);
		assertArrayEquals(new byte[] { 0x1f, 0x11, 0x00, 40 }, after(standIn, 3, 4));
		printer.sendConfigH("打印机");
		// The bytes are 10 FF 30 21, a length of 6, then the three characters at two bytes each.
		// The offsets 7 and 11 follow the 3 and 4 bytes sent before.
		assertArrayEquals(new byte[] { 0x10, (byte) 0xff, 0x30, 0x21, 6, (byte) 0xB4, (byte) 0xF2,
				(byte) 0xD3, (byte) 0xA1, (byte) 0xBB, (byte) 0xFA }, after(standIn, 7, 11));
	}

	@Test
	public void repliesAreReportedUnderTheCommandThatAskedForThem() throws Exception {
		connect("B1_");
		// Set before the query, so the mode query goes out as soon as the status reply is
		// reported. The two replies are then checked under 0xa0 and 0xa1.
		printer.next = printer::sendQueryMode;
		assertTrue(printer.queryStatus());
		Object[] status = printer.responses.poll(5, TimeUnit.SECONDS);
		assertEquals(0xa0, status[0]);
		assertArrayEquals(new byte[] { StandInPrinter.STATUS }, (byte[]) status[1]);

		Object[] mode = printer.responses.poll(5, TimeUnit.SECONDS);
		assertEquals(0xa1, mode[0]);
		assertArrayEquals(new byte[] { StandInPrinter.MODE }, (byte[]) mode[1]);
	}

	@Test
	public void readResponseGivesAWaitingReplyOrNullAfterItsTimeout() {
		connect("B1_");
		printer.queryStatus();
		assertArrayEquals(new byte[] { StandInPrinter.STATUS }, printer.readResponse());
		// Nothing is waiting any more, so this waits out readResponse's timeout and gets null.
		assertNull(printer.readResponse());
	}

	@Test
	public void verifyChecksumHoldsWhileTheLinkIsOpen() {
		connect("B1_");
		assertTrue(printer.verifyChecksum());
		printer.resetConnection();
		assertFalse(printer.isConnected());
		assertFalse(printer.verifyChecksum());
		assertFalse(printer.sendBytes(new byte[] { 1 }));
		connect("B1_");
		printer.close();
		assertFalse(printer.isConnected());
		assertFalse(printer.sendBytes(new byte[] { 1 }));
	}

	@Test
	public void printBitmapSendsACompressedEscImageOrARasterByModel() throws Exception {
		StandInPrinter standIn = connect("L2_");
		printer.printBitmap(picture(), 0);
		byte[] esc = standIn.received(10);
		// Bytes 6 to 9 hold the big-endian length of the zlib data. Those 10 bytes are read first,
		// then the whole command is awaited.
		int length = (esc[6] & 0xff) << 24 | (esc[7] & 0xff) << 16 | (esc[8] & 0xff) << 8 | (esc[9] & 0xff);
		esc = standIn.received(10 + length);
		assertArrayEquals(new byte[] { 31, 16, 0, 2, 0, 2 }, Arrays.copyOf(esc, 6));
		assertEquals(10 + length, esc.length);
		assertArrayEquals(PICTURE_ROWS, inflate(esc, 10, esc.length));

		assertTrue(printer.connect("B1_", ADDRESS));
		printer.printBitmap(picture(), 1);
		// In the B1_ raster, width in bytes and height are little-endian (2 0, 2 0), the mode 1
		// sits in byte 3, and the rows follow raw.
		byte[] raster = after(standIn, esc.length, 12);
		assertArrayEquals(new byte[] { 29, 118, 48, 1, 2, 0, 2, 0, (byte) 0x80, 0x40, 0x40, 0x00 },
				raster);
	}

	@Test
	public void printLabelSendsTsplWithACompressedBitmap() throws Exception {
		StandInPrinter standIn = connect("L2_");
		printer.printLabel(picture(), 2, 40, 30);
		String head = "SIZE 40 mm,30 mm\r\nDIRECTION 0,0\r\nBITMAP 0,0,2,2,3,";
		// The first 12 bytes are skipped here. The 30 extra bytes make sure the length digits and
		// their comma have arrived.
		byte[] sent = standIn.received(12 + head.length() + 30);
		String text = new String(sent, 12, sent.length - 12, StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith(head));
		int comma = text.indexOf(',', head.length());
		int length = Integer.parseInt(text.substring(head.length(), comma));
		// The text starts at byte 12, so the data begins 12 + comma + 1 bytes into what was sent.
		int start = 12 + comma + 1;
		String tail = "\r\nPRINT 1,2\r\nCLS\r\n";
		sent = standIn.received(start + length + tail.length());
		assertArrayEquals(PICTURE_ROWS, inflate(sent, start, start + length));
		assertEquals(tail, new String(sent, start + length, tail.length(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void sendRasterF2CompressesOnlyThePixels() throws Exception {
		StandInPrinter standIn = connect("F2_");
		printer.sendRasterF2(picture(), 7);
		// F2Data(80 40 40 00) gives 00 80, FF 40, 00 00, six bytes, so 14 bytes are awaited. The
		// header's mode byte is 0 although 7 was passed.
		byte[] sent = standIn.received(8 + F2Function.F2Data(PICTURE_ROWS).length);
		assertArrayEquals(new byte[] { 29, 118, 48, 0, 2, 0, 2, 0 }, Arrays.copyOf(sent, 8));
		assertArrayEquals(PICTURE_ROWS, unpackBits(Arrays.copyOfRange(sent, 8, sent.length)));
	}

	@Test
	public void f2DataRoundTripsRunsAndLiteralsLongerThanOneCount() {
		byte[] data = new byte[700];
		for (int i = 300; i < 700; i++) {
			// Consecutive values differ modulo 256, so this part has no runs. 400 literal bytes
			// need more than one 128-byte count.
			data[i] = (byte) i; // 300 equal bytes, then 400 that all differ from their neighbour
		}
		// Ends the data on a two-byte run that follows the literals.
		data[699] = data[698];
		assertArrayEquals(data, unpackBits(F2Function.F2Data(data)));
		// 300 zeros become runs of 128, 128 and 44, which take only 6 bytes.
		assertTrue(F2Function.F2Data(new byte[300]).length < 10);
	}
}
