/*
 * Shows a single-button error notice whose title, message and button label may be supplied or left
 * empty. The values are held until onCreate, which replaces each empty or null string with a
 * string resource before putting it into the layout, and which can hide the title. The only button
 * calls the listener's Confirm. With no listener the click does nothing and the dialog stays open.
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

public class DialogError extends Dialog implements View.OnClickListener {

	private OnQRErrorButtonListener onQRErrorButtonListener;
	/**
	 * These may be null or empty at construction. onCreate overwrites such fields with resource
	 * defaults, so any later onCreate sees the resolved text.
	 */
	private String mTitleStr;
	private String mContentStr;
	private String mButtonStr;
	private boolean mIsShowTitle;
	private Context mContext;

	public DialogError(Context context, String titleStr, String contentStr, String buttonStr, boolean isShowTitle) {
		super(context);
		mContext = context;
		mTitleStr = titleStr;
		mContentStr = contentStr;
		mButtonStr = buttonStr;
		mIsShowTitle = isShowTitle;
	}

	public DialogError(Context context, int theme, String title,
			String content, String buttonStr, boolean isShowTitle) {
		super(context, theme);
		mContext = context;
		mTitleStr = title;
		mContentStr = content;
		mButtonStr = buttonStr;
		mIsShowTitle = isShowTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_qr_error);
		Button button = (Button) findViewById(R.id.button_qr_error_dialog_ok);
		button.setOnClickListener(this);
		TextView text_title = (TextView) findViewById(R.id.text_dialog_qr_error_title);
		TextView text_content = (TextView) findViewById(R.id.text_dialog_qr_error_content);
		// Each fallback is applied on its own: for example, a custom message with an empty title
		// keeps the message and gets the default title.
		if (TextUtils.isEmpty(mTitleStr)) {
			mTitleStr = mContext.getString(R.string.error_scaning_title);
		}
		if (TextUtils.isEmpty(mContentStr)) {
			mContentStr = mContext.getString(R.string.error_scaning_content);
		}
		if (TextUtils.isEmpty(mButtonStr)) {
			mButtonStr = mContext.getString(R.string.notice_dialog_button);
		}
		text_title.setText(mTitleStr);
		text_content.setText(mContentStr);
		button.setText(mButtonStr);
		// The title text is still set; GONE only takes the view out of the layout.
		if (!mIsShowTitle) {
			text_title.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id even though only one button uses this listener.
		switch (v.getId()) {
		case R.id.button_qr_error_dialog_ok:
			if (onQRErrorButtonListener != null)
				onQRErrorButtonListener.Confirm();
			break;

		default:
			break;
		}
	}

	public final void setQRErrorButtonListener(
			OnQRErrorButtonListener onQRErrorButtonListener) {
		this.onQRErrorButtonListener = onQRErrorButtonListener;
	}

	public interface OnQRErrorButtonListener {
		public void Confirm();
	}
}
