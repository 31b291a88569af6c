package com.eltarix.sdk;

/**
 * The body of a background thread, such as FirmwareUpdater's transfer.
 */
public interface MyRunnable extends Runnable {
}
