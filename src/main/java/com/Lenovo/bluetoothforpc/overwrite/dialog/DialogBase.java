/*
 * Builds a titled dialog whose view is inflated and filled in the constructor rather than in
 * onCreate, so the setters can change its text views as soon as the object exists. Both
 * constructors copy the strings and the cancel flag into fields and then call init. init inflates
 * the layout, looks up the views, sets the message and button labels, and routes both buttons to
 * the one registered listener. Neither button dismisses the dialog on its own, so the listener
 * decides what a click does.
 */
package com.Lenovo.bluetoothforpc.overwrite.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.R;

public class DialogBase extends Dialog {

	private Context mContext;
	private View mView;
	private TextView dialog_content, textView_dialog_light, gsensor;
	private Button button_cancle, button_confirm;
	private String mTitle, mContent, mStrButtonCancle, mStrButtonConfirm;
	/**
	 * Passed to setCancelable and decides whether the back key can close the dialog.
	 */
	private boolean mCancleAble;
	/**
	 * Stays null until setButtonClicListener is called; both click handlers check it on every
	 * click, so a listener registered after construction still receives clicks.
	 */
	private OnButtonClickListener onButtonClickListener;

	public DialogBase(Context context, String title, String content,
			String strButtonCancle, String strButtonConfirm, boolean cancleAble) {
		super(context);
		this.mContext = context;
		this.mTitle = title;
		this.mContent = content;
		this.mStrButtonCancle = strButtonCancle;
		this.mStrButtonConfirm = strButtonConfirm;
		this.mCancleAble = cancleAble;
		init();
	}

	public DialogBase(Context context, AttributeSet attrs, String title, String content,
			String strButtonCancle, String strButtonConfirm, boolean cancleAble) {
		super(context);
		this.mContext = context;
		this.mTitle = title;
		this.mContent = content;
		this.mStrButtonCancle = strButtonCancle;
		this.mStrButtonConfirm = strButtonConfirm;
		this.mCancleAble = cancleAble;
		init();
	}

	/**
	 * Has to run after the fields are assigned because it reads them. The light and sensor views
	 * are only looked up here; they keep the layout's own text until their setters are called.
	 */
	private void init() {

		mView = LayoutInflater.from(mContext).inflate(R.layout.view_dialog,
				null);

		dialog_content = (TextView) mView
				.findViewById(R.id.textView_dialog_content);

		textView_dialog_light = (TextView) mView
				.findViewById(R.id.textView_dialog_light);

		gsensor = (TextView) mView.findViewById(R.id.textView_dialog_sensor);
		
		button_cancle = (Button) mView.findViewById(R.id.button_dialog_cancle);

		button_confirm = (Button) mView
				.findViewById(R.id.button_dialog_confirm);

		dialog_content.setText(mContent);

		button_cancle.setText(mStrButtonCancle);

		button_confirm.setText(mStrButtonConfirm);

		button_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onButtonClickListener != null) {
					onButtonClickListener.Confirm();
				}
			}
		});
		
		button_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onButtonClickListener != null) {
					onButtonClickListener.Cancle();
				}
			}

		});

		// The title goes into the platform dialog title, not into a view from the inflated layout.
		setTitle(mTitle);
		setContentView(mView);
		setCancelable(mCancleAble);
	}

	/**
	 * Works before or after show, because the views exist from construction onward.
	 */
	public void setLightText(String str){
		textView_dialog_light.setText(str);
	}
	
	public void setSensorText(String str){
		gsensor.setText(str);
	}
	
	public void setText(String str) {
		dialog_content.setText(str);
	}
	
	public void setTextColor(int color){
		dialog_content.setTextColor(color);
	}


	public final void setButtonClicListener(
			OnButtonClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;
	}

	public interface OnButtonClickListener {

		public void Confirm();
		
		public void Cancle();
	}
}
