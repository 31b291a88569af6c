/*
 * Drives a Bluetooth printer by turning Bluetooth broadcasts into abstract callbacks and turning
 * method calls into byte commands written through a PrinterConnection. Commands cover
 * configuration, paper feed, status and task control, and bitmap printing in raster, compressed
 * and label forms. Many senders choose their bytes by substring tests on the model string that
 * connect stores, so connect must run before them. Replies come back through
 * PrinterConnection.onData and reach onResponse tagged with the code held in lastCommand. The
 * constructor registers the broadcast receivers, close unregisters them, and connect registers
 * them again when needed.
 */
package com.eltarix.sdk;

import app.util.BitmapCodec;
import app.util.PrinterUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.itpp.Code941;
import com.jniclass.Compress;
import com.eltarix.jniclass.F2Function;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * 打印机基类.
 */
public abstract class BasePrinter {

	public static final String VERSION = "1.1.0_20190326";
	private Context context;
	/**
	 * Set by connect before its empty-argument check, so a rejected call still replaces it; read
	 * by every model-dependent sender.
	 */
	private String model;
	/**
	 * Stored only after both connect arguments pass the empty check; the disconnect broadcast
	 * compares device addresses against it.
	 */
	private String macAddress;

	private PrinterConnection printer = null;
	private BroadcastReceiver bluetoothReceiver = null;
	/**
	 * True while bluetoothReceiver is registered, so close unregisters it once and connect
	 * registers it again only after a close.
	 */
	private boolean registered = false;
	/**
	 * Passed unchanged to printer.connect; nothing in this class changes it.
	 */
	private int timeout = 3000;
	private boolean ready = false;
	private boolean paused = false;

	/**
	 * Code attached to the next reply; 0xa9 is the default tag that onData restores after each
	 * reply.
	 */
	private int lastCommand = 0xa9;

	public BasePrinter(final Context context, final OnInforListener listener) {
		// Each intent carries one action, so at most one of the three independent checks below
		// matches.
		bluetoothReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					onBluetoothConnected();
				}
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
					onBluetoothDisconnected();
					// The subclass callback runs before the connection is marked closed, so during
					// that callback isConnected still reports true. Only the printer's own device
					// marks it closed.
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null && device.getAddress().equals(macAddress)) {
						printer.setConnected(false);
					}
				}
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// States other than OFF and ON, including the ERROR fallback, reach no
					// callback.
					int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						onBluetoothOff();
						break;
					case BluetoothAdapter.STATE_ON:
						onBluetoothOn();
						break;
					}
				}
			}

		};

		// Every response is reported with the command code recorded by the last sender, and the
		// code falls back to 0xa9 before it is reported, so a command sent from onResponse keeps
		// its code; a sender must set lastCommand before writing or its reply is reported under 0xa9.
		this.printer = new PrinterConnection(listener) {
			@Override
			public void onData(byte[] data) {
				int command = lastCommand;
				lastCommand = 0xa9;
				onResponse(command, data);
			}
		};
		this.context = context;
		// Receivers are registered on the context given here; close unregisters them and connect
		// registers them again.
		registerReceivers();
	}

	private void registerReceivers() {
		// The one receiver is registered once per filter, three times in all; unregisterReceiver
		// in close removes every registration of it in a single call.
		IntentFilter stateFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		IntentFilter connectedFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter disconnectedFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		this.context.registerReceiver(bluetoothReceiver, stateFilter);
		this.context.registerReceiver(bluetoothReceiver, connectedFilter);
		this.context.registerReceiver(bluetoothReceiver, disconnectedFilter);
		registered = true;
	}

	private static boolean isEmpty(CharSequence s) {
		// Null and zero-length input both count as empty, so connect rejects either.
		return (s == null || s.length() == 0);
	}

	private String toHex(byte[] data) {
		// Masking with 0xff makes negative bytes positive before formatting, and single digits get
		// a leading zero: {0x0a, (byte) 0xff} gives "0aff"; an empty array gives "".
		String s = "";
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xff;
			String t = Integer.toHexString(b);
			if (t.length() == 1) {
				t = "0" + t;
			}
			s = s + t;
		}
		return s;
	}

	private byte[] subBytes(byte[] src, int begin, int count) {
		// Copies count bytes starting at begin; begin + count past the end of src throws
		// ArrayIndexOutOfBoundsException.
		byte[] bs = new byte[count];
		for (int i = 0; i < count; i++) {
			bs[i] = src[begin + i];
		}
		return bs;
	}

	private String byteToHex(byte b) {
		// For a Byte, %x formats the value as unsigned, so (byte) 0xff gives "FF".
		return String.format("%02x", b).toUpperCase();
	}

	private String bytesToHex(byte[] bytes) {
		// Each byte becomes two uppercase digits plus a space, trailing space included: {0x01,
		// (byte) 0xab} gives "01 AB ".
		StringBuilder buf = new StringBuilder();
		for (byte b : bytes) {
			buf.append(byteToHex(b));
			buf.append(" ");
		}
		return buf.toString();
	}

	// 蓝牙打开
	public abstract void onBluetoothOn();

	// 蓝牙连接
	public abstract void onBluetoothConnected();

	// 蓝牙断开
	public abstract void onBluetoothDisconnected();

	// 蓝牙关闭
	public abstract void onBluetoothOff();

	// 打印返回结果
	public abstract void onResponse(int command, byte[] data);

	// 蓝牙开始连接打印机
	public boolean connect(String model, String macAddress) {
		this.model = model;
		// Either argument empty returns false without touching the connection.
		if (isEmpty(macAddress) || isEmpty(model)) {
			return false;
		}
		if (!registered) {
			registerReceivers();
		}
		this.macAddress = macAddress;
		// An existing connection is dropped before dialing, so the result comes from a fresh
		// connect to the new address.
		if (printer.connected) {
			printer.disconnect();
		}
		return printer.connect(macAddress, timeout);
	}

	public void flush() {
		printer.flush();
	}

	public void resetConnection() {
		// Runs only when connected; it waits 100 ms before and 300 ms after the disconnect, and an
		// interrupt during a wait skips the remaining steps.
		if (printer.connected) {
			try {
				Thread.sleep(100);
				printer.disconnect();
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void close() {
		// The connection closes first, then the receiver is unregistered once; a later connect
		// registers it again.
		printer.close();
		if (registered) {
			context.unregisterReceiver(bluetoothReceiver);
			registered = false;
		}
	}

// 打印机重置
	public void sendReset() {
		// Twelve zero bytes with no tag set.
		byte[] cmd = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00 };
		sendBytes(cmd);
	}

	public void sendConfigA() {
		byte[] cmd = { 0x10, (byte) 0xff, 0x03 };
		sendBytes(cmd);
	}

	public void sendConfigB() {

		lastCommand = 0xac;
		// Shares the tag 0xac with sendConfigC, so onResponse cannot tell their replies apart by
		// code.
		byte[] cmd = { 0x1A, 0x1F, 0x02, 0x31, 0x32, 0x33, 0x34, 0x00, 0x00 };
		sendBytes(cmd);
	}

	public void sendConfigC() {

		lastCommand = 0xac;
		byte[] cmd = { 0x1A, 0x1F, 0x02 };
		sendBytes(cmd);
	}

	public void sendConfigD() {
		lastCommand = 0xab;
		byte[] cmd = { 0x1A, 0x1F, 0x01 };
		sendBytes(cmd);
	}

	public void sendConfigE() {
		lastCommand = 0xa8;
		byte[] cmd = { 0x10, (byte) 0xff, 0x70 };
		sendBytes(cmd);
	}

	public void sendConfigF() {
		lastCommand = 0xae;
		byte[] cmd = { 0x10, (byte) 0xff, 0x21, 0x01 };
		sendBytes(cmd);
	}

	public void sendConfigG() {
		lastCommand = 0xaf;
		byte[] cmd = { 0x1F, (byte) 0xA0, (byte) 0xBE, (byte) 0x88, 0x66 };
		sendBytes(cmd);
	}

	public void sendConfigH(String name) {
		lastCommand = 0xad;
		byte[] cmd = { 0x10, (byte) 0xff, 0x30, 0x21, 0x00 };

		// Names longer than 12 encoded bytes are cut to their first 12 bytes, while shorter names
		// send a length byte counted in encoded bytes.
		int size = name.getBytes(Charset.forName("GB2312")).length;
		if (size > 12) {
			try {
				byte[] bytes = name.getBytes("GB2312");
				cmd[4] = 12;
				sendBytes(cmd);
				byte[] b = new byte[12];
				// The encoded name has more than 12 bytes here.
				System.arraycopy(bytes, 0, b, 0, 12);
				sendBytes(b);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			cmd[4] = (byte) size;
			sendBytes(cmd);
			// sendString encodes again as GB2312, so the bytes sent match the length byte set just
			// above.
			sendString(name);
		}

	}

	public void sendPaperFeed(int dots) {
		// dots is cast to a byte, so only its low 8 bits reach the printer: 300 is sent as 44.
		if (model.contains("ZP201_")) {
			byte[] cmd = { 0x1f, 0x11, 0x00, (byte) dots };
			sendBytes(cmd);
		} else {
			byte[] cmd = { 0x1B, 0x4A, (byte) dots };
			sendBytes(cmd);
		}
	}

// 是否打开切刀功能
	public void setCutter(boolean isopen) {
		// Both branches send the same three-byte prefix, ending in 1 to open or 0 to close.
		if (isopen) {
			byte[] cmd = { 0x10, (byte) 0xff, 96, 1 };
			sendBytes(cmd);
		} else {
			byte[] cmd = { 0x10, (byte) 0xff, 96, 0 };
			sendBytes(cmd);
		}

	}

	public void sendEndMode() {
		// A fixed two-byte command with no tag and no connection check.
		byte[] cmd = { 29, 0x0C };
		sendBytes(cmd);
	}

// 选择打印模式，不同的设备有不同的模式选择
	public void printBitmap(Bitmap bitmap, int mode) {
		// The listed models take the compressed bitmap path, which ignores mode; all others take
		// the raster path with mode.
		if (model.contains("L2_") || model.contains("L3PLUS")
				|| model.contains("A50_") || model.contains("L50_")
				|| model.contains("DP_Y50P") || model.contains("ZP201")
				|| model.contains("ZP202_") || model.contains("ZP301_")
				|| model.contains("Y2_") || model.contains("Y3_")) {
			sendEscBitmap(bitmap);
		} else {
			sendRasterImage(bitmap, mode);
		}
	}

	// TSPL标签打印
	public void printLabel(Bitmap bitmap, int copies, int width, int height) {
		// Sends twelve zero bytes, SIZE, DIRECTION, the BITMAP block, PRINT and CLS in that order;
		// width 40 and height 30 give "SIZE 40 mm,30 mm\r\n", and copies 2 gives "PRINT 1,2\r\n".
		byte[] heat = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		sendBytes(heat);

		String strSize = "SIZE " + width + " mm" + "," + height + " mm\r\n";
		String strDirection = "DIRECTION 0,0\r\n";
		sendString(strSize);
		sendBytes(strDirection.getBytes());

		sendCompressedBitmap(bitmap);
		String strPrint = "PRINT " + 1 + "," + copies + "\r\n";
		sendBytes(strPrint.getBytes());
		sendBytes("CLS\r\n".getBytes());
	}

	public void sendSleep() {
		// Uses startsWith where the other model checks use contains, so only names that begin with
		// "B1_" get this command.
		if (model.startsWith("B1_")) {
			byte[] cmd = { 0x10, (byte) 0xff, 25 };
			sendBytes(cmd);
		}
	}

	public void sendSpeedA() {
		byte[] cmd = { 0x10, (byte) 0xff, 0x14 };
		sendBytes(cmd);
	}

	public void sendSpeedB() {
		byte[] cmd = { 0x10, (byte) 0xff, 0x15 };
		sendBytes(cmd);
	}

	public void sendWakeUp() {
		// Models in neither group receive no wake-up bytes.
		if (model.contains("B1_") || model.contains("B2_")
				|| model.contains("B3_") || model.contains("D1_")
				|| model.contains("D2_") || model.contains("D3_")
				|| model.contains("D11_") || model.contains("D12_")
				|| model.contains("F1_") || model.contains("L2_")
				|| model.contains("L3PLUS") || model.contains("F3_")
				|| model.contains("P1_") || model.contains("P2_")
				|| model.contains("P3_") || model.contains("P12_")
				|| model.contains("L12_") || model.contains("Z1_")
				|| model.contains("Z2_") || model.contains("Z3_")) {
			byte[] cmd = { 0x10, (byte) 0xff, (byte) 0xf9 };
			sendBytes(cmd);
		} else if (model.contains("ZP201") || model.contains("Y3_")
				|| model.contains("Y2_") || model.contains("ZP202_")
				|| model.contains("ZP301_")) {
			byte[] cmd = { 0x1f, 0x11, 0x51 };
			sendBytes(cmd);
		}

	}

	public void sendCalibrate() {
		byte[] cmd = { 0x10, (byte) 0xff, (byte) 0xf2 };
		sendBytes(cmd);
	}

	public void sendRasterImage(Bitmap bitmap, int mode) {
		// the mode is checked as a byte, as it is sent
		if ((byte) mode < 0 || (byte) mode > 3) {
			mode = 0;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int wi = width;
		// Pixel width is rounded up to whole bytes: 100 pixels become 13 bytes, and the last byte
		// fills only its top four bits.
		if (width % 8 != 0) {
			width = width / 8 + 1;
		} else {
			width = width / 8;
		}
		byte[] cmd = new byte[8];
		cmd[0] = 29;
		cmd[1] = 118;
		cmd[2] = 48;
		cmd[3] = (byte) mode;
		// Width and height are sent low byte first: a height of 300 gives 44 then 1.
		cmd[4] = (byte) (width % 256);
		cmd[5] = (byte) (width / 256);
		cmd[6] = (byte) (height % 256);
		cmd[7] = (byte) (height / 256);

		// Rows go out top to bottom; the leftmost pixel of each group of eight is the 0x80 bit,
		// and padding bits past the pixel width stay 0.
		byte[] data = new byte[width * height];
		int index = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				byte a = 0;
				for (int k = 0; k < 8; k++) {
					if (j * 8 + k < wi) {
						int color = bitmap.getPixel(j * 8 + k, i);
						int r = Color.red(color);
						int g = Color.green(color);
						int b = Color.blue(color);
						// A pixel prints as black when the plain average of red, green and blue is
						// below 200; alpha does not take part.
						int value = (r + g + b) / 3;
						// Yellow (255, 255, 0) averages 170 and prints black; pure white averages
						// 255 and stays clear.
						if (value < 200) {
							a |= 0x80 >> k;
						}
					}
				}
				data[index++] = a;

			}
		}
		sendBytes(cmd);
		sendBytes(data);
	}

	public void sendCompressedBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int wi = width;
		// The header carries width in bytes while BitmapCodec receives the pixel width kept in wi.
		if (width % 8 != 0) {
			width = width / 8 + 1;
		} else {
			width = width / 8;
		}

		byte[] data = BitmapCodec.toMonoBytes(bitmap, wi, height);
		// The length field below counts the encoded bytes, not the raw bitmap.
		data = Code941.code(data);

		// Width 100, height 50 and 812 encoded bytes give "BITMAP 0,0,13,50,3,812,", followed by
		// the data and a CRLF.
		String s = "BITMAP 0,0," + width + "," + height + ",3," + data.length + ",";
		byte[] head;
		byte[] end = new byte[0];
		try {
			head = s.getBytes("gb2312");
			end = "\r\n".getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			head = null;
		}

		byte[] b = new byte[head.length + data.length];
		System.arraycopy(head, 0, b, 0, head.length);
		System.arraycopy(data, 0, b, head.length, data.length);

		// Header, data and CRLF are joined and sent as one write.
		byte[] dd = new byte[b.length + end.length];
		System.arraycopy(b, 0, dd, 0, b.length);
		System.arraycopy(end, 0, dd, b.length, end.length);

		sendBytes(dd);
	}

	public void sendEscBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Monochrome conversion and compression use the pixel width; only after that is width
		// turned into bytes for the header.
		byte[] data = BitmapCodec.toMonoBytes(bitmap, width, height);

		data = Compress.codeESC(data);
		if (width % 8 == 0) {
			width = width / 8;
		} else {
			width = width / 8 + 1;
		}
		byte[] cmd = new byte[10];
		cmd[0] = 31;
		cmd[1] = 16;
		// Unlike the raster header, this one sends width and height high byte first, and the
		// compressed length as four bytes high first: 384 pixels give 0 then 48.
		cmd[2] = (byte) (width / 256);
		cmd[3] = (byte) (width % 256);
		cmd[4] = (byte) (height / 256);
		cmd[5] = (byte) (height % 256);
		cmd[6] = (byte) ((data.length >> 24) & 0xff);
		cmd[7] = (byte) ((data.length >> 16) & 0xff);
		cmd[8] = (byte) ((data.length >> 8) & 0xff);
		cmd[9] = (byte) (data.length & 0xff);

		// Header and compressed data are joined and go out in a single write.
		sendBytes(PrinterUtils.concat(cmd, data));
	}

	public void sendRasterF2(Bitmap bitmap, int mode) {
		// Builds the same header and packed rows as sendRasterImage, but passes the rows through
		// F2Function.F2Data and sends them as a second write.
		if ((byte) mode < 0 || (byte) mode > 3) {
			mode = 0;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int wi = width;
		if (width % 8 != 0) {
			width = width / 8 + 1;
		} else {
			width = width / 8;
		}

		byte[] cmd = new byte[8];
		cmd[0] = 29;
		cmd[1] = 118;
		cmd[2] = 48;
		cmd[3] = (byte) mode;

		cmd[4] = (byte) (width % 256);
		cmd[5] = (byte) (width / 256);
		cmd[6] = (byte) (height % 256);
		cmd[7] = (byte) (height / 256);

		byte[] data = new byte[width * height];
		int index = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				byte a = 0;
				for (int k = 0; k < 8; k++) {
					if (j * 8 + k < wi) {
						int color = bitmap.getPixel(j * 8 + k, i);
						int r = Color.red(color);
						int g = Color.green(color);
						int b = Color.blue(color);
						int value = (r + g + b) / 3;
						if (value < 200) {
							a |= 0x80 >> k;

						}
					}
				}
				data[index++] = a;
			}
		}

		sendBytes(cmd);
		byte[] d = F2Function.F2Data(data);
		sendBytes(d);
	}

	public String timestamp() {
		// Milliseconds since the epoch as a decimal string.
		return String.valueOf(System.currentTimeMillis());
	}

	public void printRaster(byte[] data, int height, int width, int mode) {
		// Takes height before width, the same order as sendRasterBlock.
		sendRasterBlock(data, height, width, mode);
	}

	public void sendRasterBlock(byte[] data, int height, int width, int mode) {
		// data must already be packed, one bit per pixel with rows rounded up to whole bytes; it
		// goes out exactly as given, and nothing checks it against the header.
		if ((byte) mode < 0 || (byte) mode > 3) {
			mode = 0;
		}
		if (width % 8 != 0) {
			width = width / 8 + 1;
		} else {
			width = width / 8;
		}

		byte[] cmd = new byte[8];
		cmd[0] = 29;
		cmd[1] = 118;
		cmd[2] = 48;

		cmd[3] = (byte) mode;

		cmd[4] = (byte) (width % 256);
		cmd[5] = (byte) (width / 256);
		cmd[6] = (byte) (height % 256);
		cmd[7] = (byte) (height / 256);

		sendBytes(cmd);
		sendBytes(data);
	}

	public boolean isConnected() {
		// Reads the connection flag directly, so during onBluetoothDisconnected it still reports
		// true.
		return printer.connected;
	}

	boolean sendString(String value) {
		// Returns false for null or an encoding failure, otherwise the result of the write.
		if (value != null) {
			byte[] data;
			try {
				data = value.getBytes("GB2312");
				return sendBytes(data);
			} catch (UnsupportedEncodingException e) {
				return false;
			}
		}
		return false;
	}

	public boolean sendBytes(byte[] bs) {
		// Writes the whole array in one call and returns the write result.
		return printer.write(bs, 0, bs.length);
	}

	public boolean queryStatus() {
		// Returns false without writing when not connected; otherwise the reply is tagged 0xa0.
		if (printer.connected) {
			lastCommand = 0xa0;
			byte[] cmd = { 0x10, (byte) 0xff, 0x40 };
			printer.flush();
			return printer.write(cmd, 0, 3);
		}
		return false;
	}

	public byte[] readResponse() {
		// Both read methods call printer.read: this one passes a fixed 1000, readBytes passes the
		// caller's value.
		return printer.read(1000);
	}

	public byte[] readBytes(int num) {
		return printer.read(num);
	}

// 测试机器是否准备好
	public boolean verifyChecksum() {
		if (printer.connected) {
			// Sends a random byte and expects back a value built from its two nibbles: 0x36 has
			// high 3 and low 6, OR 7 and AND 2, so 0x72 is expected.
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = (byte) 0xff;
			int check = new Random().nextInt(256);
			int high = check >> 4;
			int low = check & 15;

			// value the printer is expected to answer with
			int expected = ((high | low) << 4) | (high & low);
			cmd[3] = (byte) check;

			printer.flush();
			if (!printer.write(cmd, 0, cmd.length))
				return false;
			byte[] temp;
			// Reads the reply directly, waiting on printer.read with 2000; only the first byte is
			// compared.
			if ((temp = printer.read(2000)) == null) {
				Log.e("getresult", "NULL");
				return false;
			}
			Log.e("getresult", bytesToHex(temp) + "  " + expected);
			return temp[0] == (byte) expected;
		}

		return false;
	}

	public void setHeatLevel() {
		// Nothing is sent when not connected or when no branch matches; the first matching branch
		// wins, and the groups differ only in the last byte.
		if (printer.connected) {
			if (model.contains("B1_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 4 };
				sendBytes(cmd);
			} else if (model.contains("B2_") || model.contains("B3_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 5 };
				sendBytes(cmd);
			} else if (model.contains("D1_") || model.contains("D2_")
					|| model.contains("D3_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 10 };
				sendBytes(cmd);
			} else if (model.contains("D11_") || model.contains("D12_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 12 };
				sendBytes(cmd);
			} else if (model.contains("F1_") || model.contains("F3_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 15 };
				sendBytes(cmd);
			} else if (model.contains("P1_") || model.contains("P2_")
					|| model.contains("P3_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 6 };
				sendBytes(cmd);
			} else if (model.contains("L11_") || model.contains("P11_")
					|| model.contains("P12_") || model.contains("L12_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 2 };
				sendBytes(cmd);
			} else if (model.contains("Z1_") || model.contains("Z2_")
					|| model.contains("Z3_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 7 };
				sendBytes(cmd);
			} else if (model.contains("L2_") || model.contains("L3PLUS")
					|| model.contains("Luckp_L1_") || model.contains("F2_")
					|| model.contains("ZP201") || model.contains("Kodak Label_") 
					|| model.contains("Y3_")
					|| model.contains("Y2_")
					|| model.contains("ZP202_")
					|| model.contains("ZP301_")) {
				byte cmd[] = { 0x10, (byte) 255, (byte) 241, 3 };
				sendBytes(cmd);
			}
		}
	}

	public void setAutoCalibrate() {
		if (printer.connected) {
			// Uses the same three-byte prefix as setHeatLevel, with 0x45 as the last byte.
			byte cmd[] = { 0x10, (byte) 255, (byte) 241, 0x45 };
			sendBytes(cmd);
		}
	}

	void setPrintWidth(int totalDots) {
		byte cmd[] = new byte[5];
		cmd[0] = 0x10;
		cmd[1] = (byte) 0xff;
		cmd[2] = 0x12;
		// Dots are sent high byte first: 384 gives 1 then 128, and values above 65535 lose their
		// upper bits.
		cmd[3] = (byte) (totalDots / 256);
		cmd[4] = (byte) (totalDots % 256);
		sendBytes(cmd);
	}

// 可以设置打印机的打印浓度
	void setPrintDensity(int d) {
		byte cmd[] = new byte[5];
		cmd[0] = 0x10;
		cmd[1] = (byte) 0xff;
		cmd[2] = 16;
		cmd[3] = 0x00;
		// d is cast to a byte, so only its low 8 bits are sent.
		cmd[4] = (byte) d;
		sendBytes(cmd);
	}

	void sendModelMode() {
		// The ZP201 and Y group gets a three-byte 0x1f command; every other model gets the 0x10
		// 0xff 0xf6 form.
		if (model.contains("ZP201") || model.contains("Y3_")
				|| model.contains("Y2_") || model.contains("ZP202_")
				|| model.contains("ZP301_")) {
			byte cmd[] = { 0x1f, 0x11, 0x50 };
			sendBytes(cmd);
		} else {
			byte cmd[] = new byte[3];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = (byte) 0xf6;

			sendBytes(cmd);
		}
	}

//查询打印机模式
	public void sendQueryMode() {
		// This and the task commands below do nothing when not connected, flush before writing and
		// discard the write result.
		if (printer.connected) {
			lastCommand = 0xa1;
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x50;
			cmd[3] = (byte) 0xf1;

			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendStopTask() {
		// Sets no tag, so its reply carries whatever code lastCommand holds at that moment.
		if (printer.connected) {
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x50;
			cmd[3] = (byte) 0xf0;
			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendStartTask() {
		if (printer.connected) {
			lastCommand = 0xa2;
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x30;
			cmd[3] = 0x11;
			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendPauseTask() {
		if (printer.connected) {
			lastCommand = 0xa3;
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x30;
			cmd[3] = 0x12;
			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendLowPower() {
		if (printer.connected) {
			lastCommand = 0xa4;
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x30;
			cmd[3] = 0x10;
			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendZeroPadding() {
		if (printer.connected) {
			lastCommand = 0xa5;
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x20;
			cmd[3] = (byte) 0xf1;

			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendShutdown() {
		if (printer.connected) {
			lastCommand = 0xa6;
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x20;
			cmd[3] = (byte) 0xf2;
			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendCommandF0() {
		if (printer.connected) {
			lastCommand = 0xa7;
			byte cmd[] = new byte[4];
			cmd[0] = 0x10;
			cmd[1] = (byte) 0xff;
			cmd[2] = 0x20;
			cmd[3] = (byte) 0xf0;
			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void resetSettings() {
		if (printer.connected) {
			// Sets the default tag explicitly.
			lastCommand = 0xa9;
			byte cmd[] = new byte[3];
			cmd[0] = 0x1F;
			cmd[1] = 0x70;
			cmd[2] = 0x00;
			printer.flush();
			printer.write(cmd, 0, cmd.length);
		}
	}

	public void sendSettings(int m, int n) {
		if (printer.connected) {
			lastCommand = 0xaf;
			byte[] cmd = null;
			try {
				cmd = new byte[4];
				cmd[0] = 0x1F;
				cmd[1] = 0x70;
				// Any n other than 1 sends 2; m is cast to a byte. Exceptions are caught and
				// ignored.
				cmd[2] = (byte) ((n == 1) ? 1 : 2);
				cmd[3] = (byte) m;
				printer.flush();
				printer.write(cmd, 0, cmd.length);
			} catch (Exception e) {
			}

		}
	}

	public void sendEscH() {
		if (printer.connected) {
			// Uses the tag 0xaf, which sendSettings and sendConfigG also use.
			lastCommand = 0xaf;
			try {
				byte[] cmd = new byte[2];
				cmd[0] = 0x1B;
				cmd[1] = 0x68;
				printer.flush();
				printer.write(cmd, 0, cmd.length);
			} catch (Exception e) {
			}
		}
	}

}
