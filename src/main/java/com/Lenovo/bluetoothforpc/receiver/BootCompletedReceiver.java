/*
 * Handles boot, screen-on and shutdown broadcasts to start or stop the app's own Bluetooth control
 * service. On boot or screen-on it reads a saved device address. If the address is valid, it
 * starts the service with one of two actions, chosen by whether the adapter is already on, and
 * passes the address along. On shutdown it adds current mobile byte counts to a stored total,
 * records an end time and counts in the database, writes a log line and stops the service.
 */
package com.Lenovo.bluetoothforpc.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.Lenovo.bluetoothforpc.dao.DbManager;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;
import com.Lenovo.bluetoothforpc.utils.NetStat;

public class BootCompletedReceiver extends BroadcastReceiver implements
		IConstants {

	private static final String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";

	private static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	private static final String TAG = "BootCompletedReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_BOOT) || intent.getAction().equals(Intent.ACTION_SCREEN_ON) ) {
			Toast.makeText(context, "接收到了我定义的广播", Toast.LENGTH_SHORT).show();
			// 开机自启动
			String mac = CommonUtil.readMac(context);
			// Both checks must pass, or the service is skipped and a warning is logged. For
			// example, 00:11:22:aa:bb:cc fails checkBluetoothAddress, which accepts only
			// upper-case hex with colons.
			if ((!TextUtils.isEmpty(mac)) && BluetoothAdapter.checkBluetoothAddress(mac)) {
				// With the adapter on, the boot action is sent; otherwise the enableBT action is
				// sent with the same address.
				if (checkBluetoothEnable()) {
					gotoService(context,
							"com.Lenovo.bluetoothforpc.service.BluetoothControlService.boot",
							mac);
				}else{
					gotoService(context,
							"com.Lenovo.bluetoothforpc.service.BluetoothControlService.enableBT",
							mac);
				}
			}else{
				Log.w(TAG, "not goto service " + mac);
			}
		}else if (intent.getAction().equals(ACTION_SHUTDOWN)) {
			Log.w(TAG, "action shutdown");
			long RxTx = CommonUtil.getMobileDataInfo(context);
			// Adds the current received and sent mobile bytes to the total stored earlier; for
			// example, a stored 1000 with 200 received and 300 sent saves 1500.
			long saveRxTx = RxTx+NetStat.getMobileRxBytes()+NetStat.getMobileTxBytes();
			Log.w(TAG, "action shutdown saveRxTx:"+saveRxTx);
			CommonUtil.saveMobileDataInfo(context, saveRxTx );
			DbManager mDbManager = new DbManager(context);
			mDbManager.updateEnd(CommonUtil.getCurrentTime(),
					TrafficStats.getMobileRxBytes(),
					TrafficStats.getMobileTxBytes());
			// The manager is created for this one broadcast, so it is closed straight after its
			// single update.
			mDbManager.close();
			CommonUtil.writeLogToFile("action shutdown");
			finishService(context, "com.Lenovo.bluetoothforpc.service.BluetoothControlService");
		}
	}

	/**
	 * setPackage makes the action intent explicit to this app, which newer platform releases
	 * require for service intents.
	 */
	private void finishService(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		context.stopService(intent);
	}

	/**
	 * The address travels under the scan_mac_key extra, and the service has to read it by that
	 * same key.
	 */
	private void gotoService(Context context, String action, String mac) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra("scan_mac_key", mac);
		context.startService(intent);
	}

	/**
	 * Returns false both when the device has no adapter and when Bluetooth is off, so the caller
	 * sends enableBT in either case.
	 */
	private boolean checkBluetoothEnable() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				return true;
			}
		}
		return false;
	}
	
	private void enableBT() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.enable();
	}
}
