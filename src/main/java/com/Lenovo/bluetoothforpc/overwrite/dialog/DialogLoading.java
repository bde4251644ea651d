/*
 * Shows an untitled waiting dialog. onCreate inflates the loading layout and starts an animation
 * from a resource on its image. Outside taps cannot close it, but the back key can, so callers
 * must allow for the user cancelling it.
 */
package com.Lenovo.bluetoothforpc.overwrite.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class DialogLoading extends Dialog implements IConstants {

	private Context mContext;

	public DialogLoading(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);

		ImageView image = (ImageView) findViewById(R.id.image_dialog_loading);

		setCanceledOnTouchOutside(false);
		setCancelable(true);

		// Overrides any interpolator the animation resource declares, so the animation runs at a
		// constant speed.
		LinearInterpolator li = new LinearInterpolator();
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.anim_loading);
		anim.setInterpolator(li);
		image.startAnimation(anim);
	}
}
