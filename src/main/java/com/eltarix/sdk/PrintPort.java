package com.eltarix.sdk;

/**
 * The port that FirmwareUpdater talks through: a printer link whose replies are only kept for
 * readData. Connect it to the printer's address before handing it on.
 */
public class PrintPort extends PrinterConnection {

	public static boolean isDebug = false;

	public PrintPort(OnInforListener listener) {
		super(listener);
	}

	/**
	 * Nothing is done with incoming data here; it still queues for readData.
	 */
	@Override
	public void onData(byte[] data) {
	}

	public boolean portSendCmd(byte[] cmd) {
		return write(cmd, 0, cmd.length);
	}

	/**
	 * Null after timeout ms without data.
	 */
	public byte[] readData(int timeout) {
		return read(timeout);
	}
}
