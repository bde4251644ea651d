/*
 * Asks the user to confirm a disconnect from a named device and passes the choice to a listener.
 * The name is stored at construction and inserted into a formatted string resource when onCreate
 * builds the view. Both buttons share one onClick, which dispatches on the view id. The dialog
 * does not dismiss itself.
 */
package com.Lenovo.bluetoothforpc.overwrite.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class DialogDisconnect extends Dialog implements IConstants,
		View.OnClickListener {

	private OnDisconnectButtonListener onDisconnectButtonListener;
	/**
	 * Defaults to an empty string, so a null or empty name passed to either constructor puts ""
	 * into the message rather than null.
	 */
	private String mName = "";
	private Context mContext;

	public DialogDisconnect(Context context, String name) {
		super(context);
		if (!TextUtils.isEmpty(name)) {
			mName = name;
		}
		mContext = context;
	}

	public DialogDisconnect(Context context, String name, int theme) {
		super(context, theme);
		if (!TextUtils.isEmpty(name)) {
			mName = name;
		}
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_disconnect);
		Button button_ok = (Button) findViewById(R.id.button_dialog_disconnecg_ok);
		button_ok.setOnClickListener(this);
		Button button_cancel = (Button) findViewById(R.id.button_dialog_disconnecg_cancel);
		button_cancel.setOnClickListener(this);
		TextView text = (TextView) findViewById(R.id.dialog_disconnect_text);
		// The stored name fills the format argument of the resource; with no name given, an empty
		// string is substituted.
		text.setText(mContext.getString(R.string.disconnect_content, mName));
		// Outside taps are ignored, but the back key can still cancel, because cancelable is left
		// at its default.
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		// If no listener is set, a click on either button does nothing.
		switch (v.getId()) {
		case R.id.button_dialog_disconnecg_cancel:
			if (onDisconnectButtonListener != null)
				onDisconnectButtonListener.Cancel();
			break;
		case R.id.button_dialog_disconnecg_ok:
			if (onDisconnectButtonListener != null)
				onDisconnectButtonListener.Confirm();
			break;
		default:
			break;
		}
	}

	public final void setDisconnectButtonListener(
			OnDisconnectButtonListener onDisconnectButtonListener) {
		this.onDisconnectButtonListener = onDisconnectButtonListener;
	}

	public interface OnDisconnectButtonListener {
		public void Confirm();

		public void Cancel();
	}
}
