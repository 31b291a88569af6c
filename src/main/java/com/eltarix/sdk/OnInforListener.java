package com.eltarix.sdk;

/**
 * Hears what happens on the printer link: connected, connect failed, disconnected, link lost.
 */
public interface OnInforListener {

	/**
	 * May be called on the printer-reader thread, not only on the caller's thread.
	 */
	void onInfor(String infor);
}
