/*
 * Checks FirmwareUpdater over a PrintPort linked to the StandInPrinter shadow. A Handler on its
 * own HandlerThread copies every message into a queue. messagesUntilTheEnd turns them into
 * "what:obj" strings until 0x44 (68) or 2, then expects the port to be disconnected. The cases are
 * a full transfer, a refused frame, and an updater with no image.
 */
package com.eltarix.sdk.PrinterUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.eltarix.sdk.PrintPort;
import com.eltarix.sdk.standin.StandInPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {

	private static final String ADDRESS = "00:11:22:33:44:66";

	private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

	private Handler handler() {
		HandlerThread thread = new HandlerThread("updates");
		thread.start();
		return new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles msg once handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
	}

	private static byte[] image() {
		byte[] image = new byte[600];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		return image;
	}

	/** The handler's messages up to 0x44 or 2; the port is disconnected after either. */
	private List<String> messagesUntilTheEnd(PrintPort port) throws Exception {
		List<String> seen = new ArrayList<String>();
		Message msg;
		do {
			// After 30 seconds with no message, poll gives null and msg.what throws, which fails
			// the test.
			msg = messages.poll(30, TimeUnit.SECONDS);
			seen.add(msg.what + (msg.obj == null ? "" : ":" + msg.obj));
		} while (msg.what != 0x44 && msg.what != 2);
		// Allows up to 100 x 20 ms, two seconds, for the disconnect.
		for (int i = 0; i < 100 && port.connected; i++) {
			Thread.sleep(20);
		}
		assertFalse(port.connected);
		return seen;
	}

	@Test
	public void updateSendsEveryBlockAndDisconnects() throws Exception {
		PrintPort port = new PrintPort(null);
		assertTrue(port.connect(ADDRESS, 3000));
		byte[] image = image();
		FirmwareUpdater updater = new FirmwareUpdater(port, image, handler());
		updater.startUpdate();
		updater.startUpdate(); // refused while the first transfer runs

		// 600 bytes make 3 blocks, so progress reads 0*100/3, 1*100/3 and 2*100/3, that is 0, 33
		// and 66. Then 68, which is 0x44, marks the end.
		assertEquals(Arrays.asList("3", "1:0", "1:33", "1:66", "68"), messagesUntilTheEnd(port));

		// the blocks arrive in 0x04 frames: type, block number, length, then the bytes
		byte[] sent = StandInPrinter.at(ADDRESS).received(0);
		// Block 2 carries bytes 512 to 599: 7 header bytes plus 88 data bytes, 95 in all.
		byte[] last = PrinterPacket.buildFrame((byte) 4, block(2, Arrays.copyOfRange(image, 512, 600)), 95);
		assertTrue(indexOf(sent, last) > 0);
		byte[] handshake = { 0x10, (byte) 0xFF, (byte) 0xE0, (byte) 0xAA, (byte) 0xAA };
		assertEquals(0, indexOf(sent, handshake));
		// The handshake appears only at the start, so the second startUpdate sent nothing.
		assertEquals(-1, indexOf(Arrays.copyOfRange(sent, 1, sent.length), handshake));
	}

	@Test
	public void aRefusedEndHeadFailsTheUpdate() throws Exception {
		PrintPort port = new PrintPort(null);
		assertTrue(port.connect(ADDRESS, 3000));
		// The shadow counts update frames from 0 and answers this one with REFUSED, so the run
		// ends with 2 after all progress messages.
		StandInPrinter.at(ADDRESS).refusedFrame = 6; // 0x02 twice, 0x03, three 0x04, then the end head
		new FirmwareUpdater(port, image(), handler()).startUpdate();
		assertEquals(Arrays.asList("3", "1:0", "1:33", "1:66", "2"), messagesUntilTheEnd(port));
	}

	private static byte[] block(int number, byte[] data) {
		byte[] b = new byte[7 + data.length];
		PrinterPacket.writeInt(b, 1, number);
		// The length is big-endian in bytes 5 and 6, so 88 becomes 0, 88.
		b[5] = (byte) (data.length / 256);
		b[6] = (byte) (data.length % 256);
		System.arraycopy(data, 0, b, 7, data.length);
		return b;
	}

	private static int indexOf(byte[] all, byte[] part) {
		for (int i = 0; i + part.length <= all.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(all, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void noImageMeansNoUpdate() throws Exception {
		PrintPort port = new PrintPort(null);
		assertTrue(port.connect(ADDRESS, 3000));
		FirmwareUpdater updater = new FirmwareUpdater(port, null, handler());
		// readFile gives null for a missing file.
		assertNull(updater.readFile(new File("no-such-firmware.bin").getAbsolutePath()));
		updater.startUpdate();
		Thread.sleep(300);
		// With no image, nothing reaches the printer within 300 ms and the port stays connected.
		assertArrayEquals(new byte[0], StandInPrinter.at(ADDRESS).received(0));
		assertTrue(port.connected);
	}
}
