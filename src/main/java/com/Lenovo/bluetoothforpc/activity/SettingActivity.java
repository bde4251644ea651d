/*
 * Settings screen for the saved PC link, with an auto-update switch, about and feedback entries,
 * and a disconnect action. onCreate builds the custom title, wires the rows, then reads the saved
 * address to find the remote device name that the disconnect dialog shows. Confirming the dialog
 * sends package-scoped intents to the app's control service. mReceiver, live only between onResume
 * and onPause, handles the connection broadcasts by clearing the stored link and switching
 * screens. mReceiverFinish stays registered until onDestroy, so a finish broadcast still closes
 * the screen while it is paused.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.overwrite.dialog.DialogDisconnect;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.Locale;

public class SettingActivity extends Activity implements View.OnClickListener,IConstants{
	private static final String TAG = "SettingActivity";
	private Button title_button_back;
	private TextView text_title;
	private Switch switch_setting_autoUp;
	private RelativeLayout layout_setting_about;
	private RelativeLayout layout_setting_feedback;
	private RelativeLayout layout_setting_disconnect;
	private TextView text_setting_about;
	private TextView text_setting_feedback;
	private TextView text_setting_disconnect;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Name of the device at the saved address, set by getName. It stays null when no valid address
	 * is saved, and an unknown or empty name becomes the empty string.
	 */
	private String mName;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be applied after it, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_title_about); 
		
		initTitle();
		
		init();
		
		getName();
	}
	
	private void getName(){
		String mMac = CommonUtil.readMac(this);
		// getRemoteDevice rejects a malformed address with an exception, so the address is
		// validated first; without one, mName keeps its prior value.
		if (TextUtils.isEmpty(mMac) || !BluetoothAdapter.checkBluetoothAddress(mMac)) {	
			return;
		}
		if(mBluetoothAdapter == null){
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMac);	
		// getName can return null when the adapter does not know the name yet, hence the fallback
		// below.
		mName = device.getName();
		if(TextUtils.isEmpty(mName)){
			mName = "";
		}
	}
	
	private void initTitle() {
		title_button_back = (Button)findViewById(R.id.button_title);
		text_title = (TextView)findViewById(R.id.text_title);
		title_button_back.setOnClickListener(this);
		text_title.setText(getString(R.string.action_settings));
	}

	private void init(){
		switch_setting_autoUp = (Switch)findViewById(R.id.switch_setting_autoUp);
		layout_setting_about = (RelativeLayout)findViewById(R.id.layout_setting_about);
		layout_setting_feedback = (RelativeLayout)findViewById(R.id.layout_setting_feedback);
		layout_setting_disconnect = (RelativeLayout)findViewById(R.id.layout_setting_disconnect);
		text_setting_about = (TextView)findViewById(R.id.text_setting_about);
		text_setting_feedback = (TextView)findViewById(R.id.text_setting_feedback);
		text_setting_disconnect = (TextView)findViewById(R.id.text_setting_disconnect);
		
		layout_setting_about.setOnClickListener(this);
		layout_setting_feedback.setOnClickListener(this);
		layout_setting_disconnect.setOnClickListener(this);
		switch_setting_autoUp.setOnCheckedChangeListener(mOnCheckedChanged);
		
		// The listener is attached first, so restoring the stored value here can fire
		// mOnCheckedChanged, which only writes that same value back.
		switch_setting_autoUp.setChecked(CommonUtil.isAutoUpdateEnable(this));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_setting_about :
			gotoAboutActivity();
			break;
		case R.id.layout_setting_feedback:
			gotoFeedbackActivity();
			break;
		case R.id.layout_setting_disconnect:
			showDisconnectDialog();
			break;
		// The title back button, like the hardware back key in onKeyUp, opens MainActivity and
		// closes this screen.
		case R.id.button_title :
			gotoMainActivity();
			break;
		default :
			break;			
		}
	}
	
	private void showDisconnectDialog() {
		// The dialog shows mName, which is null if no valid address was saved when the screen was
		// created.
		final DialogDisconnect dialog=new DialogDisconnect(this, mName);
		dialog.show();
		dialog.setDisconnectButtonListener(new DialogDisconnect.OnDisconnectButtonListener() {
			@Override
			public void Confirm() {
				// The connected and not-connected broadcasts are handled identically in mReceiver,
				// so either answer leads to the same cleanup.
				checkIsConnected();
				Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.showScanNoti");
				// setPackage makes the intent explicit for this app, which startService requires
				// on API 21 and later.
				intent.setPackage(getPackageName());
				startService(intent);
				AnalyticsTracker.getInstance().trackEvent("disconnect", "setting", "", 0);
				dialog.cancel();
			}
			@Override
			public void Cancel() {
				dialog.cancel();
			}
		});		
	}
	
	private void checkIsConnected() {
		Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.check");
		intent.setPackage(getPackageName());
		intent.putExtra("scan_mac_key", CommonUtil.readMac(this));
		startService(intent);
	}

	/**
	 * Asks the service to send the fixed message string to the PC; called from mReceiver before
	 * the saved address is removed.
	 */
	private void sendDisconnectMessage() {
		Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.sendMessage");
		intent.setPackage(getPackageName());
		intent.putExtra("msg", "UPAI");
		startService(intent);
		Log.d(TAG, "send disconnect message");
	}
	
	CompoundButton.OnCheckedChangeListener mOnCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CommonUtil.changeAutoUpdateEnable(SettingActivity.this, isChecked);
		}
	};
	
	private void backtoCaptureActivity(){
		Intent intent = new Intent(SettingActivity.this,CaptureActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * True when the configured locale's language code ends with "zh"; only used to pick the
	 * feedback URI.
	 */
	private boolean isZh() {
        Locale locale = this.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
                return true;
        else
                return false;
	} 
	
	private void gotoFeedbackActivity(){
		Uri uri;
		if(isZh()){
			uri = Uri.parse("http://feedback.example/feedback/index.do?guid=YOUR_APP_GUID&id=BTLocker&version=30");
		}else{
			uri = Uri.parse("http://feedback.example/feedback/index.do?guid=YOUR_APP_GUID&id=BTLocker&version=30");
		}
		// The page opens in whichever app handles ACTION_VIEW for this URI.
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}
	
	private void gotoAboutActivity(){
		Intent intent = new Intent(SettingActivity.this,AboutActivity.class);
		startActivity(intent);
	}
	
	private void backtoReadyScanActivity() {
		Intent intent = new Intent(SettingActivity.this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so these broadcasts are ignored while
	 * the screen is not in front.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Log.d(TAG, "receiver action is " + action);
	        // Both answers run the same steps: send the message, mark the link as not connected,
	        // forget the saved address, then open CaptureActivity and finish.
	        if (action.equals("com.Lenovo.bluetoothforpc.pc.hasConnected")) {
	        	Log.d(TAG, "receiver has connected");
	        	sendDisconnectMessage();
	        	CommonUtil.saveConnectStatus(SettingActivity.this, false);
	        	CommonUtil.removeMac(SettingActivity.this);
	        	backtoCaptureActivity();
	        }else if (action.equals("com.Lenovo.bluetoothforpc.pc.noConnected")) {
	        	Log.d(TAG, "receiver has noconnected");
	        	sendDisconnectMessage();
	        	CommonUtil.saveConnectStatus(SettingActivity.this, false);
	        	CommonUtil.removeMac(SettingActivity.this);
	        	backtoCaptureActivity();
	        }else if(action.equals("com.Lenovo.bluetoothforpc.pc.disconnect")){
	        	backtoReadyScanActivity();
	        }else if(intent.getAction().equals("com.Lenovo.bluetoothforpc.finishpc")){
				SettingActivity.this.finish();
			}
	    }
	};
		
	private void finishService(String action) {
	}
	
	private void gotoMainActivity(){
		Intent intent = new Intent(SettingActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void gotoCaptureActivity(){
		Intent intent = new Intent(SettingActivity.this, CaptureActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void register(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.hasConnected");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.noConnected");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.disconnect");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.disconnect");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.finishpc");
		// Registered through CommonUtil but removed with the plain unregisterReceiver in
		// unregister.
		CommonUtil.registerAppReceiver(this, mReceiver, intentFilter);
	}
	
	private void unregister(){
		try {
			// unregisterReceiver throws if the receiver is not registered, so the exception is
			// caught and logged.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void registerReceiverFinish(){
		IntentFilter intentFilter_f = new IntentFilter();
		intentFilter_f.addAction("com.Lenovo.bluetoothforpc.finishpc");
		CommonUtil.registerAppReceiver(this, mReceiverFinish, intentFilter_f);
	}
	private final BroadcastReceiver mReceiverFinish = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.Lenovo.bluetoothforpc.finishpc")){
				SettingActivity.this.finish();
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		// Both receivers are registered on every resume; only mReceiver is removed in onPause.
		register();
		registerReceiverFinish();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregister();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Not wrapped in a try block, unlike unregister.
		unregisterReceiver(mReceiverFinish);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns true for every key, so all key-up events are consumed; back goes to
		// MainActivity.
		super.onKeyUp(keyCode, event);
		if(KeyEvent.KEYCODE_BACK == keyCode){
			gotoMainActivity();
			finish();
		}
		return true;
	}
}
