/*
 * Runs the main screen: it shows the saved PC name, a spinner of stored PC user names, and lock
 * and unlock buttons that send action intents to this app's service, each carrying the saved MAC.
 * onCreate reads the MAC, resolves the device name and registers a receiver whose connection
 * broadcasts toggle the unlock icon and a saved flag. It then either shows the update dialog or
 * starts a background version check, whose result returns through mHandler. Updates download with
 * xUtils HttpUtils to DOWNLOAD_SDCARD_APP_PATH. installAPk opens the installer only when the
 * archive's package name and signature set match this app.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.download.DownLoadAPP;
import com.Lenovo.bluetoothforpc.runable.CheckAppVersonRunable;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.DialogUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;
import com.Lenovo.bluetoothforpc.utils.SPUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity implements OnClickListener, IConstants {
	private static final String TAG = "MainActivity";

	private Spinner spinnerADD, spinnerSW;
	private Button button_setting;
	private ImageView image_icon_unlock;
	private TextView text_main;
	private TextView viewADD, viewSW;
	Button button_lock, button_unlock;
	private ArrayAdapter<String> adapter;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Starts empty and is filled in onCreate. It is sent as the "scan_mac_key" extra on every
	 * service intent and is set to null in onDestroy.
	 */
	private String mMac = "";
	private String mName = "";

	/**
	 * mState moves between these two values in onResume and onPause. showDownLoadDialog reads it
	 * so that no dialog is built while the activity is paused.
	 */
	static final int STATE_RUN = 1;
	static final int STATE_PAUSE = 2;

	private int mState;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.view_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_title);
		// The tracker is initialised here, before onResume calls trackResume.
		AnalyticsTracker.getInstance().smartInitialize(this);

		// The MAC must be read before getName, which resolves the device from it, and before any
		// gotoService call, which sends it.
		mMac = CommonUtil.readMac(this);
		getName();

		init();

		initTitle();

		registerReceiver();

		mState = STATE_RUN;

		Bundle bundle = getIntent().getExtras();
		// Stays false when there are no extras; getBoolean also returns false when the
		// "DirectInstall" key is absent.
		Boolean installDirect = false;
		if (bundle != null)
		{
			installDirect = bundle.getBoolean("DirectInstall");
		}

		// Exactly one of the two runs. A direct-install launch skips the version check and goes
		// straight to the update prompt.
		if (installDirect) {
			showDownLoadDialog();
		} else {
			checkVersion();
		}

		// 后台程序，服务开启
		gotoService("com.Lenovo.bluetoothforpc.service.BluetoothControlService.check");
	}
	private void initTitle() {
		button_setting = (Button)findViewById(R.id.button_title);
		button_setting.setOnClickListener(this);
	}

	private void init(){
		text_main = (TextView)findViewById(R.id.text_main);
		image_icon_unlock = (ImageView)findViewById(R.id.image_icon_unlock);
		// If this name is empty, setConnectText falls back to the last name saved under
		// "save_pc_name".
		String defName = CommonUtil.getPcUserName(this);
		setConnectText(defName);

		viewADD = (TextView) findViewById(R.id.spinnerText);
		viewSW = (TextView) findViewById(R.id.spinnerText1);
		spinnerADD = (Spinner) findViewById(R.id.Spinner01);
		spinnerSW = (Spinner) findViewById(R.id.Spinner02);

		viewSW.setText("switch user name ");
		initSpinnerSwitch();

		button_lock = (Button)findViewById(R.id.button_lock);
		button_lock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoService("com.Lenovo.bluetoothforpc.service.BluetoothControlService.lock");
			}
		});

		button_unlock = (Button)findViewById(R.id.button_unlock);
		button_unlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoService("com.Lenovo.bluetoothforpc.service.BluetoothControlService.unlock");
			}
		});
	}
	private void gotoBindPcActivity(){
		Intent intent = new Intent(MainActivity.this, BindPcActivity.class);
		startActivity(intent);
		finish();
	}
	private void showVersionTips() {
		if (!CommonUtil.getSpBoolean(this, "is_show_version_tip")){
			String strPlsset = getResources().getString(R.string.tip_system_version);
			CommonUtil.showInfoDialog(this, strPlsset, getResources().getString(R.string.dialog_title_hasMac), getResources().getString(R.string.notice_dialog_button), null);
			CommonUtil.saveSpBoolean(this, "is_show_version_tip", true);
		}
	}

	/**
	 * Fills spinnerADD, not spinnerSW, from the stored name set, in the set's iteration order. A
	 * null or empty set gives an empty spinner.
	 */
	private void initSpinnerSwitch() {
		List<String> mList = new ArrayList<String>();
		Set<String> namesSets = CommonUtil.getPcUserNames(MainActivity.this);
		if (namesSets != null && namesSets.size()>0){
			String [] userNamesA = namesSets.toArray(new String[namesSets.size()]);
			for (int i=0;i<userNamesA.length;i++){
				Log.v(TAG, "-----"+userNamesA[i]);
				mList.add(userNamesA[i]);
			}
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mList);// 选择的数据项
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerADD.setAdapter(adapter);
		spinnerADD.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinnerADD.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置连接的蓝牙设备名称
	 * @param deviceName
	 */
	private void setConnectText(String deviceName){
		// text_main is assigned at the start of init, so calls made before init change nothing.
		if (text_main != null){
			String name = deviceName;
			// An empty name shows the stored "save_pc_name" value, or "" if none was stored. A
			// non-empty name, for example "DESK-01", is saved first and then shown, so it becomes
			// the fallback for later empty names.
			if (TextUtils.isEmpty(name)){
				name = SPUtils.getString(this, "save_pc_name", "");
			}else {
				SPUtils.saveString(this, "save_pc_name", name);
			}
			text_main.setText(name);
		}
	}

	private void registerReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.getUserName");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.connected");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.connectFail");

		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.hasConnected");//已经连接过
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.noConnected");//没有连接过
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.lost");//丢失
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.disconnect");

		intentFilter.addAction("com.Lenovo.bluetoothforpc.finishpc");
		intentFilter.addAction("action.broadcast.show.version.dialog");
		// Registration goes through CommonUtil, but onDestroy removes the receiver with the
		// activity's own unregisterReceiver.
		CommonUtil.registerAppReceiver(this, mReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		String strDes = "onDestroy MainActivity";
		Log.w(TAG, strDes);
		CommonUtil.writeLogToFile(strDes);
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The catch keeps onDestroy from failing in that case.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mMac = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mState = STATE_RUN;

		// The icon is restored from the flag the receiver saves, so its state survives leaving and
		// returning to this screen.
		if(SPUtils.getBoolean(this, "is_show_break_show", false)){
			image_icon_unlock.setVisibility(View.VISIBLE);
		}else{
			image_icon_unlock.setVisibility(View.INVISIBLE);
		}
		AnalyticsTracker.getInstance().trackResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mState = STATE_PAUSE;
		AnalyticsTracker.getInstance().trackPause(this);
	}

	/**
	 * setPackage limits the action intent to this app's package; Android rejects fully implicit
	 * service intents from API 21 on. Every call sends the current mMac, which may be empty.
	 */
	private void gotoService(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("scan_mac_key", mMac);
		startService(intent);
	}
	private void finishService(String action) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {

		case R.id.action_settings:
			gotoSetting();
			break;
		default:
			break;
		}
		// The menu event is reported as handled for any item, including unknown ones.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_title:
			gotoSetting();
			break;
		default:
			break;
		}
	}
	private void gotoSetting(){
		Intent intent = new Intent(MainActivity.this, SettingActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Leaves mName unchanged when the MAC is empty or not a valid Bluetooth address. Otherwise it
	 * gets the default adapter on first use and takes the remote device's cached name, turning a
	 * null or empty name into "".
	 */
	private void getName(){
		if (TextUtils.isEmpty(mMac)) {
		} else {
			if (BluetoothAdapter.checkBluetoothAddress(mMac)) {
				if (mBluetoothAdapter == null) {
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMac);
				mName = device.getName();
				if (TextUtils.isEmpty(mName)){
					mName = "";
				}
			}
		}
	}

	/**
	 * connected and hasConnected hide the unlock icon and save false. connectFail, noConnected,
	 * lost and disconnect show it and save true. hasConnected also starts a search, and disconnect
	 * returns to WelcomeActivity. Passing mName to setConnectText shows the saved PC name whenever
	 * mName is empty.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.Lenovo.bluetoothforpc.pc.connected")) {
				image_icon_unlock.setVisibility(View.INVISIBLE);
				SPUtils.saveBoolean(MainActivity.this, "is_show_break_show", false);
				setConnectText(mName);
				Toast.makeText(MainActivity.this, getString(R.string.contect_success), Toast.LENGTH_SHORT).show();
			} else if (action.equals("com.Lenovo.bluetoothforpc.pc.connectFail")) {
				image_icon_unlock.setVisibility(View.VISIBLE);
				SPUtils.saveBoolean(MainActivity.this, "is_show_break_show", true);
			}else if (action.equals("com.Lenovo.bluetoothforpc.pc.hasConnected")) {
				image_icon_unlock.setVisibility(View.INVISIBLE);
				SPUtils.saveBoolean(MainActivity.this, "is_show_break_show", false);
				setConnectText(mName);
				gotoService("com.Lenovo.bluetoothforpc.service.BluetoothControlService.search");
			} else if (action.equals("com.Lenovo.bluetoothforpc.pc.noConnected")) {
				image_icon_unlock.setVisibility(View.VISIBLE);
				SPUtils.saveBoolean(MainActivity.this, "is_show_break_show", true);
				setConnectText(mName);
			}else if (action.equals("com.Lenovo.bluetoothforpc.pc.lost")) {
				image_icon_unlock.setVisibility(View.VISIBLE);
				SPUtils.saveBoolean(MainActivity.this, "is_show_break_show", true);
				setConnectText(mName);
			}else if (action.equals("com.Lenovo.bluetoothforpc.pc.disconnect")) {
				image_icon_unlock.setVisibility(View.VISIBLE);
				SPUtils.saveBoolean(MainActivity.this, "is_show_break_show", true);
				backtoReadyScanActivity();
			}else if(intent.getAction().equals("com.Lenovo.bluetoothforpc.pc.getUserName")) {
				// user name broadcasts are received but not handled here
			} else if (action.equals("com.Lenovo.bluetoothforpc.finishpc")) {
				finish();
			} else if (action.equals("action.broadcast.show.version.dialog")) {
				// The message is a fixed string shown through DialogUtil.
				DialogUtil.showDialog(MainActivity.this, "请打开数据流量,否则无法使用手机热点", true);
			}
		}
	};
	/**
	 * Opens WelcomeActivity and finishes this one, so the back key cannot return to a disconnected
	 * main screen.
	 */
	private void backtoReadyScanActivity(){
		Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * 查询当前版本
	 */
	private void checkVersion(){
		// The runnable runs off the UI thread and reports back through mHandler. mHandler is
		// created on the main thread, so handleMessage runs there.
		CheckAppVersonRunable checkAppVersonRunable = new CheckAppVersonRunable(
				this, "http://download.vendor.example/btlocker/btlocker-android-version.xml", mHandler);
		new Thread(checkAppVersonRunable).start();
	}

	/**
	 * 弹出是否自动更新的对话框
	 */
	private void showDownLoadDialog() {
		// If the activity is paused, the prompt is dropped, not deferred.
		if (mState == STATE_RUN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.update_dialog_title));
			builder.setMessage(getString(R.string.update_dialog_content));
			builder.setPositiveButton(getString(R.string.dialog_button_Confirm_bluetooth_desabled),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The confirm button starts the download on a new thread. That is why
					// download() posts its no-storage toast through runOnUiThread.
					new Thread() {
						@Override
						public void run() {
							download();
						}
					}.start();// 启动线程，下载最新版本
					dialog.dismiss();// 隐藏对话框
				}
			});
			builder.setNegativeButton(getString(R.string.dialog_button_Cancle_bluetooth_desabled),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();// 隐藏对话框
				}
			});
			Dialog dia = builder.create();
			dia.show();
		}
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// For message code 12, the version stored under "key_has_new_verson" is saved whatever
			// happens next. The download starts automatically only when auto-update is enabled and
			// a Wi-Fi network is connected.
			case 12:
				int newestVersion = msg.getData().getInt("key_has_new_verson");
				CommonUtil.setNewestVersion(MainActivity.this, newestVersion);

				if (CommonUtil.isAutoUpdateEnable(MainActivity.this) && isWiFiActive()) {
					download();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Selecting a name saves it as the PC user name and opens BindPcActivity, which finishes this
	 * screen.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener{
		// the spinner selects its first name by itself on its first layout; only a user's choice counts
		private boolean isFirstLayout = true;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (isFirstLayout) {
				isFirstLayout = false;
				return;
			}
			// The displayed label and the saved value both come from the current selection, not
			// from the position argument.
			viewADD.setText("add user name " + spinnerADD.getSelectedItem().toString());
			CommonUtil.savePcUserName(MainActivity.this, spinnerADD.getSelectedItem().toString());
			gotoBindPcActivity();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	/**
	 * 判断WIFI是否连接上
	 */
	public boolean isWiFiActive() {

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// Returns true at the first network whose type name is exactly "WIFI" and that is
			// connected. It returns false when the manager or the list is null or nothing matches.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected void download() {

		// Appending Math.random() makes each request URL different, for example "?0.4172", so
		// caches do not serve an earlier file.
		String javaUrl = "http://download.vendor.example/btlocker/bt.apk?" + Math.random();
		HttpUtils http = new HttpUtils();
		// The download only starts when external storage is mounted, since the target is
		// DOWNLOAD_SDCARD_APP_PATH.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 文件保存路径
			http.download(javaUrl, DOWNLOAD_SDCARD_APP_PATH, new RequestCallBack<File>() {

				@Override
				public void onSuccess(ResponseInfo<File> response) {
					// Installation is attempted only after a successful download; a failure is
					// told in a toast.
					installAPk();
				}

				@Override
				public void onFailure(HttpException exception, String strMsg) {
					Toast.makeText(getApplicationContext(), "更新下载失败", Toast.LENGTH_SHORT).show();
				}

				// 进度
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
				}
			});
		} else {
			// download() also runs on the update dialog's worker thread, which cannot show a toast
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "当前手机没有sd卡", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	protected void installAPk() {
		File apk = new File(DOWNLOAD_SDCARD_APP_PATH);
		// A downloaded file that fails the signature check is deleted before any installer is
		// launched.
		if (!isSignedLikeThisApp(apk)) {
			apk.delete();
			return;
		}
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		// The installer is opened with a file Uri and the package-archive MIME type.
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Returns true only if the archive can be parsed, has signatures, has this app's package name,
	 * and its signature set equals the installed app's. Sets ignore order and duplicates: {A,B}
	 * matches {B,A}, but {A,B} does not match {A}. A missing installed package returns false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Runs mDownloadRunnable on a new thread, which calls DownLoadAPP.storeToSdCard, then sleeps
	 * 3000 ms. Any exception is only printed.
	 */
	void downloadAndInstall() {
		new Thread(mDownloadRunnable).start();
	}

	Runnable mDownloadRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");

				DownLoadAPP da = new DownLoadAPP(MainActivity.this);
				da.storeToSdCard();
				Thread.sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
