package com.eltarix.sdk;

import android.content.BroadcastReceiver;

/**
 * 蓝牙广播接收器, BasePrinter registers an anonymous one for the Bluetooth state and ACL broadcasts.
 */
public abstract class MyBroadcastReceiver extends BroadcastReceiver {
}
