/*
 * Launch screen that routes from saved state or shows a two-page intro with a looping lock and
 * unlock animation. onCreate reads the saved address and registers for adapter state changes
 * before routing. With Bluetooth on and a valid address, the stored connection status picks
 * MainActivity or CaptureActivity. With Bluetooth off, the adapter is enabled and mReceiver routes
 * once STATE_ON arrives. The animation cycles through doLockAnimation, handler and runnable, which
 * share the isLock flag.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.adapter.ViewPagerAdapter;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity implements IConstants,View.OnClickListener{
	private ViewPager viewPager;
	private List<View> views;
	private BluetoothAdapter mBluetoothAdapter;
	private Button button;
	private ImageView image_pc,image_phone;
	private TextView text_pc;
	
	/**
	 * Read once in onCreate; checkMac and gotoMainActivity both depend on it.
	 */
	private String mMac = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ready_scan);
        
        mMac = getMac();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Registered before any enable call so that the STATE_ON broadcast from that call is not
        // missed.
        register();
        
        initViewPager();
        
        boolean isBlueEnable = checkBlueDevice();
        Log.d("LenovoBluetooth", "isBlueEnable " + isBlueEnable);
        Log.d("LenovoBluetooth", "checkMac " + checkMac());
        // Example: adapter on, valid address and stored status true leads to MainActivity with the
        // address as an extra; with status false it leads to CaptureActivity.
        if(isBlueEnable && checkMac()){
        	if (CommonUtil.getConnectStatus(this)) {
        		gotoMainActivity();
			}else{
				gotoCaptureActivity();
			}
        }else{
        	// Enabling is asynchronous, so routing waits for STATE_ON in mReceiver instead of
        	// happening here.
        	if(mBluetoothAdapter != null && !isBlueEnable){ 
        		mBluetoothAdapter.enable();
        	}else{
        		// Reached with Bluetooth on but no valid address, or with no adapter at all. A
        		// positive stored use value skips to CaptureActivity; otherwise the visit is
        		// recorded and the intro stays.
        		int use = getUseInfo();
        		Log.d("LenovoBluetooth", "use " + use);
        		if(use > 0){
        			gotoCaptureActivity();
        		}else {
        			CommonUtil.saveUseInfo(this);
				}
        	}
        }
    }
	
	private int getUseInfo() {
    	return CommonUtil.getUseInfo(this);
	}

	private String getMac(){
    	return CommonUtil.readMac(this);
	}
	
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view1 = inflater.inflate(R.layout.viewpager_ready_1, null);
		View view2 = inflater.inflate(R.layout.viewpager_ready_2, null);
		
		views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		
		ViewPagerAdapter vpAdapter = new ViewPagerAdapter(views,this);
		viewPager.setAdapter(vpAdapter);

		viewPager.setOnPageChangeListener(pageChangeListener);
		
		// The scan button lives on the second page; the animated images and the tappable text are
		// on the first.
		button = (Button)view2.findViewById(R.id.button_readyScan);
		button.setOnClickListener(this);
		
		image_pc = (ImageView)view1.findViewById(R.id.image_ready1_pc);
		image_phone = (ImageView)view1.findViewById(R.id.image_ready1_phone);
		text_pc = (TextView)view1.findViewById(R.id.text_ready1_pc);
		text_pc.setOnClickListener(this);
	}
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int page) {
			if(image_phone != null){
				// Leaving page 0 stops the phone animation; returning to it restarts the cycle
				// with a lock run.
				if(page !=0){
					image_phone.clearAnimation();
				}else{
					doLockAnimation(true);
				}
			}
		}
		
	};

	/**
	 * Direction for the next run posted through runnable; false after a lock run, so unlock comes
	 * next.
	 */
	boolean isLock;
	// Slides the phone image and toggles the PC lock state, then repeats in the opposite direction
	private void doLockAnimation(final boolean doLock){
		Animation ani;
		// Example with a 120 px wide image: lock slides it from 0 to 120 px, unlock from 120 back
		// to 0. setFillAfter holds the end position during the pause.
		if(doLock){
			ani = new TranslateAnimation(0.0f,image_phone.getWidth(),0.0f,0.0f);
		}else{
			ani = new TranslateAnimation(image_phone.getWidth(),0.0f,0.0f,0.0f);
		}
		ani.setDuration(800);
		ani.setFillAfter(true);
		ani.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {			
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(doLock){
					image_pc.setBackgroundResource(R.drawable.ready1_lock_screen);
					text_pc.setText(getString(R.string.readyScan_lock));
				}else{
					image_pc.setBackgroundResource(R.drawable.ready1_unlock_screen);
					text_pc.setText(getString(R.string.readyScan_unlock));
				}
				// Flipping here and re-posting makes the cycle endless: lock, 1500 ms wait,
				// unlock, 1500 ms wait, until runnable is removed.
				isLock = !doLock;
				handler.postDelayed(runnable, 1500);
			}
		});
		image_phone.startAnimation(ani);
	}
	
	/**
	 * Created when the activity is constructed, so runnable runs on the main thread.
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			doLockAnimation(isLock);
		}
	};
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_readyScan:
			if(checkBlueDevice()){
				gotoCaptureActivity();
			}else{
				// As in onCreate, an existing but disabled adapter is enabled and mReceiver
				// handles the routing on STATE_ON.
				if(mBluetoothAdapter != null){
					mBluetoothAdapter.enable();
				}
				
			}
			break;
		}
	}
	
	private void gotoCaptureActivity(){
		Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, CaptureActivity.class);
        startActivity(intent);
        finish();
	}

	private void gotoMainActivity() {
    	Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, MainActivity.class);
        intent.putExtra("scan_mac_key", mMac);
        startActivity(intent);
        finish();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // The first run goes through a new local Handler and Runnable, so the removeCallbacks call
        // in onDestroy does not reach it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doLockAnimation(true);
			}
		}, 1000);
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);     // ends the lock/unlock animation loop
        try {
        	// unregisterReceiver throws if the receiver is not registered, so the exception is
        	// caught and logged.
        	unregisterReceiver(mReceiver);	
		} catch (Exception e) {
			e.printStackTrace();
		}      
        mMac = null;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                switch (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE)) {
                    case BluetoothAdapter.STATE_OFF:
                        CommonUtil.writeLogToFile("activity bluetooth STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        CommonUtil.writeLogToFile("activity bluetooth STATE_ON");
                        // Unlike onCreate, a valid address leads to MainActivity here without
                        // checking the stored connection status.
                        if(checkMac()){
                        	gotoMainActivity();
                        }else{
                        	int use = getUseInfo();
                        	if(use > 0){
                        		gotoCaptureActivity();
                        	}else {
                    			CommonUtil.saveUseInfo(WelcomeActivity.this);
        					}
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

	private boolean checkMac() {
		return !TextUtils.isEmpty(mMac) && BluetoothAdapter.checkBluetoothAddress(mMac);
	}
	
	private boolean checkBlueDevice(){
    	// Refreshes the field each time. Returns true only when an adapter exists and is enabled,
    	// and shows a toast when there is none.
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            showToast(getString(R.string.error_noBT));
        }        
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();	
	}
	
	private void register(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
	}
	
	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
