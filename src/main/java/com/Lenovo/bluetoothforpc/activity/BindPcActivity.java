/*
 * Lets the user enter a password for the paired PC, hands it to the background service, and waits
 * for a broadcast reporting the outcome. The bind button is disabled on each attempt and
 * re-enabled by either result. Success records a connected status and opens MainActivity; failure
 * shows an error dialog that clears the field. The PC user name comes from CommonUtil's cache, or
 * is requested from the service and filled in when the getUserName broadcast arrives. One receiver
 * handles all three actions and lives from onCreate to onDestroy; cancel and back both lead to
 * BindPcFailActivity.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.overwrite.dialog.DialogError;
import com.Lenovo.bluetoothforpc.overwrite.dialog.DialogError.OnQRErrorButtonListener;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class BindPcActivity extends Activity implements IConstants,
		OnClickListener, OnEditorActionListener {
	private Button button_bind;
	private Button button_bind_cancel;
	private Button button_bind_eye;
	private EditText edit_bind;
	private TextView text_bind_user_name;
	private TextView text_bind_pcname;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bind);
		init();
		registerReceiver();
		getPcBlueName();
		getPcUserName();
	}

	private void init() {
		button_bind = (Button) findViewById(R.id.button_bind);
		button_bind_cancel = (Button) findViewById(R.id.button_bind_cancel);
		button_bind_eye = (Button) findViewById(R.id.button_bind_eye);
		text_bind_user_name = (TextView) findViewById(R.id.text_bind_user_name);
		text_bind_pcname = (TextView) findViewById(R.id.text_bind_pcname);
		edit_bind = (EditText) findViewById(R.id.edit_bind);
		scrollView = (ScrollView) findViewById(R.id.scroll_bind);
		button_bind.setOnClickListener(this);
		button_bind_cancel.setOnClickListener(this);
		button_bind_eye.setOnClickListener(this);
		edit_bind.setOnEditorActionListener(this);
		edit_bind.setOnClickListener(this);
		// Restyles the bind button between its no-password and has-password looks, and hides the
		// visibility toggle while the field is empty.
		edit_bind.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					
					button_bind.setBackgroundResource(R.drawable.select_bind_nopw);
					button_bind.setText(getString(R.string.bind));
					button_bind.setTextColor(getResources().getColor(
							R.color.color_bind_pcname));
					button_bind_eye.setVisibility(View.INVISIBLE);
				} else {
					
					button_bind.setBackgroundResource(R.drawable.select_ready_button);
					button_bind.setText(getString(R.string.bind_haspw));
					button_bind.setTextColor(Color.WHITE);
					button_bind_eye.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Returns before touching the adapter when no MAC is stored; otherwise it reads the remote
	 * device's name.
	 */
	private void getPcBlueName() {
		String mac = CommonUtil.readMac(BindPcActivity.this);
		if (TextUtils.isEmpty(mac)) {
			return;
		} else {
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = mAdapter.getRemoteDevice(mac);
			String name = device.getName();
			if (TextUtils.isEmpty(name)) {

			}
			
		}

	}

	/**
	 * Uses the cached name if one exists; otherwise it asks the service, whose getUserName
	 * broadcast makes the receiver reread the cache.
	 */
	private void getPcUserName() {
		String name = CommonUtil.getPcUserName(this);
		if (!TextUtils.isEmpty(name)) {
			text_bind_user_name.setText(name);
		} else {
			Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.getUserName");
			intent.setPackage(getPackageName());
			startService(intent);
		}

	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.getUserName");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.setPw.success");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.setPw.fail");
		CommonUtil.registerAppReceiver(this, mReceiver, intentFilter);
	}
	
	
	/**
	 * Outside touches cannot dismiss the dialog. Confirm cancels it, refocuses the field and
	 * clears it, and clearing makes the text watcher restore the empty-state button look.
	 */
	private void showPWErrorDialog() {
		final DialogError dialogerror = new DialogError(BindPcActivity.this,
				getString(R.string.bind_fail),
				getString(R.string.bind_fail_pw_error),
				getString(R.string.dialog_button_Confirm_bluetooth_desabled),
				false);
		dialogerror.setQRErrorButtonListener(new OnQRErrorButtonListener() {
			
			@Override
			public void Confirm() {
				if (dialogerror != null && dialogerror.isShowing()) {
					dialogerror.cancel();
					edit_bind.requestFocus();
					edit_bind.setText("");
				}
			}
		});
		dialogerror.show();
		dialogerror.setCanceledOnTouchOutside(false);
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The name is reread from CommonUtil rather than from the intent, and an empty result
			// keeps the current label.
			if (intent.getAction().equals("com.Lenovo.bluetoothforpc.pc.getUserName")) {
				String name = CommonUtil.getPcUserName(BindPcActivity.this);
				Log.i("LenovoBluetooth", "get pc name is " + name);
				if (!TextUtils.isEmpty(name)) {
					text_bind_user_name.setText(name);
				} 

			} else if (intent.getAction().equals("com.Lenovo.bluetoothforpc.pc.setPw.success")) {
				Log.i("LenovoBluetooth", "set pw success");
				// Re-enabled here because the click handler disabled it before sending the
				// password.
				button_bind.setEnabled(true);
				CommonUtil.saveConnectStatus(BindPcActivity.this, true);
				gotoMainActivity();
				
			} else if (intent.getAction().equals("com.Lenovo.bluetoothforpc.pc.setPw.fail")) {
				// Failure also re-enables the button so the user can retry after the dialog clears
				// the field.
				button_bind.setEnabled(true);
				showPWErrorDialog();
				
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bind_cancel:
			gotoBindFailActivity();
			break;
		case R.id.edit_bind:
			// scroll down once the soft keyboard has opened
			Handler handler = new Handler();
			// The Handler is created on the UI thread, so the delayed scroll runs there about 400
			// ms after the tap.
			handler.postDelayed(scrollRunnable, 400);

			break;
		case R.id.button_bind_eye:
			// The caret position is captured first so it can be put back after the input type
			// changes.
			int cursor = edit_bind.getSelectionEnd();
			// Only the exact text-plus-password combination counts as hidden; any other input type
			// falls to the else branch and becomes hidden.
			if (edit_bind.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				edit_bind.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				button_bind_eye.setBackgroundResource(R.drawable.eye_press);
			} else {
				edit_bind.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				button_bind_eye.setBackgroundResource(R.drawable.eye_normal);
				
			}
			edit_bind.setSelection(cursor);
			break;
		case R.id.button_bind:
			// Disabled to block repeat submissions until a success or fail broadcast re-enables
			// it.
			button_bind.setEnabled(false);
			setPW();
			break;
		default:
			break;
		}
	}

	/**
	 * Empty input still sends a request, with "" as the password.
	 */
	private void setPW() {
		if (edit_bind != null) {
			if (TextUtils.isEmpty(edit_bind.getText().toString())) {
				setPcPassword("");
			} else {
				setPcPassword(edit_bind.getText().toString());
			}
			
			
		}
	}

	@Override
	public void onBackPressed() {
		gotoBindFailActivity();
	}

	/**
	 * The password goes to the service's setPassword action as the password extra, with the intent
	 * restricted to this package.
	 */
	private void setPcPassword(String pw) {
		Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService.setPassword");
		intent.setPackage(getPackageName());
		intent.putExtra("password", pw);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The try keeps an unregister failure from being thrown out of onDestroy.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void gotoMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void gotoBindFailActivity() {
		Intent intent = new Intent(this, BindPcFailActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Posted from the edit field's click so the form scrolls to its bottom after the keyboard
	 * appears.
	 */
	Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		}
	};
}
