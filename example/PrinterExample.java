/*
 * Runs the SDK end to end under Robolectric, against the StandInPrinter shadow at ADDRESS. A
 * MyPrinter connects as model "B1_", prints a 16 x 2 bitmap, asks for status, checks the link and
 * prints what the printer received, then closes. A PrintPort then opens its own link to the same
 * address. A FirmwareUpdater reads a 600-byte image file, and a second updater sends that image.
 * Progress reaches a Handler on its own HandlerThread, which releases the latch on message 2
 * (failed) or 0x44 (complete).
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.eltarix.sdk.BasePrinter;
import com.eltarix.sdk.OnInforListener;
import com.eltarix.sdk.PrintPort;
import com.eltarix.sdk.PrinterUpdate.FirmwareUpdater;
import com.eltarix.sdk.standin.StandInPrinter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, run under Robolectric against the stand-in printer:
 * mvn -q test -Dtest=PrinterExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

	static final String ADDRESS = "00:11:22:AA:BB:CC";

	/**
	 * Each callback only prints, so the output shows which link and reply events came and in what
	 * order.
	 */
	static class MyPrinter extends BasePrinter {
		MyPrinter(Context context, OnInforListener listener) {
			super(context, listener);
		}

		public void onBluetoothOn() {
			System.out.println("bluetooth on");
		}

		public void onBluetoothConnected() {
			System.out.println("bluetooth connected");
		}

		public void onBluetoothDisconnected() {
			System.out.println("bluetooth disconnected");
		}

		public void onBluetoothOff() {
			System.out.println("bluetooth off");
		}

		public void onResponse(int command, byte[] data) {
			System.out.println("response to 0x" + Integer.toHexString(command) + ": "
					+ FirmwareUpdater.toHexString(data));
		}
	}

	@Test
	public void run() throws Exception {
		OnInforListener listener = infor -> System.out.println("link: " + infor);
		MyPrinter printer = new MyPrinter(RuntimeEnvironment.getApplication(), listener);
		System.out.println("connect: " + printer.connect("B1_", ADDRESS));

		// The width of 16 fills exactly two bytes per row. Black at (0,0) and (15,1) gives rows 80
		// 00 and 00 01, because x 15 lands in byte 1 as 0x80 >> 7.
		Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(15, 1, Color.BLACK);
		printer.printBitmap(bitmap, 0);
		printer.queryStatus();
		// Gives the reader thread time to take in the status reply before the next request goes
		// out.
		Thread.sleep(200);
		System.out.println("verifyChecksum: " + printer.verifyChecksum());
		StandInPrinter standIn = StandInPrinter.at(ADDRESS);
		// Waits until at least 19 bytes have arrived or 5 seconds pass. The 12-byte raster comes
		// first: 8 header bytes, then 2 rows of 2 bytes.
		System.out.println("printer received: " + FirmwareUpdater.toHexString(standIn.received(19)));
		printer.close();

		PrintPort port = new PrintPort(listener);
		System.out.println("port connect: " + port.connect(ADDRESS, 3000));
		File file = File.createTempFile("firmware", ".bin");
		Files.write(file.toPath(), new byte[600]);
		// No port traffic or handler is needed here; this updater only loads the file's bytes.
		byte[] image = new FirmwareUpdater(port, null, null).readFile(file.getPath());
		System.out.println("firmware image: " + image.length + " bytes");

		final CountDownLatch done = new CountDownLatch(1);
		HandlerThread thread = new HandlerThread("progress");
		thread.start();
		// Runs on its own looper, so messages are handled while the test thread blocks in await. A
		// main-looper Handler would not be served then.
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					System.out.println("progress " + msg.obj + "%");
				} else if (msg.what == 3) {
					System.out.println("the printer accepted the update");
				} else if (msg.what == 2 || msg.what == 0x44) {
					System.out.println(msg.what == 2 ? "update failed" : "update complete");
					done.countDown();
				}
			}
		};
		new FirmwareUpdater(port, image, handler).startUpdate();
		// A timeout is not checked, so the run goes on either way.
		done.await(60, TimeUnit.SECONDS);
		// The port is disconnected after the final message, so this pause lets the last line
		// report false.
		Thread.sleep(200);
		System.out.println("port connected afterwards: " + port.connected);
	}
}
