/*
 * Camera frames travel in a loop between two threads. A one-shot preview request hands one frame
 * to the decode thread, and the result comes back to the main thread. Only the main thread asks
 * for the next frame, so at most one frame is in flight. A valid MAC stops the loop and passes the
 * address to the service. The service's connected or failed broadcast then opens the bind screen
 * or shows the error and restarts the loop. onResume builds the decode thread, and onPause quits
 * it and closes the camera, so each resume starts the loop afresh.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.overwrite.dialog.DialogError;
import com.Lenovo.bluetoothforpc.overwrite.dialog.DialogLoading;
import com.Lenovo.bluetoothforpc.scan.camera.CameraManager;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;
import com.Lenovo.bluetoothforpc.utils.VibratorUtil;
import com.Lenovo.bluetoothforpc.view.ViewfinderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans the PC's QR code. Preview frames are decoded on a thread of their own; a code with the
 * PC's MAC starts the service on it, and the service's broadcasts lead on to BindPcActivity or
 * back to scanning.
 */
public class CaptureActivity extends Activity implements IConstants, SurfaceHolder.Callback,
		View.OnClickListener {
	private static final String TAG = "CaptureActivity";

	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume reads it to decide whether to
	 * open the camera at once or wait for the callback.
	 */
	private boolean hasSurface;
	/**
	 * True from a valid scan until the error dialog resets it. While it is set, neither initCamera
	 * nor mainHandler asks for a frame, so decoding pauses while the preview keeps running.
	 */
	private boolean isConnecting;
	/**
	 * Replaced on every onResume, because onPause quits it and a finished thread cannot be started
	 * again.
	 */
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private MediaPlayer mediaPlayer;
	private DialogLoading dialogLoading;
	private DialogError dialogError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonUtil.density = getResources().getDisplayMetrics().density;
		// init creates the CameraManager only once. It must run before the CameraManager.get()
		// calls in initCamera and onPause, which would otherwise get null.
		CameraManager.init(getApplication());
		setContentView(R.layout.activity_capture);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		TextView text_noQR = (TextView) findViewById(R.id.text_capture_noQR);
		text_noQR.setOnClickListener(this);
		initBeep();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.connected");
		intentFilter.addAction("com.Lenovo.bluetoothforpc.pc.connectFail");
		CommonUtil.registerAppReceiver(this, mReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper(), decodeCallback);
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// If the surface survived the pause, no surfaceCreated will follow, so the camera is
		// opened here. Otherwise surfaceCreated opens it.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The quit message queues behind any pending decode message, so a frame already handed
		// over is decoded before the looper stops.
		decodeHandler.sendEmptyMessage(R.id.quit);
		// Drops queued results and restart requests, so nothing asks the camera for a frame after
		// it is closed below.
		mainHandler.removeCallbacksAndMessages(null);
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			// On failure no preview starts and no frame is requested, so scanning stays idle until
			// the next onResume.
			CameraManager.get().openDriver(holder);
		} catch (Exception e) {
			Log.e(TAG, "camera not opened", e);
			return;
		}
		CameraManager.get().startPreview();
		if (!isConnecting) {
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** Runs on the decode thread. */
	private final Handler.Callback decodeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Both outcomes go back to mainHandler, which alone decides whether to request the
			// next frame.
			if (msg.what == R.id.decode) {
				String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				if (text != null) {
					mainHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
				} else {
					mainHandler.sendEmptyMessage(R.id.decode_failed);
				}
			} else if (msg.what == R.id.quit) {
				decodeThread.quit();
			}
			return true;
		}
	};

	/**
	 * Treats the whole frame as the luminance source: top-left origin, full width and height,
	 * unmirrored. For example, a 640×480 preview frame supplies its first 307200 bytes as
	 * luminance. The framing rectangle is not applied. Any exception, including the one
	 * QRCodeReader throws when it finds no code, yields null.
	 */
	private String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		}
	}

	private final Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((String) msg.obj);
			} else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
				// isAlive() is false once onPause has quit the thread, so a late result does not
				// request a frame for a dead handler.
				if (!isConnecting && decodeThread.isAlive()) {
					CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
				}
			}
		}
	};

	private void handleDecode(String text) {
		Log.i(TAG, "QR code: " + text);
		String mac;
		try {
			mac = CommonUtil.decryptMac(text);
		} catch (RuntimeException e) {
			mac = null;
		}
		// checkBluetoothAddress accepts only the uppercase colon form. "00:1A:7D:DA:71:13" passes,
		// while the lowercase form or any other text goes to the error dialog.
		if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
			showErrorDialog();
			return;
		}
		playBeepSoundAndVibrate();
		isConnecting = true;
		viewfinderView.setIsConnecting(true);
		Intent intent = new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService");
		// setPackage makes the action intent explicit for this app, as startService requires for
		// service intents from Android 5.0 on.
		intent.setPackage(getPackageName());
		intent.putExtra("scan_mac_key", mac);
		startService(intent);
		dialogLoading = new DialogLoading(this);
		dialogLoading.show();
	}

	/** The error dialog stays until confirmed; scanning goes on behind it. */
	private void showErrorDialog() {
		isConnecting = false;
		viewfinderView.setIsConnecting(false);
		mainHandler.sendEmptyMessage(R.id.restart_preview);
		// Only one error dialog shows at a time. Further bad scans while it is open just keep the
		// frame loop going.
		if (dialogError != null && dialogError.isShowing()) {
			return;
		}
		dialogError = new DialogError(this, getString(R.string.error_scaning_title),
				getString(R.string.error_scaning_content),
				getString(R.string.error_scaning_button), true);
		dialogError.setQRErrorButtonListener(new DialogError.OnQRErrorButtonListener() {
			@Override
			public void Confirm() {
				dialogError.cancel();
			}
		});
		dialogError.show();
	}

	private void initBeep() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
					file.getLength());
			file.close();
			mediaPlayer.prepare();
		} catch (Exception e) {
			Log.w(TAG, "no beep", e);
			mediaPlayer = null;
		}
	}

	private void playBeepSoundAndVibrate() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		VibratorUtil.Vibrate(this, 200L);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.text_capture_noQR) {
			final Dialog help = new Dialog(this);
			help.requestWindowFeature(Window.FEATURE_NO_TITLE);
			help.setContentView(R.layout.dialog_qr_help);
			help.findViewById(R.id.button_dialog_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					help.dismiss();
				}
			});
			help.show();
		}
	}

	/**
	 * Any broadcast closes the loading dialog. "Connected" opens BindPcActivity and finishes this
	 * screen. A failure shows the error and restarts scanning only while an attempt is pending.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dialogLoading != null && dialogLoading.isShowing()) {
				dialogLoading.dismiss();
			}
			if ("com.Lenovo.bluetoothforpc.pc.connected".equals(intent.getAction())) {
				startActivity(new Intent(CaptureActivity.this, BindPcActivity.class));
				finish();
			} else if (isConnecting) {
				showErrorDialog();
			}
		}
	};
}
