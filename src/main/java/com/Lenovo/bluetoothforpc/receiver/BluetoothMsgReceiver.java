/*
 * Declares a broadcast receiver whose onReceive does nothing with the intent. myReceive likewise
 * returns without reading its arguments, and none of the three fields is assigned here.
 */
package com.Lenovo.bluetoothforpc.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Lenovo.bluetoothforpc.utils.BluetoothUtils;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class BluetoothMsgReceiver extends BroadcastReceiver implements
		IConstants {

	private String mMac;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothUtils mBluetoothUtils;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public void myReceive(Context context, Intent intent) {

	}
}
