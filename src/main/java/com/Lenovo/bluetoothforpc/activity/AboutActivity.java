/*
 * Shows the app version and whether an update is available, and lets the user tune a lock distance
 * offset on a seek bar. The offset is seeded from a saved value and sent to the background service
 * on every step change. onCreate reads the package info first, because the update check in init
 * compares its versionCode with the newest version stored through CommonUtil. Two receivers serve
 * this screen: the finish receiver lives from onCreate to onDestroy, and the connection receiver
 * is registered in onResume and removed in onPause. Most navigation starts another activity and
 * then finishes this one.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class AboutActivity extends Activity implements IConstants,
		OnClickListener {
	private TextView text_about_version;
	private TextView text_about_show;
	private TextView text_about_version_info;
	private TextView text_about_version_show;
	private RelativeLayout layout_about_show;
	private RelativeLayout layout_about_version;
	static final String TAG = "AboutActivity";
	/**
	 * The show row toasts only while this is false, and that click always resets it to false.
	 */
	private boolean scrollIsMove = false;
	private boolean hasNewVersion = false;
	/**
	 * Stays null if the package lookup fails, and checkHasNewVersion then reports no update.
	 */
	private PackageInfo mPackageInfo = null;
	private Button title_button_back;
	private TextView text_seekBar1;
	private SeekBar mseekBar;
	private BluetoothAdapter mBluetoothAdapter;
	private String mName;
	private ImageView statistics_button;
	private EditText et_send_traffic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.view_title_about);
		
		// Must run before init(), because checkHasNewVersion reads mPackageInfo.
		try {
			mPackageInfo = this.getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		initTitle();
		init();
		setVersion();
		registerReceiverFinish();
		getName();
	}

	/**
	 * Resolves the stored MAC to the remote device's name in mName, using "" when the device
	 * reports no name; an empty or malformed MAC leaves mName untouched.
	 */
	private void getName() {
		String mMac = CommonUtil.readMac(this);
		if (TextUtils.isEmpty(mMac) || !BluetoothAdapter.checkBluetoothAddress(mMac)) {

		} else {
			// The adapter is fetched lazily, and getRemoteDevice gets only an address that passed
			// checkBluetoothAddress, since it rejects invalid ones.
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMac);
			mName = device.getName();
			if (TextUtils.isEmpty(mName)) {
				mName = "";
			}
		}
	}

	private void init() {
		text_about_version = (TextView) findViewById(R.id.text_about_version);
		text_about_show = (TextView) findViewById(R.id.text_about_show);
		text_about_version_info = (TextView) findViewById(R.id.text_about_version_info);
		text_about_version_show = (TextView) findViewById(R.id.text_about_version_show);
		layout_about_show = (RelativeLayout) findViewById(R.id.layout_about_show);
		layout_about_version = (RelativeLayout) findViewById(R.id.layout_about_version);
		et_send_traffic = (EditText) findViewById(R.id.et_send_traffic);

		layout_about_show.setOnClickListener(this);
		layout_about_version.setOnClickListener(this);
		hasNewVersion = checkHasNewVersion();
		if (hasNewVersion) {
			text_about_version_info.setText(getString(R.string.about_version_up));
		} else {
			text_about_version_info
					.setText(getString(R.string.about_version_newest));
		}
		text_seekBar1 = (TextView) findViewById(R.id.text_seekBar1);
		mseekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Nine positions, 0..8, with 4 as the neutral middle that maps to an offset of 0.
		mseekBar.setMax(8);
		// The saved offset is converted back to a position, e.g. -12 / 6 + 4 = progress 2.
		int savedrssi = CommonUtil.readadjustLockDistance(this);
		setSeekBarText(savedrssi);
		// progress 0..8 maps to rssi offsets -24..24 in steps of 6
		mseekBar.setProgress(savedrssi / 6 + 4);
		// The listener is attached after setProgress, so restoring the saved value neither
		// relabels nor sends a distance message.
		mseekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int ProgressInt = seekBar.getProgress();
				// For example, progress 6 gives (6 - 4) * 6 = 12, labelled as far plus "2" and
				// sent to the service; drags fire this on every intermediate step.
				int rssi = (ProgressInt - 4) * 6;
				setSeekBarText(rssi);
				sendDistanceMessage(rssi);
			}
		});

	}

	/**
	 * Turns an offset into its step count, ignoring sign: 18 or -18 gives 3, and 24 gives 4.
	 */
	private int rssiToSimple(int rssi) {
		int sr = Math.abs(rssi);
		return (sr / 6);
	}

	/**
	 * The sign chooses between the far and near labels, a step count of 4 chooses the extreme
	 * label, and 0 shows the standard label; e.g. -24 shows nearest and 12 shows far followed by
	 * "2".
	 */
	private void setSeekBarText(int rssi) {
		if (rssi > 0) {
			if (rssiToSimple(rssi) == 4) {
				text_seekBar1.setText(getResources().getString(
						R.string.Lock_distance_furthest));
			} else {
				text_seekBar1.setText(getResources().getString(
						R.string.Lock_distance_far)
						+ rssiToSimple(rssi));
			}

		} else if (rssi < 0) {
			if (rssiToSimple(rssi) == 4) {
				text_seekBar1.setText(getResources().getString(
						R.string.Lock_distance_nearest));
			} else {
				text_seekBar1.setText(getResources().getString(
						R.string.Lock_distance_near)
						+ rssiToSimple(rssi));
			}
		} else {
			text_seekBar1.setText(getResources().getString(
					R.string.Lock_standard_distance));
		}
	}

	private void initTitle() {
		title_button_back = (Button) findViewById(R.id.button_title);
		title_button_back.setOnClickListener(this);
	}

	/**
	 * Does its own package lookup instead of using mPackageInfo, and skips the label if the view
	 * was not found.
	 */
	private void setVersion() {
		try {
			String pName = getPackageName();
			String versionName = getPackageManager().getPackageInfo(pName,
					PackageManager.GET_CONFIGURATIONS).versionName;
			if (text_about_version != null) {
				text_about_version.setText("" + versionName);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.statistics_button:
				 // Shows the trimmed text in a toast and passes it to the service under the
				 // test_data extra through the showScanNoti action.
				 String text = et_send_traffic.getText().toString().trim();
				 Toast.makeText(this, "发送:" + text, Toast.LENGTH_SHORT).show();
				
				 Intent intent2 = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.showScanNoti");
				 intent2.setPackage(getPackageName());
				 intent2.putExtra("test_data", text);
				 startService(intent2);
				 break;
			case R.id.layout_about_version:
				// Acts only when checkHasNewVersion found a newer stored version; MainActivity
				// receives a DirectInstall flag set to true.
				if (hasNewVersion) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("DirectInstall", true);
					Intent intent = new Intent(AboutActivity.this,
							MainActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.layout_about_show:
				if (scrollIsMove == false) {
					Toast.makeText(this, getString(R.string.building), Toast.LENGTH_SHORT).show();
				}
				scrollIsMove = false;
				break;
			case R.id.button_title:
				gotoSettingActivity();
				break;

			default:
				break;
		}
	}

	/**
	 * Back is redirected to SettingActivity instead of the default behaviour, the same as the
	 * title button.
	 */
	@Override
	public void onBackPressed() {
		gotoSettingActivity();
	}

	/**
	 * Sends a fixed msg extra to the service's sendMessage action; the intent is restricted to
	 * this package.
	 */
	private void sendDisconnectMessage() {
		Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.sendMessage");
		intent.setPackage(getPackageName());
		intent.putExtra("msg", "UPAI");
		startService(intent);
		Log.d("AboutActivity", "send disconnect message");
	}

	/**
	 * The dis value passed here is one of the seek bar offsets, -24..24 in steps of 6.
	 */
	private void sendDistanceMessage(int dis) {
		Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.distance");
		intent.setPackage(getPackageName());
		intent.putExtra("dis", dis);
		Log.d("AboutActivity", "sendDistanceMessage" + dis);
		startService(intent);
	}

	private void finishService(String cls) {
	}

	private void backtoReadyScanActivity() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	private void gotoSettingActivity() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Also listens for the finish action, so while resumed both receivers can react to it.
	 */
	private void register() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.hasConnected");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.noConnected");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.disconnect");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.finishpc");
		CommonUtil.registerAppReceiver(this, mReceiver, intentFilter);
	}

	private void registerReceiverFinish() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.Lenovo.bluetoothforpc.finishpc");
		CommonUtil.registerAppReceiver(this, mReceiverFinish, intentFilter);
	}

	/**
	 * Registered in onCreate through registerReceiverFinish and removed in onDestroy, so it can
	 * finish the screen even while it is paused.
	 */
	private final BroadcastReceiver mReceiverFinish = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.Lenovo.bluetoothforpc.finishpc")) {
				finish();
			}
		}
	};

	/**
	 * This receiver is registered in onResume and removed in onPause.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receiver action is " + action);
			// Order here: tell the service, clear the saved connect status and MAC, then return to
			// WelcomeActivity.
			if (action.equals("com.Lenovo.bluetoothforpc.pc.hasConnected")) {
				Log.d(TAG, "receiver has connected");

				sendDisconnectMessage();
				finishService("com.Lenovo.bluetoothforpc.service.BluetoothControlService");
				CommonUtil.saveConnectStatus(AboutActivity.this, false);
				CommonUtil.removeMac(AboutActivity.this);
				backtoReadyScanActivity();
			} else if (action.equals("com.Lenovo.bluetoothforpc.pc.noConnected")) {
				Log.d(TAG, "receiver has noconnected");

				// Records the disconnect status and closes this screen without starting another.
				CommonUtil.setDisconnectStatus(AboutActivity.this, true);
				finish();
			} else if (action.equals("com.Lenovo.bluetoothforpc.pc.disconnect")) {
				backtoReadyScanActivity();
			} else if (intent.getAction().equals("com.Lenovo.bluetoothforpc.finishpc")) {
				finish();
			}
		}
	};

	/**
	 * Example: versionCode 5 with a stored newest of 7 gives true; equal or lower stored values
	 * give false.
	 */
	private boolean checkHasNewVersion() {
		boolean hasNewVersion = false;
		if (mPackageInfo != null) {
			int saveNewestVersion = CommonUtil
					.readNewestVersion(AboutActivity.this);
			if (mPackageInfo.versionCode < saveNewestVersion) {
				hasNewVersion = true;
			} else {
				hasNewVersion = false;
			}
		}
		return hasNewVersion;
	}

	@Override
	protected void onResume() {
		super.onResume();
		register();

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregister();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiverFinish in onCreate; unlike unregister(), this call has no
		// try.
		unregisterReceiver(mReceiverFinish);
	}

	/**
	 * Wrapped in try so that an unregister failure is printed instead of thrown out of onPause.
	 */
	private void unregister() {
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
