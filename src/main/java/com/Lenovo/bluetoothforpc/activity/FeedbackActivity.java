/*
 * Shows a feedback screen with a custom title bar, a contact field and a feedback text field. The
 * send button only shows a toast, and the typed text is never read. The title's back button and
 * the system back key both go to SettingActivity and finish this activity, so it is replaced
 * rather than left on the back stack.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class FeedbackActivity extends Activity implements IConstants, OnClickListener{

	private TextView text_title;
	private EditText edit_feedback_contact;
	private EditText edit_feedback;
	private Button title_button_back;
	private Button button_feedback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView, because Android refuses
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_feedback);

		// The title layout can only be given after setContentView. It provides the button_title
		// and text_title views that initTitle looks up next.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_title_about);
		
		initTitle();
		init();
	}

	private void init() {
		edit_feedback_contact = (EditText)findViewById(R.id.edit_feedback_contact);
		edit_feedback = (EditText)findViewById(R.id.edit_feedback);
		button_feedback = (Button)findViewById(R.id.button_feedback);
		button_feedback.setOnClickListener(this);
		
		// Focus goes to the feedback body rather than the contact field, which comes first in the
		// layout.
		edit_feedback.requestFocus();
		
		// Text turns white while the button is pressed and black on release. Returning false
		// leaves the event unconsumed, so the normal click still reaches onClick.
		button_feedback.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					button_feedback.setTextColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_UP:
					button_feedback.setTextColor(Color.BLACK);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	private void initTitle() {
		title_button_back = (Button)findViewById(R.id.button_title);
		title_button_back.setOnClickListener(this);
		text_title = (TextView)findViewById(R.id.text_title);
		text_title.setText(getString(R.string.about_feedback));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_feedback:
			// The feedback button only shows the building string in a toast; neither EditText is
			// read.
			Toast.makeText(this, getString(R.string.building), Toast.LENGTH_SHORT).show();
			break;
		case R.id.button_title:
			gotoSettingActivity();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		gotoSettingActivity();
	}
	/**
	 * This activity finishes after starting SettingActivity, so going back from settings does not
	 * return here.
	 */
	private void gotoSettingActivity() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		finish();
	}
}
