/*
 * Stand-in for a Bluetooth thermal printer, a device that is not rebuilt here. It is a Robolectric
 * shadow of BluetoothDevice (listed in robolectric.properties): each RFCOMM socket that the SDK
 * opens to a device gets a thread that plays the printer on the socket's far side. It keeps all
 * that arrives and answers the requests that wait for a reply: the status query 10 FF 40 with
 * STATUS, the mode query 10 FF 50 F1 with MODE, the check 10 FF FF c with the byte that
 * verifyChecksum expects, and each firmware update frame 1B 10 ... with a frame that echoes its
 * command byte, or with the error status REFUSED for the frame that a test names in refusedFrame.
 */
package com.eltarix.sdk.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.eltarix.sdk.PrinterUpdate.PrinterPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class StandInPrinter extends ShadowBluetoothDevice {

	/** The status byte that this printer reports: ready. */
	public static final byte STATUS = 0x00;

	/** The mode byte that this printer reports to the mode query 10 FF 50 F1. */
	public static final byte MODE = 0x01;

	/** The status byte of a refused update frame. */
	public static final byte REFUSED = (byte) 0xEE;

	/** The update frame, counted from 0, that this printer refuses; none when negative. */
	public volatile int refusedFrame = -1;

	private int updateFrames = 0;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	/** The printer at this address. */
	public static StandInPrinter at(String address) {
		return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	/** A new socket each time, so that a link can be opened again after it was closed. */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket far = Shadow.extract(socket);
		Thread printer = new Thread(() -> serve(far), "stand-in printer");
		printer.setDaemon(true);
		printer.start();
		return socket;
	}

	/**
	 * Waits up to 5 seconds until at least count bytes have arrived, and gives all that arrived.
	 */
	public synchronized byte[] received(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (received.size() < count && System.currentTimeMillis() < end) {
			wait(50);
		}
		return received.toByteArray();
	}

	private void serve(ShadowBluetoothSocket socket) {
		PipedInputStream in = socket.getOutputStreamSink();
		byte[] pending = new byte[0];
		byte[] buf = new byte[4096];
		while (true) {
			int n;
			try {
				n = in.read(buf);
			} catch (IOException e) {
				// the SDK thread that wrote last has ended; wait for the next writer
				sleep(10);
				continue;
			}
			if (n < 0) {
				return; // the SDK closed the link
			}
			synchronized (this) {
				received.write(buf, 0, n);
				notifyAll();
			}
			pending = Arrays.copyOf(pending, pending.length + n);
			System.arraycopy(buf, 0, pending, pending.length - n, n);
			pending = answer(pending, socket.getInputStreamFeeder());
		}
	}

	/** Answers the complete requests in b and gives back the rest, which may be a request's start. */
	private byte[] answer(byte[] b, PipedOutputStream out) {
		int at = 0;
		while (at < b.length) {
			int left = b.length - at;
			if (starts(b, at, 0x10, 0xff, 0x40)) {
				reply(out, new byte[] { STATUS });
				at += 3;
			} else if (starts(b, at, 0x10, 0xff, 0x50, 0xf1)) {
				reply(out, new byte[] { MODE });
				at += 4;
			} else if (left >= 4 && starts(b, at, 0x10, 0xff, 0xff)) {
				int high = (b[at + 3] & 0xff) >> 4;
				int low = b[at + 3] & 0x0f;
				reply(out, new byte[] { (byte) (((high | low) << 4) | (high & low)) });
				at += 4;
			} else if (left >= 4 && starts(b, at, 0x1b, 0x10)) {
				int size = 7 + ((b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff));
				if (left < size) {
					break;
				}
				byte status = updateFrames++ == refusedFrame ? REFUSED : b[at + 6];
				reply(out, PrinterPacket.buildFrame(status, new byte[0], 0));
				at += size;
			} else if (left < 4 && (b[at] == 0x10 || b[at] == 0x1b)) {
				break; // wait for the rest of a request
			} else {
				at++;
			}
		}
		return Arrays.copyOfRange(b, at, b.length);
	}

	private static boolean starts(byte[] b, int at, int... request) {
		if (b.length - at < request.length) {
			return false;
		}
		for (int i = 0; i < request.length; i++) {
			if (b[at + i] != (byte) request[i]) {
				return false;
			}
		}
		return true;
	}

	private static void reply(PipedOutputStream out, byte[] data) {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			// the SDK no longer reads this link
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
