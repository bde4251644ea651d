/*
 * Shown after a bind attempt is abandoned, it displays the stored PC's Bluetooth name. Its button
 * and the back key do the same things in the same order: send a fixed message to the background
 * service, forget the stored MAC, and move to CaptureActivity.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class BindPcFailActivity extends Activity implements IConstants,
		OnClickListener {
	
	private TextView text_bind_fail;
	private Button button_bind_fail;
	private BluetoothAdapter mBluetoothAdapter;
	private String mMac;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bind_fail);
		init();
		// The MAC must be read before getName, which uses it to look up the device.
		mMac = CommonUtil.readMac(this);
		getName();
	}

	/**
	 * An empty or malformed MAC leaves the label unchanged; a device with no name sets it to "".
	 */
	private void getName() {
		if (TextUtils.isEmpty(mMac) || !BluetoothAdapter.checkBluetoothAddress(mMac)) {
		} else {
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMac);
			String name = device.getName();
			if (TextUtils.isEmpty(name)) {
				name = "";
			}
			text_bind_fail.setText(name);
		}
	}

	private void init() {
		text_bind_fail = (TextView) findViewById(R.id.text_bind_fail);
		button_bind_fail = (Button) findViewById(R.id.button_bind_fail);
		button_bind_fail.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bind_fail:
			sendDisconnect();
			CommonUtil.removeMac(this);
			disconnect();
			gotoCaptureActivity();
			break;

		default:
			break;
		}
	}

	/**
	 * Back is not a plain dismissal: it repeats the button's disconnect-and-forget sequence.
	 */
	@Override
	public void onBackPressed() {
		sendDisconnect();
		CommonUtil.removeMac(this);
		disconnect();
		gotoCaptureActivity();
	}

	private void sendDisconnect() {
		Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.sendMessage");
		intent.setPackage(getPackageName());
		intent.putExtra("msg", "UPAI");
		startService(intent);
	}

	private void disconnect() {
	}

	private void gotoCaptureActivity() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
		finish();
	}
}
