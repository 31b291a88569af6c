package com.eltarix.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙串口连接. The RFCOMM link to the printer: what the printer sends is read on a background
 * thread, handed to onData and kept for read.
 */
public abstract class PrinterConnection {

	/**
	 * The standard Serial Port Profile UUID.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public volatile boolean connected = false;
	private final OnInforListener listener;
	private volatile BluetoothSocket socket;
	private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

	public PrinterConnection(OnInforListener listener) {
		this.listener = listener;
	}

	public abstract void onData(byte[] data);

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	private void inform(String infor) {
		if (listener != null) {
			listener.onInfor(infor);
		}
	}

	/**
	 * Gives up after timeout ms: the socket is closed then, which ends its connect.
	 */
	public boolean connect(String macAddress, int timeout) {
		final BluetoothSocket s;
		// A daemon timer, so a pending guard never keeps the process alive.
		Timer guard = new Timer(true);
		try {
			s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			// If connect is still blocked after timeout ms, closing the socket makes it throw
			// IOException, which reports failure.
			guard.schedule(new TimerTask() {
				@Override
				public void run() {
					closeQuietly(s);
				}
			}, timeout);
			s.connect();
			// Cancelled as soon as connect returns, so the guard does not later close a link that
			// opened.
			guard.cancel();
			// Replies left from an earlier link are dropped before new data is read.
			received.clear();
			// Set before the reader starts, because the reader tears down the link only while
			// socket is still its own s.
			socket = s;
			connected = true;
			startReading(s, s.getInputStream());
		} catch (IOException | RuntimeException e) {
			guard.cancel();
			inform("connect failed: " + macAddress + ": " + e.getMessage());
			return false;
		}
		inform("connected: " + macAddress);
		return true;
	}

	private void startReading(final BluetoothSocket s, final InputStream in) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						// A copy, because buf is reused by the next read.
						byte[] data = Arrays.copyOf(buf, n);
						received.add(data);
						onData(data);
					}
				} catch (IOException e) {
					// the link is gone
				}
				// After disconnect or a newer connect, the old reader ends quietly and leaves the
				// current link and listener alone.
				if (socket == s) {
					socket = null;
					connected = false;
					closeQuietly(s);
					inform("connection lost");
				}
			}
		}, "printer-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private static void closeQuietly(BluetoothSocket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public void disconnect() {
		BluetoothSocket s = socket;
		// Cleared before closing, so the reader that fails on the closed socket does not also
		// report "connection lost".
		socket = null;
		connected = false;
		if (s != null) {
			try {
				s.getOutputStream().close();
			} catch (IOException e) {
				// the socket is closed below all the same
			}
			closeQuietly(s);
			inform("disconnected");
		}
	}

	public void close() {
		disconnect();
		// Unlike disconnect, also drops replies not read yet.
		received.clear();
	}

	/**
	 * Drops what came in and was not read yet.
	 */
	public void flush() {
		received.clear();
	}

	public boolean write(byte[] bs, int off, int len) {
		BluetoothSocket s = socket;
		// Writing on a closed link gives false; it does not throw.
		if (!connected || s == null) {
			return false;
		}
		try {
			OutputStream out = s.getOutputStream();
			out.write(bs, off, len);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Waits up to timeout ms for data; null when nothing came.
	 */
	public byte[] read(int timeout) {
		try {
			return received.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller.
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
