package com.Lenovo.bluetoothforpc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.activity.WelcomeActivity;
import com.Lenovo.bluetoothforpc.dao.DbManager;
import com.Lenovo.bluetoothforpc.utils.BluetoothUtils;
import com.Lenovo.bluetoothforpc.utils.ClsUtils;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.GsensorUtils;
import com.Lenovo.bluetoothforpc.utils.IConstants;
import com.Lenovo.bluetoothforpc.utils.LogUtil;
import com.Lenovo.bluetoothforpc.utils.NotificationUtil;
import com.Lenovo.bluetoothforpc.utils.RingUtil;
import com.Lenovo.bluetoothforpc.utils.SPUtils;
import com.Lenovo.bluetoothforpc.utils.VibratorUtil;
import com.Lenovo.bluetoothforpc.utils.WakeUpScreenUtil;
import com.Lenovo.bluetoothforpc.utils.WifiApUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

/**
 * Implements SensorEventListener only for the light sensor; onSensorChanged ignores every other
 * sensor type.
 */
@SuppressLint({"SimpleDateFormat","HandlerLeak"})
public class BluetoothControlService extends Service implements IConstants, SensorEventListener {

    static final String TAG = "BluetoothControlService";

    // MAC of the PC being followed. ACTION_FOUND drops samples from any other device, and
    // sendBroadcast(String) sends nothing while it is empty; it comes from intent extras or, in
    // connectDevice, from CommonUtil.readMac, and onDestroy sets it to null.
    private String mMac = "";
    private BluetoothAdapter mBluetoothAdapter;
    // Created lazily in several paths with mHandler as its callback target; while it is null,
    // write silently drops every command and changes no state.
    private volatile BluetoothUtils mBluetoothUtils;
    public IEFstate iefstate = IEFstate.nInEnF_1;
    // isFTP, isMoAP and isPcAP record what is running: the FTP server, the phone's own hotspot,
    // and a Wi‑Fi connection to the PC's hotspot. The three *pressed flags record which PC
    // requests are active, so tearing down one request leaves alone what another still uses.
    public boolean isFTP = false;
    public boolean isMoAP = false;
    public boolean isPcAP = false;
    public boolean isICSpressed = false;
    public boolean isWDpressed = false;
    public boolean isESpressed = false;
    // While true, write still sends ULCK and LOCK but skips the local lockState change, vibration
    // and notification; mGsensorHandler sets it on message 104 and messageDeviceConnectedLost
    // clears it.
    public boolean isWaitMin = false;
    // Gate for showNotification; changePswFail clears it so the password-failure notice is not
    // replaced, and P:SS sets it again.
    private boolean isShowNoti = true;
    private GsensorUtils mGsensorUtils;
    private SensorManager mySensorManagerLight;

    // Recent samples read by isLock and fliterThrice; filterRssi trims it to the two newest once
    // rssiStandard is known, and clearList sets it to null so it is rebuilt lazily.
    private List<Short> rssiList;
    // Sliding window of the last ten samples, where 4000 marks a discovery that timed out;
    // checkRssiInLowList derives isLow from it.
    private List<Short> lowRssiList;
    // Near-range reference RSSI in dBm; 0 means not calibrated and makes isLock, analysisRssi and
    // analysisRssiLow do nothing. filterRssi and checkRssiInLowList clamp it to -45..-38 when they
    // set it, and ACTION_FOUND only raises it, capped at -38; it is persisted in shared
    // preferences.
    private short rssiStandard = 0;
    // Extra dB the signal must drop before a lock. Example: with 5, isLock's two-sample ceiling
    // moves from -70 to -75 and its margin from 32 to 37 dB.
    private int adjustLockDistance = 0;
    RingUtil ring;

    private ConnectivityManager connectivityManager;


    // Prefix sent with LOCK, ULCK and PSWD, so the PC receives "0" followed by any parameter.
    String usrIdx = "0";
    // Last lock command this service sent, not one the PC confirmed; analysisRssi uses it to avoid
    // repeating a command, and link loss or Bluetooth off resets it to UNKNOWN so either command
    // may follow.
    private IConstants.LOCKSTATE lockState = IConstants.LOCKSTATE.UNKNOWN;
    // Consecutive samples that did not call for a lock while unlocked; see the ACTION_FOUND
    // branch.
    private int lockRssiGcount = 0;
    // 0 in normal light, 10 when setLight sees 2 lux or less; subtracted from the lock and unlock
    // thresholds.
    private int lightFilter = 0;
    // Time of the last ULCK write, for analysisRssi's rule of no LOCK within 5000 ms after an
    // unlock.
    private long unlockTimestamp= 0;

    // Monitor shared by isLock, analysisRssi and onSensorChanged so lightFilter and rssiList are
    // not changed in the middle of a decision.
    private Object lockObject = new Object();
    private Object lockFtpObj = new Object();
    // Set only after the server started once; until then each startFtpServer call builds a new
    // server.
    private boolean FtpisInitialized = false;

    // Credentials of the PC hotspot parsed from SLDC, read by the retry thread and by
    // mWifiReceiver to recognise the joined network.
    private String m_Ssid;
    private String m_key;

    Context mContext;
    private DbManager dbManager;

    // True when two or more of the last ten scans timed out; switches ACTION_FOUND to
    // analysisRssiLow.
    private boolean isLow = false;
    private long MobileTxRx = 0;

    //send traffic msg to pc
    private TrafficHandler.OnSendTrafficMsgListener listener = new TrafficHandler.OnSendTrafficMsgListener() {
        @Override
        public void writeMsg(long traffic) {
            // TrafficHandler reports a count through this callback and it goes to the PC as TRAF
            // with its decimal text, e.g. 2048 becomes "2048".
            write("TRAF", ""+traffic);
        }
    };

    private TrafficHandler mTrafficHandler;

    @Override
    public void onCreate() {
        Log.i(TAG, "service onCreate");
        mContext = this;
        // The partial wake lock is taken before anything else and held for the whole life of the
        // service, so scans and handlers keep running with the screen off; onDestroy releases it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();
        super.onCreate();
        // registerReceiver also starts the light sensor, so lightFilter is current before the
        // first RSSI sample.
        registerReceiver();
        registerWifiReceiver();
        registerTelReceiver();
        // A restarted service reuses the saved calibration and so skips the two-sample calibration
        // in filterRssi.
        getRssiStandard();
        adjustLockDistance = CommonUtil.readadjustLockDistance(this);
        ring = new RingUtil(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        MobileTxRx = CommonUtil.getMobileDataInfo(this);
        Log.w(TAG, "MobileTxRx:" + MobileTxRx);

        dbManager = new DbManager(mContext);
        mTrafficHandler = new TrafficHandler(dbManager, listener);   // with the one DbManager that onDestroy closes
        // Goes foreground at once with the idle notification; later showNotification calls reuse
        // id 1 and replace it.
        showNotification("", getString(R.string.app_name), getString(R.string.notification_title),
                getString(R.string.notification_message), R.drawable.notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any exception from an action is logged and the call returns 0, the value of
        // START_STICKY_COMPATIBILITY.
        try {
            return onStartCommandLocal(intent, flags, startId);
        } catch (Exception e) {
            Log.e(TAG, "Exception in onStartCommand");
            e.printStackTrace();
            return 0;
        }
    }

    public int onStartCommandLocal(Intent intent, int flags, int startId) {
        Log.i(TAG, "service onStartCommand");

        CommonUtil.writeLogToFile("service onStartCommand");
        if (mBluetoothUtils != null) {
            Log.w(TAG, "##onStartCommand mBluetoothUtils.getState():" + mBluetoothUtils.getState() + "lockState" + lockState);
        }else{
            Log.w(TAG, "##onStartCommand lockState" + lockState);
        }
        // A null intent, which the system passes when it restarts a sticky service, ends here
        // without touching any link state.
        if (intent == null) {
            Log.i(TAG, "service onStartCommand null");
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        MobileTxRx = CommonUtil.getMobileDataInfo(this);
        Log.i(TAG, "service onStartCommand " + action);
        // An intent with no action keeps the service sticky and does nothing else.
        if (TextUtils.isEmpty(action)) {
            CommonUtil.writeLogToFile("service onStartCommand action is null");
            return START_STICKY;
        }
        CommonUtil.writeLogToFile("service onStartCommand action is " + action);
        if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService")) {
            // Nothing to do while already connected. Otherwise, with no MAC stored by CommonUtil
            // it connects out to the MAC from the intent, and with a stored MAC it calls accept(1)
            // instead.
            if (mBluetoothUtils!=null && mBluetoothUtils.getState() == BluetoothUtils.STATE_CONNECTED) return START_STICKY;
            if(mBluetoothUtils == null){
                mBluetoothUtils = new BluetoothUtils(this, mHandler);
            }
            mMac = intent.getStringExtra("scan_mac_key");
            Log.i(TAG, "ACTION_SERVICE :mMac is " + mMac);
            CommonUtil.writeLogToFile("mMac is " + mMac);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (TextUtils.isEmpty(CommonUtil.readMac(this))) {
                connectDevice(0);
            } else {
                mBluetoothUtils.accept(1);
            }
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.boot")) {
            mMac = intent.getStringExtra("scan_mac_key");
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothUtils == null){
                mBluetoothUtils = new BluetoothUtils(this, mHandler);
            }
            // accept(2) is called only when the intent carried a non-empty MAC.
            if (!mMac.equals("")) {
                mBluetoothUtils.accept(2);
            }
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.search")) {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // Scanning is restarted with the motion helper stopped, because
            // ACTION_DISCOVERY_FINISHED starts the next scan only while mGsensorUtils is null.
            mBluetoothAdapter.cancelDiscovery();
            unRegisterG();
            mBluetoothAdapter.startDiscovery();
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.lock")) {
            // write updates lockState, vibration and the notification before sending, unless
            // isWaitMin is set.
            write("LOCK", usrIdx);
        } else if ("com.Lenovo.bluetoothforpc.service.BluetoothControlService.showScanNoti".equals(action)) {
            showNotification(mMac, getString(R.string.app_name), getString(R.string.notification_title),
                    getString(R.string.scan_link_pc), R.drawable.about_image);
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.unlock")) {
            write("ULCK", usrIdx);
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.check")) {
            Log.d(TAG, "action is ACTION_SERVICE_CHECK");
            // Replies to the UI with hasConnected or noConnected. Since sendBroadcast(String)
            // sends only while mMac is non-empty, an empty MAC in the intent stops the link and no
            // reply goes out.
            mMac = intent.getStringExtra("scan_mac_key");
            if (mBluetoothUtils!=null && mBluetoothUtils.getState() == BluetoothUtils.STATE_CONNECTED) {    //有连接过PC端
                sendBroadcast("com.Lenovo.bluetoothforpc.pc.hasConnected");
                Log.d(TAG, "sendBroadcast is ACTION_BROADCAST_HASCONNECTED");
            } else {
                if(mMac.equals("") && mBluetoothUtils != null){
                    mBluetoothUtils.stop();
                }
                sendBroadcast("com.Lenovo.bluetoothforpc.pc.noConnected");
                Log.d(TAG, "sendBroadcast is ACTION_BROADCAST_NOCONNECTED");
            }
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.connectNet")) {
            connectNet();
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.createAP")) {
            // With true, mobile data is turned on and no FTP server is started.
            createWiFiAP(true);
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.destroyAP")) {
            destroyWiFiAP();
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.getUserName")) {
            // The PC's answer arrives as a USNM message and is handled by getUserNameString.
            write("USNM");
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.setPassword")) {
            String pw = intent.getStringExtra("password");
            // The user index goes first, e.g. usrIdx "0" and password "abc" give "0abc".
            pw = usrIdx + pw;
            write("PSWD", pw);
        }else if(action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.sendMessage")){
            String msg = intent.getStringExtra("msg");
            // Sends the raw text as a command with no parameter.
            write(msg);
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.distance")) {
            // Defaults to 0 when the extra is missing; the value is saved and used at once by
            // isLock and analysisRssiLow.
            int rssi = intent.getIntExtra("dis", 0);
            Log.i(TAG, "service onStartCommand " + rssi);
            adjustLockDistance = rssi;
            CommonUtil.saveadjustLockDistance(this, adjustLockDistance);
        } else if (action.equals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.enableBT")) {
            mMac = intent.getStringExtra("scan_mac_key");
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // Only asks the adapter to turn on; the STATE_ON branch of mReceiver then rebuilds the
            // link from mMac.
            mBluetoothAdapter.enable();
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    // Always uses id 1, so each call replaces the single ongoing notification; does nothing while
    // isShowNoti is false.
    private void showNotification(String mac, String tickerText, String title, String message, int iconID) {
        if (isShowNoti) {
            startForeground(1, NotificationUtil.getOnGoingNotification(this, WelcomeActivity.class, mac,
                    tickerText, title, message, iconID));
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service onDestroy");
        // Teardown releases the wake lock, stops the link, sensors and receivers, stops the FTP
        // server and closes the database that mTrafficHandler shares.
        wl.release();
        CommonUtil.writeLogToFile("service onDestroy");
        // With mMac null, ACTION_FOUND and sendBroadcast(String) ignore anything still arriving.
        mMac = null;
        if (mBluetoothUtils != null){
            mBluetoothUtils.stop();
        }
        clearList();
        super.onDestroy();
        unRegisterG();
        unRegisterLight();
        try {
            unregisterReceiver(mReceiver);
            unregisterReceiver(mWifiReceiver);
            unregisterReceiver(mTelReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        if (mFtpServer != null) {
            mFtpServer.stop();
        }
        dbManager.close();
        // Drops pending messages on mHandler, including the delayed 104 messages that write
        // queued.
        mHandler.removeCallbacksAndMessages(null);
    }

    // Clears and nulls both sample lists; filterRssi and checkRssiInLowList create them again on
    // their next call.
    private void clearList() {
        if (rssiList != null) {
            rssiList.clear();
            rssiList = null;
        }

        if (lowRssiList != null) {
            lowRssiList.clear();
            lowRssiList = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Acts only while the adapter is on; otherwise the STATE_ON branch of mReceiver reconnects
    // later. An empty or malformed mMac is replaced by the stored MAC, and with neither there is
    // nothing to connect to. connectStatus goes to BluetoothUtils.connect unchanged, and
    // messageDeviceConnectedFail reads it back through getConnectStatus.
    private void connectDevice(int connectStatus) {
        if (mBluetoothAdapter.isEnabled() == true) {
            if (TextUtils.isEmpty(mMac) || !BluetoothAdapter.checkBluetoothAddress(mMac)) {
                mMac = CommonUtil.readMac(this);
                if (TextUtils.isEmpty(mMac))
                    return;
            }
            if(mBluetoothUtils == null){
                mBluetoothUtils = new BluetoothUtils(this, mHandler);
            }
            mBluetoothUtils.connect(mBluetoothAdapter.getRemoteDevice(mMac), connectStatus);
        }
    }

    // Call events go to mTelReceiver so the PC learns about calls.
    private void registerTelReceiver() {
        IntentFilter intentTelFilter = new IntentFilter();
        intentTelFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentTelFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(mTelReceiver, intentTelFilter);
    }

    // Undoes createApString: mobile data is set back according to netType, and the hotspot is
    // closed only when FTP is not still served over it. write("UPAI") also calls it, so an
    // incoming UPAI runs it twice and the second run finds isESpressed false.
    private void destroyApString() {
        LogUtil.info(getClass(), "isESpressed " + isESpressed + " isWDpressed " + isWDpressed +
                " isICSpressed " + isICSpressed + " isFTP " + isFTP + " isMoAP " + isMoAP + " isPcAP " + isPcAP);
        if (isESpressed) {
            resumeMobileNet();
            if (!isFTP) {
                destroyWiFiAP();
                isMoAP = false;
            }
            isESpressed = false;
        }
    }

    // Tells the PC about calls: INCM for an outgoing call or ringing, IDLE when the line goes idle
    // after a call that rang. incomingFlag carries the ringing state to the later idle event,
    // since each broadcast is judged only by the current call state.
    private final BroadcastReceiver mTelReceiver = new BroadcastReceiver() {
        private boolean incomingFlag = false;
        private String incoming_number = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                incomingFlag = false;
                String phoneNumber = intent
                        .getStringExtra("android.intent.extra.PHONE_NUMBER");
                Log.i(TAG, "call OUT:" + phoneNumber);
                write("INCM");
            } else {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Service.TELEPHONY_SERVICE);
                // The state comes from TelephonyManager, not from the intent extra.
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        incomingFlag = true;// 标记，确认后面是由 off-hook 转到 idle
                        // 结束通话 的情形
                        incoming_number = intent.getStringExtra("incoming_number");
                        Log.i(TAG, "RINGING :" + incoming_number);
                        write("INCM");
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:// 接听
                        if (incomingFlag) {
                            Log.i(TAG, "incoming ACCEPT :" + incoming_number);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:// 挂机
                        if (incomingFlag) {
                            Log.i(TAG, "incoming IDLE");
                            write("IDLE");
                        }

                        break;
                }
            }
        }
    };
    // Follows Wi‑Fi changes only while lockState is UNLOCK; in any other lock state every event is
    // ignored.
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                myReceive(context, intent);
            } catch (Exception e) {
                Log.e(TAG, "Exception in mWifiReceiver");
                e.printStackTrace();
            }
        }

        public void myReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(lockState == LOCKSTATE.UNLOCK) {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.d(TAG, "CONNECTIVITY_ACTION");
                    //获得ConnectivityManager对象
                    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    //获取ConnectivityManager对象对应的NetworkInfo对象
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    NetworkInfo.State WifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    Log.d(TAG, "Wifi State" + WifiState);
                    // Only logs the active network type.
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        String name = networkInfo.getTypeName();
                        Log.d(TAG, "getNetworkInfo" + name);
                    } else {
                        Log.d(TAG, "no CONNECTIVITY_ACTION");
                    }
                }

                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    if (wifi != null) {
                        int state = wifi.getWifiApStatse();
                        if (state == WifiApUtils.WIFI_AP_STATE_ENABLED) {
                        } else if (state == WifiApUtils.WIFI_AP_STATE_DISABLED) {
                        }
                    }
                    // EXTRA_NETWORK_INFO holds the NetworkInfo whose state changed.
                    Parcelable parcelableExtra = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (null != parcelableExtra) {
                        NetworkInfo networkInfo1 = (NetworkInfo) parcelableExtra;
                        // 获取联网状态
                        boolean isConnected = networkInfo1.isConnected();
                        WifiManager wM = (WifiManager) getSystemService(WIFI_SERVICE);
                        //获取当前wifi名称
                        WifiInfo wifiInfo = wM.getConnectionInfo();
                        Log.d(TAG, "SSID" + wifiInfo.getSSID() + " m_Ssid:" + m_Ssid);
                        Log.w(TAG, "NETWORK_STATE_CHANGED_ACTION:" + isConnected + ":" + networkInfo1.getTypeName());
                        //获取已经连接上的wifi名称
                        if (isConnected && (wifiInfo.getSSID().equals("\"" + m_Ssid + "\""))) {
                            // Ends the loop in wifiReRunable; stopwifiRe below also interrupts the
                            // thread's 15 s sleep so it returns at once.
                            isWifiConnected = true;

                            Log.w(TAG, "equals:" + networkInfo1.getType());
                            Log.w(TAG, "isESpressed " + isESpressed + " isWDpressed " + isWDpressed +
                                    " isICSpressed " + isICSpressed + " isFTP " + isFTP + " isMoAP " + isMoAP + " isPcAP " + isPcAP);

                            stopwifiRe();
                            // When the PC asked for FTP (isWDpressed) before this network came up,
                            // the FTP address on it is sent and the server started here; SCNB is
                            // sent in both cases.
                            if (isWDpressed) {
                                sendIPaddr();                                            //send address
                                startFtpServer();
                                isFTP = true;
                                write("SCNB");
                            } else {
                                write("SCNB");
                            }
                            // Marks the phone as joined to the PC hotspot, which psApStopString
                            // and recoverState later undo with turnoffWifi.
                            isPcAP = true;
                        }
                    }
                }
            }
        }
    };

    // Runs the RSSI loop and Bluetooth recovery. Each ACTION_FOUND for mMac is one sample and
    // discovery is cancelled right after it, so ACTION_DISCOVERY_FINISHED starts the next scan for
    // as long as the link is up and the motion helper is off.
    @SuppressLint("UseValueOf")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                myReceive(context, intent);
            } catch (Exception e) {
                Log.e(TAG, "Exception in BluetoothBroadcast");
                e.printStackTrace();
            }
        }

        public void myReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) return;
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Samples from every other device are dropped before any state changes.
                if (TextUtils.isEmpty(mMac) || !mMac.equals(device.getAddress())) {
                    return;
                }
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                // While unlocked, -98 dBm or weaker is not counted anywhere: discovery is
                // cancelled and the sample is dropped.
                if (lockState == LOCKSTATE.UNLOCK && rssi <= -98) {
                    mBluetoothAdapter.cancelDiscovery();
                    return;
                }
                // A reading stronger than the standard raises it, capped at -38. Example: standard
                // -44 and rssi -41 make it -41; rssi -30 makes it -38.
                if (rssiStandard != 0) {
                    if (rssi > rssiStandard) {
                        if (rssi > -38) {
                            rssiStandard = -38;
                        } else {
                            rssiStandard = rssi;
                        }
                        saveRssiStandard();
                    }
                }
                // The sample enters the low-signal window before isLow is read, so this very
                // sample can switch the path taken below.
                checkRssiInLowList(rssi);
                if (!isLow) {
                    // isLock runs before filterRssi stores this sample, so it compares the new
                    // reading with the previously stored ones.
                    boolean lock = isLock(rssi);
                    if (lockState == LOCKSTATE.UNLOCK) {
                        // Counts samples in a row that do not call for a lock while unlocked;
                        // after eight, the motion helper starts, which cancels discovery and
                        // pauses scanning until the phone moves.
                        if (!lock) {
                            lockRssiGcount++;
                        } else {
                            lockRssiGcount = 0;
                        }
                        Log.e(TAG, "lockRssiGcount:" + lockRssiGcount);
                        if (lockRssiGcount > 7) {
                            registerG(-1);
                            lockRssiGcount = 0;
                        }
                    }
                    // filterRssi returns the raw sample, except on the calibrating call, where it
                    // returns the new standard.
                    short rssiFilter = filterRssi(rssi, lockObject);
                    Log.e(TAG, "bluetooth ACTION_FOUND " + mMac + "  " + rssiFilter + "  " + rssiStandard);
                    CommonUtil.writeLogToFile("bluetooth ACTION_FOUND " + mMac + "  " + rssi + "  " + rssiStandard);
                    analysisRssi(rssiFilter, lock);
                } else {
                    // With two or more timeouts in the last ten scans, the raw sample goes to
                    // wider thresholds.
                    analysisRssiLow(rssi);
                }
                mBluetoothAdapter.cancelDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i(TAG, "bluetooth ACTION_DISCOVERY_STARTED " + mMac);
                CommonUtil.writeLogToFile("bluetooth ACTION_DISCOVERY_STARTED " + mMac);
                // Arms a 4 s timeout; if the scan has not finished by then, timeRunable records a
                // timeout and cancels it.
                startTiming();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "bluetooth ACTION_DISCOVERY_FINISHED " + mBluetoothUtils.getState());
                CommonUtil.writeLogToFile("bluetooth ACTION_DISCOVERY_FINISHED " + mBluetoothUtils.getState());
                stopTimeing();

                //若探测已经停止，要一直开启探测
                Log.i(TAG, "bluetooth ACTION_DISCOVERY_FINISHED, gsensor:" + String.valueOf(mGsensorUtils));
                Log.i(TAG, "bluetooth ACTION_DISCOVERY_FINISHED, BluetoothUtils:" + String.valueOf(mBluetoothUtils));
                // Keeps scanning continuous while connected; while mGsensorUtils exists scanning
                // stays paused until doGsensorIsMove restarts it.
                if (mBluetoothUtils != null && mBluetoothUtils.getState() == BluetoothUtils.STATE_CONNECTED
                ) {
                    if(mGsensorUtils == null) {
                        Log.i(TAG, "bluetooth ACTION_DISCOVERY_FINISHED, startDiscovery");
                        mBluetoothAdapter.startDiscovery();
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE)) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        CommonUtil.writeLogToFile("service bluetooth STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "bluetooth STATE_OFF");
                        CommonUtil.writeLogToFile("service bluetooth STATE_OFF");
                        if (mBluetoothUtils != null) {
                            mBluetoothUtils.setState(BluetoothUtils.STATE_NONE);
                        }
                        unRegisterLight();
                        unRegisterG();
                        if (rssiList != null)
                            rssiList.clear();
                        // UNKNOWN lets either command follow once the link is back.
                        lockState = LOCKSTATE.UNKNOWN;
                        if (mBluetoothAdapter == null) {
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        }
                        // Bluetooth is turned straight back on; the STATE_ON branch then rebuilds
                        // the link.
                        mBluetoothAdapter.enable();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "service bluetooth STATE_ON");
                        Toast.makeText(BluetoothControlService.this, getString(R.string.BTstate_on), Toast.LENGTH_SHORT).show();
                        // Only with a valid mMac: sensors off, then accept(5) when a MAC is stored
                        // or connectDevice(1) when none is.
                        if (!TextUtils.isEmpty(mMac) && BluetoothAdapter.checkBluetoothAddress(mMac)) {
                            unRegisterG();
                            unRegisterLight();
                            if(mBluetoothUtils == null){
                                mBluetoothUtils = new BluetoothUtils(BluetoothControlService.this, mHandler);
                            }
                            if (!TextUtils.isEmpty(CommonUtil.readMac(BluetoothControlService.this))) {
                                mBluetoothUtils.accept(5);
                            } else {
                                connectDevice(1);
                            }

                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        CommonUtil.writeLogToFile("service bluetooth STATE_TURNING_OFF");
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // If the followed PC is unpaired while the link is still up, scanning
                        // restarts with a 100 ms gap between cancel and start, which blocks the
                        // main thread; when not connected nothing happens.
                        if (!TextUtils.isEmpty(mMac) && mMac.equals(device.getAddress()) && (mBluetoothUtils!=null)) {
                            if(mBluetoothUtils.getState() != BluetoothUtils.STATE_CONNECTED)
                                return;
                            mBluetoothAdapter.cancelDiscovery();
                            SystemClock.sleep(100);
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // stopRing also sends URNG to the PC when a ring is still playing.
                stopRing();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Releases what CommonUtil.acquireScreen took in startFtpString or createApString.
                CommonUtil.releaseScreen(mContext);
            }
        }
    };
    // Partial wake lock held from onCreate to onDestroy.
    PowerManager.WakeLock wl;

    private void registerWifiReceiver() {
        IntentFilter intentWifiFilter = new IntentFilter();
        intentWifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentWifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentWifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiReceiver, intentWifiFilter);
    }

    // Starts the light sensor before the Bluetooth and screen receiver is registered.
    private void registerReceiver() {
        registerLight();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, intentFilter);

    }

    //host 发送
    private void write(String cmd) {
        // Sends a command with no parameter through the two-argument write.
        Log.d(TAG, "write send cmd ::::: " + cmd);
        write(cmd, null);
    }

    // Every command to the PC passes here; while mBluetoothUtils is null nothing is sent and no
    // state changes. UPAI first vibrates and undoes the phone hotspot. ULCK and LOCK, unless
    // isWaitMin is set, update lockState, vibrate and change the notification before the bytes go
    // out, so lockState follows what was sent. ULCK also stamps unlockTimestamp for analysisRssi's
    // 5 s lock guard, and both queue message 104 on mHandler one second later.
    private void write(String str, String cmdParam) {
        if (mBluetoothUtils != null) {
            CommonUtil.writeLogToFile("write " + str);
            if (str.equals("UPAI")) {
                VibratorUtil.Vibrate(this, 1001L);
                destroyApString();
            }
            if (str.equals("ULCK") && !isWaitMin) {
                Message msg = mHandler.obtainMessage(104);
                mHandler.sendMessageDelayed(msg, 1000);
                unlockTimestamp = System.currentTimeMillis();
                lockState = LOCKSTATE.UNLOCK;
                if (lockState != LOCKSTATE.UNKNOWN) {
                    VibratorUtil.Vibrate(this, 1002L);
                    showNotification(mMac, getString(R.string.app_name),
                            getString(R.string.notification_title),
                            getString(R.string.notification_message_unlock),
                            R.drawable.notification_unlock);
                }
            } else if (str.equals("LOCK") && !isWaitMin) {
                Message msg = mHandler.obtainMessage(104);
                mHandler.sendMessageDelayed(msg, 1000);

                lockState = LOCKSTATE.LOCK;
                if (lockState != LOCKSTATE.UNKNOWN) {
                    VibratorUtil.Vibrate(this, 1003L);
                    showNotification(mMac, getString(R.string.app_name),
                            getString(R.string.notification_title),
                            getString(R.string.notification_message_lock),
                            R.drawable.notification_lock);
                }
            }
            // cmdParam is null when called from write(String).
            mBluetoothUtils.write(str, cmdParam);
            LogUtil.info("write( " + str + ")");
        }
    }

    // Stores the sample and, on the call that makes two samples while uncalibrated, sets
    // rssiStandard. The object parameter is not read here; callers lock around it instead.
    private short filterRssi(short rssi, Object object) {
        List<Short> rssilist;
        if (rssiList == null) {
            rssiList = new ArrayList<Short>();
        }
        rssilist = rssiList;
        rssilist.add(rssi);
        // Calibration: the first two samples are averaged and clamped to -45..-38. Example: -40
        // and -50 sum to -90 and give -45; -30 and -36 give -33, clamped to -38; the standard is
        // then returned in place of the sample.
        if (rssilist.size() == 2 && rssiStandard == 0) {
            short all = 0;
            for (int i = 0; i < rssilist.size(); i++) {
                all += rssilist.get(i);
            }
            short standard = (short) (all / 2);
            if (standard > -38) {
                rssiStandard = -38;
            } else if (standard < -45) {
                rssiStandard = -45;
            } else {
                rssiStandard = standard;
            }
            CommonUtil.writeLogToFile("rssiStandard is " + rssiStandard);
            saveRssiStandard();
            rssi = rssiStandard;
        } else if (rssilist.size() > 2 && rssiStandard != 0) {
            //有三个数据则计算，故要将第一个数据删除
            rssilist.remove(0);
        }

        // Outside calibration the raw sample comes back unchanged and the list keeps only the two
        // newest samples.
        return rssi;
    }


    //对数据进行筛选，要去除最小值，而且要考虑前一次RSSI值
    private int fliterThrice(short rssi) {
        // Averages the two strongest of three readings: the new rssi plus the last two stored,
        // minus the weakest, divided by two with truncation toward zero. Example: rssi -80, a1
        // -85, a2 -90 give (-80-85-90+90)/2 = -82. Needs two stored samples; isLock calls it only
        // when exactly two are stored.
        short a1 = rssiList.get(rssiList.size() - 1);
        short a2 = rssiList.get(rssiList.size() - 2);
        short min;
        if (a1 < a2)
            min = a1;
        else
            min = a2;
        if (min >= rssi)
            min = rssi;
        Log.w(TAG, "min:" + min + " rssi:" + rssi + " a1:" + a1 + " a2:" + a2);
        return (rssi + a1 + a2 - min) / 2;
    }

    // Decides whether a sample means the phone has moved away. It answers false until calibrated,
    // with no stored samples, or within 2.5 s after movement while isAfterMoveOverTime is false.
    // rssiTwice is the stronger of the new and last stored sample, so one weak reading alone never
    // meets the two-sample rule.
    private boolean isLock(short rssi) {
        synchronized (lockObject) {
            boolean lock = false;
            if (rssiStandard != 0 && rssiList != null && rssiList.size() != 0 && isAfterMoveOverTime) {
                //有多个数据则计算，获得真实值
                short rssiThrice = 0;
                short a1 = rssiList.get(rssiList.size() - 1);
                short rssiTwice;
                if (rssi > a1) {
                    rssiTwice = rssi;
                } else {
                    rssiTwice = a1;
                }
                if (rssiList.size() == 2) {
                    rssiThrice = (short) fliterThrice(rssi);
                }
                Log.w(TAG, "rssiThrice is " + rssiThrice + "; rssiTwice is " + rssiTwice + "; lightFilter is " + lightFilter + "; rssiStandard" + rssiStandard + "; adjustLockDistance:" + adjustLockDistance);
                if (rssiThrice == 0) {
                    // Two-sample rule: rssiTwice must be at least 32 dB below the standard, a
                    // margin that lightFilter and adjustLockDistance widen, and under -70, which
                    // only adjustLockDistance lowers. Example: standard -40, no light filter or
                    // adjustment: rssiTwice -80 locks (≤ -72 and < -70), -71 does not.
                    if (rssiTwice <= rssiStandard - 32 - lightFilter - adjustLockDistance && rssiTwice < -70 - adjustLockDistance) {
                        lock = true;
                    }
                } else {
                    // With three readings either rule locks; the three-sample rule needs the
                    // filtered value 28 dB below the standard and under -75. Example with standard
                    // -40: rssi -70, a1 -94, a2 -95 give rssiTwice -70, which fails the first
                    // rule, and rssiThrice -82, which locks.
                    if ((rssiTwice <= rssiStandard - 32 - lightFilter - adjustLockDistance && rssiTwice < -70 - adjustLockDistance) || ((rssiThrice <= rssiStandard - 28 - lightFilter - adjustLockDistance) && rssiThrice < -75 - adjustLockDistance))
                        lock = true;
                }
            }
            return lock;
        }
    }

    // Receives BluetoothUtils link events and PC messages on the main thread and dispatches them
    // by their what code; codes not listed are dropped. Exceptions are logged so one bad message
    // does not crash the service process.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                handleMessageLocal(msg);
            } catch (Exception e) {
                Log.e(TAG, "Exception in mHandler");
                e.printStackTrace();
            }
        }

        public void handleMessageLocal(Message msg) {
            switch (msg.what) {
                case 6:
                    messageDeviceConnected();
                    break;
                case 7:
                    messageDeviceLost();

                    break;
                case 8:
                    messageDeviceConnectedFail();
                    break;

                case 10:
                    messageDeviceConnectedOverCount();
                    break;

                case 9:
                    messageDeviceConnectedLost();
                    break;

                case 14:
                    messageDeviceAcceptFail();
                    break;

                case 13:
                    messageDeviceAcceptLost();
                    break;

                case 11:
                    messageDeviceAcceptSuccess();
                    break;

                case 2:
                    messageRead(msg);
                    break;

                case 5:
                    // The text to show comes under the "toast" key of the message data.
                    Toast.makeText(BluetoothControlService.this, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;

                case 105:
                    // Restores the idle notification.
                    messageDelayedShowRunning();
                    break;
                default:
                    break;
            }
        }

        private void messageDelayedShowRunning() {
            showNotification("", getString(R.string.app_name),
                    getString(R.string.notification_title),
                    getString(R.string.notification_message),
                    R.drawable.notification);
        }

        private void messageDeviceAcceptFail() {
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_ACCEPT_FAIL");
        }

        private void messageDeviceAcceptLost() {
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_ACCEPT_LOST");
            Log.w(TAG, "MESSAGE_DEVICE_ACCEPT_LOST");
        }

        // After an accepted link it connects out one second later through mConnectRunable, but
        // only when a MAC is stored; the temporary Handler is bound to the main thread's looper.
        private void messageDeviceAcceptSuccess() {
            Log.d(TAG, "MESSAGE_DEVICE_ACCEPT_SUCCESS");
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_ACCEPT_SUCCESS");
            if (!TextUtils.isEmpty(CommonUtil.readMac(BluetoothControlService.this))) {
                Log.d(TAG, "MESSAGE_DEVICE_ACCEPT_SUCCESS, call connect");
                Handler handler = new Handler();
                handler.postDelayed(mConnectRunable, 1000);
            } else {
                Log.d(TAG, "MESSAGE_DEVICE_ACCEPT_SUCCESS, no MAC, stop");
            }
        }

        // Tears down everything tied to the session: all request flags, the FTP server
        // (suspended), the phone hotspot, both sensors, scanning and samples, and lockState goes
        // back to UNKNOWN. With a stored MAC it shows the locked notification and waits again
        // through accept(3).
        private void messageDeviceConnectedLost() {
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_CONNECTED_LOST");
            isFTP = false;
            isMoAP = false;
            isPcAP = false;
            isICSpressed = false;
            isWDpressed = false;
            isESpressed = false;
            isWaitMin = false;
            stopFtpServer();
            destroyWiFiAP();
            mBluetoothUtils.setState(BluetoothUtils.STATE_NONE);
            unRegisterLight();
            unRegisterG();
            mBluetoothAdapter.cancelDiscovery();
            if (rssiList != null)
                rssiList.clear();
            lockState = LOCKSTATE.UNKNOWN;

            sendBroadcast("com.Lenovo.bluetoothforpc.pc.lost");
            if (!TextUtils.isEmpty(CommonUtil.readMac(BluetoothControlService.this))) {
                showNotification(mMac, getString(R.string.app_name),
                        getString(R.string.notification_title),
                        getString(R.string.notification_message_lock),
                        R.drawable.notification_lock);
            }
            if (!TextUtils.isEmpty(CommonUtil.readMac(BluetoothControlService.this))) {
                mBluetoothUtils.accept(3);
            }
        }

        // Stops active retries and starts the motion helper; the next movement reaches
        // doGsensorIsMove, which calls connectDevice(2) because the link is down.
        private void messageDeviceConnectedOverCount() {
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_CONNECTED_OVET_COUNT");
            unRegisterG();
            unRegisterLight();
            mBluetoothAdapter.cancelDiscovery();
            sendBroadcast("com.Lenovo.bluetoothforpc.pc.connectFail");
            registerG(-1);
        }

        // Retries only while no MAC is stored, reusing the last connectStatus with 0 turned into
        // 1, so a failed first attempt made with 0 is retried with 1. With a stored MAC nothing is
        // retried here.
        private void messageDeviceConnectedFail() {
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_CONNECTED_FAIL");
            unRegisterG();
            unRegisterLight();
            mBluetoothAdapter.cancelDiscovery();
            sendBroadcast("com.Lenovo.bluetoothforpc.pc.connectFail");

            int connectStatus = mBluetoothUtils.getConnectStatus();
            if (connectStatus == 0) {
                connectStatus = 1;
            }
            if(TextUtils.isEmpty(CommonUtil.readMac(mContext)))
                connectDevice(connectStatus);
        }

        private void messageDeviceLost() {
            mBluetoothAdapter.cancelDiscovery();
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_LOST");
        }

        private void messageDeviceConnected() {
            LogUtil.info(BluetoothAdapter.class, "MESSAGE_DEVICE_CONNECTED");
            // With the disconnect status set, the new link is used only to send UPAI, report the
            // disconnect and clear the stored MAC and connect status; no scanning starts.
            if (CommonUtil.getDisconnectStatus(BluetoothControlService.this) == true) {
                Log.w(TAG, "  conntected ays disconnect!!!!!!");
                write("UPAI");
                sendBroadcast("com.Lenovo.bluetoothforpc.pc.disconnect");
                CommonUtil.saveConnectStatus(BluetoothControlService.this, false);
                CommonUtil.removeMac(BluetoothControlService.this);
            } else {
                Log.w(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!  conntected");
                CommonUtil.writeLogToFile("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!  conntected");
                // An empty message goes to mTrafficHandler five seconds after the link comes up.
                Message msg = Message.obtain();
                mTrafficHandler.sendMessageDelayed(msg, 5 * 1000);

                String macOld = CommonUtil.readMac(BluetoothControlService.this);
                // The phone name is sent only while no MAC is stored; names longer than 15
                // characters keep their first 15 plus "...", so a 17-character name is sent as 18
                // characters.
                if(TextUtils.isEmpty(macOld)){
                    String blueName = mBluetoothAdapter.getName();
                    if(blueName.length() > 15) {
                        blueName = blueName.substring(0, 15) + "...";
                    }
                    write("PHNM", blueName);
                }
                // The MAC is stored before the connected broadcast, so listeners that read it see
                // the new PC.
                saveMac();
                sendBroadcast("com.Lenovo.bluetoothforpc.pc.connected");
                CommonUtil.writeLogToFile("success but rssiStandard is not 0");
                // Starts the RSSI loop: cancel, a 100 ms pause on the main thread, then a new
                // discovery whose results drive locking and unlocking.
                mBluetoothAdapter.cancelDiscovery();
                SystemClock.sleep(100);
                if (!mBluetoothAdapter.startDiscovery()) {
                    Log.i(TAG, "mBluetoothAdapter.startDiscovery failed");
                } else
                    Log.i(TAG, "mBluetoothAdapter.startDiscovery OK");
                CommonUtil.setDisconnectStatus(BluetoothControlService.this, false);
                showNotification(mMac, getString(R.string.app_name),
                        getString(R.string.notification_title),
                        getString(R.string.notification_message),
                        R.drawable.notification);
            }
        }

        // The "message" text names the PC command and any payload comes as bytes under
        // "byte_message". Exact matches and prefixes are tested in order and the first that fits
        // wins; unknown commands are ignored.
        private void messageRead(Message msg) {
            String str = msg.getData().getString("message");
            Log.w(TAG, "MESSAGE_READ:" + str + " iefstate:" + iefstate);
            LogUtil.info("handleMessageLocal ::: " + str);

            if (TextUtils.isEmpty(str)) return;

            if (str.equals("RING")) {
                ringString();
            } else if (str.equals("URNG")) {
                stopRing();
            }else if(str.equals("THRD")){
                trafficRCMD(msg);
            }else if (str.startsWith("USNM")) {
                getUserNameString(msg);
            } else if (str.startsWith("CP:F")) {
                changePswFail();
            } else if (str.startsWith("BACK")) {
                notPairUser();
            } else if (str.startsWith("P:")) {
                passwordStatusHead(str);

            } else if (str.startsWith("UPAI")) {
                // disconnectString writes UPAI, which already runs destroyApString once; the call
                // below then finds nothing left to do.
                disconnectString();
                destroyApString();
            } else if (str.equals("OPAP")) {// 开
                createApString();
            } else if (str.equals("CLAP")) {// "CLAP"
                destroyApString();
            } else if (str.equals("OFTP")) {// "OFTP
                startFtpString();
            } else if (str.equals("CFTP")) {// "CFTP
                stopftpString();
            } else if (str.equals("SAPS")) {
                psApStopString();
            }else if (str.startsWith("SLDC")){
                // the message holds only the command; <ssid>:<key> comes as its parameter
                psApStartString(str + new String(msg.getData().getByteArray("byte_message")));
            }
        }

        private void ringString() {
            // ready is called before start each time a RING arrives; URNG, screen on or movement
            // stop it.
            ring.ready();
            ring.start();
        }

        // Decodes the parameter with CommonUtil.byte2Hex2Int and only logs it.
        private void trafficRCMD(Message msg) {
            byte[] byteData = msg.getData().getByteArray("byte_message");
            int d = CommonUtil.byte2Hex2Int(byteData);
            LogUtil.info("traffic param from pc" + d);
        }

        // Joins the PC's hotspot. If FTP was running on the phone's own hotspot, both are torn
        // down first and isFTP and isMoAP cleared. The string is split at its first ':' after the
        // four-character command: "SLDCPcNet:secret1" gives ssid PcNet and key secret1, and
        // "SLDCa:b:c" gives key "b:c". A payload without ':' makes substring throw, which
        // handleMessage catches and logs.
        private void psApStartString(String str) {
            Log.w(TAG, "isESpressed " +isESpressed+ " isWDpressed " +isWDpressed+
                    " isICSpressed "+isICSpressed+" isFTP " +isFTP +" isMoAP " +isMoAP +" isPcAP " +isPcAP);

            if (isESpressed || isMoAP){
                Log.e(TAG, "PSAP_STOP_STRING, state error");
            }
            if (!isICSpressed) {
                if (isFTP) {
                    destroyWiFiAP();
                    stopFtpServer();
                    isFTP = isMoAP = false;
                }
                isICSpressed = true;
            }

            int len = str.length();
            int ii = str.indexOf(':');
            String ssid = str.substring(4, ii);
            String key = str.substring(ii + 1, len);
            Log.w(TAG, "Get SLDC ssid:" + ssid);
            m_Ssid = ssid;
            m_key = key;
            // Wi‑Fi is switched off and on with a 1 s pause that blocks the main thread, and
            // isWifiConnected is cleared, before the retry thread starts adding the network.
            WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(false);
            SystemClock.sleep(1 * 1000);
            wifi.setWifiEnabled(true);
            isWifiConnected = false;
            startwifiRe();
        }

        // Leaves the PC hotspot. If FTP was served over it, the server is moved onto a new phone
        // hotspot with mobile data and the PC is told with CFNB.
        private void psApStopString() {
            Log.w(TAG, "isESpressed " +isESpressed+ " isWDpressed " +isWDpressed+
                    " isICSpressed "+isICSpressed+" isFTP " +isFTP +" isMoAP " +isMoAP +" isPcAP " +isPcAP);

            if (isICSpressed) {
                if (isPcAP) {
                    turnoffWifi();
                    isPcAP = false;
                }
                if(isFTP){
                    stopFtpServer();
                    createWiFiAP(true);
                    startFtpServer();
                    write("CFNB");
                }
                isICSpressed = false;
            }
        }

        // Stops FTP for the PC; the phone hotspot is closed only when isESpressed is not also
        // using it.
        private void stopftpString() {
            Log.w(TAG, "isESpressed " +isESpressed+ " isWDpressed " +isWDpressed+
                    " isICSpressed "+isICSpressed+" isFTP " +isFTP +" isMoAP " +isMoAP +" isPcAP " +isPcAP);
            if (isWDpressed) {
                if (!isESpressed) {
                    if (isMoAP) {
                        destroyWiFiAP();
                        isMoAP = false;
                    }
                }
                if (isFTP) {
                    stopFtpServer();
                    isFTP = false;
                }

                isWDpressed = false;
            }
        }

        // The screen is kept on through CommonUtil.acquireScreen until mReceiver releases it on
        // screen off. When joined to the PC hotspot, the address on that network is sent;
        // otherwise the phone raises its own hotspot. CFNB is sent only when the phone's own
        // hotspot is up.
        private void startFtpString() {
            CommonUtil.acquireScreen(mContext);
            Log.w(TAG, "isESpressed " +isESpressed+ " isWDpressed " +isWDpressed+
                    " isICSpressed "+isICSpressed+" isFTP " +isFTP +" isMoAP " +isMoAP +" isPcAP " +isPcAP);
            if (!isWDpressed) {
                if (!isPcAP) {
                    if (!isMoAP) {
                        createWiFiAP(true);
                        isMoAP = true;
                    }
                } else {
                    sendIPaddr();
                }
                if (!isFTP) {
                    startFtpServer();
                    isFTP = true;
                }
                isWDpressed = true;
                if(isMoAP) {
                    write("CFNB");
                }
            }
        }

        // Sets isESpressed and creates the hotspot with mobile data only if FTP has not already
        // created it, so both requests share one hotspot; a state error is only logged and does
        // not stop the request.
        private void createApString() {
            CommonUtil.acquireScreen(mContext);
            LogUtil.info("isESpressed " + isESpressed + " isWDpressed " + isWDpressed +
                    " isICSpressed " + isICSpressed + " isFTP " + isFTP + " isMoAP " + isMoAP + " isPcAP " + isPcAP);
            if (isICSpressed || isPcAP){
                Log.e(TAG, "CREATEAP_STRING, state error");
            }
            if (!isESpressed) {
                LogUtil.info("isESpressed = " + isESpressed);
                if (!isMoAP) {
                    LogUtil.info("isMoAP = " + isMoAP);
                    createWiFiAP(true);
                    isMoAP = true;
                }
                isESpressed = true;
            }
        }

        // Forgets the PC: UPAI goes out, the stored MAC and connect status are cleared and the
        // notification prompts for a new scan.
        private void disconnectString() {// "UPAI
            write("UPAI");
            sendBroadcast("com.Lenovo.bluetoothforpc.pc.disconnect");
            CommonUtil.saveConnectStatus(BluetoothControlService.this, false);
            CommonUtil.removeMac(BluetoothControlService.this);
            showNotification(mMac, getString(R.string.app_name),
                    getString(R.string.notification_title),
                    getString(R.string.scan_link_pc),
                    R.drawable.notification);
        }

        // P:SS also turns notifications back on after changePswFail turned them off; other P:
        // replies are ignored.
        private void passwordStatusHead(String str) {
            if (str.equals("P:SS")) {
                sendBroadcast("com.Lenovo.bluetoothforpc.pc.setPw.success");
                Toast.makeText(BluetoothControlService.this,
                        getString(R.string.bind_success), Toast.LENGTH_SHORT).show();
                isShowNoti = true;
            } else if (str.equals("P:FF")) {
                sendBroadcast("com.Lenovo.bluetoothforpc.pc.setPw.fail");
            }
        }

        private void notPairUser() {
            Log.d(TAG, "BACk tip not pair user ");
            CommonUtil.showInfoDialog(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.tip_defferent_user),
                    getResources().getString(R.string.dialog_title_hasMac),
                    getResources().getString(R.string.notice_dialog_button),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "BACk tip not pair user click i know");
                        }
                    });
        }

        // Shows the failure in the notification, then clears isShowNoti so nothing replaces it,
        // wakes the screen and shows a dialog.
        private void changePswFail() {
            Log.d(TAG, "CP:F tip changed passward ");
            showNotification(mMac, getString(R.string.app_name), getString(R.string.notification_title), getString(R.string.fail_pw_error), R.drawable.notification);
            isShowNoti = false;
            WakeUpScreenUtil.wakeUpAndUnlock(mContext);
            CommonUtil.showInfoDialog(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.tip_changed_psw),
                    getResources().getString(R.string.dialog_title_hasMac),
                    getResources().getString(R.string.bind_re),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "CP:F know button is click ");
                            // The button forgets the PC the same way as disconnectString and
                            // reopens WelcomeActivity in a new task.
                            write("UPAI");
                            CommonUtil.saveConnectStatus(getApplicationContext(), false);
                            CommonUtil.removeMac(getApplicationContext());
                            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // isShowNoti is opened just for this one update and closed again, so
                            // the scan prompt stays until the next P:SS.
                            isShowNoti = true;
                            showNotification(mMac, getString(R.string.app_name),
                                    getString(R.string.notification_title),
                                    getString(R.string.scan_link_pc),
                                    R.drawable.notification);
                            isShowNoti = false;
                            sendBroadcast("com.Lenovo.bluetoothforpc.finishpc");
                        }
                    });
        }

        private void getUserNameString(Message msg) {
            byte[] byteData = msg.getData().getByteArray("byte_message");
            if (byteData != null) {
                try {
                    // Java's UTF-16 decoder honours a byte-order mark and reads big-endian without
                    // one; a decode error is only printed and no broadcast goes out.
                    String name = new String(byteData, "utf-16");
                    savePcUserName(name);
                    sendBroadcast("com.Lenovo.bluetoothforpc.pc.getUserName");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "Error, can not ge PC name\n");
            }
        }
    };

    // Posted one second after an accepted link; resets lockState so the first sample may send
    // either command.
    Runnable mConnectRunable = new Runnable() {
        public void run() {
            try {
                lockState = IConstants.LOCKSTATE.UNKNOWN;
                connectDevice(1);
            } catch (Exception e) {
                Log.e(TAG, "Exception in mConnectRunable");
                e.printStackTrace();
            }
        }
    };

    // Written by mWifiReceiver on the main thread and polled by the retry thread.
    private boolean isWifiConnected = false;
    private Handler wifiReConnectHandler;
    private Thread mThread;

    // Runs on its own thread from startwifiRe: every 15 s it replaces the saved profile for m_Ssid
    // and asks WifiApUtils to join, until mWifiReceiver sets isWifiConnected. After eleven
    // attempts, about 165 s, it stops, and if still not joined recoverState runs on the main
    // thread.
    private Runnable wifiReRunable = new Runnable() {
        @Override
        public void run() {
            try {
                run_local();
            } catch (Exception e) {
                Log.e(TAG, "Exception in WifiRunnable");
                e.printStackTrace();
            }
        }

        public void run_local() {
            int timeoutcount = 0;
            while (isWifiConnected == false) {
                Log.w(TAG, "wifi reconncet ...");

                WifiConfiguration wcfg;
                // The CreateWifiInfo mode is chosen per attempt from m_key: 1 when it is empty, 3
                // otherwise.
                if (m_key.isEmpty())
                    wcfg = WifiApUtils.CreateWifiInfo(m_Ssid, m_key, 1);
                else
                    wcfg = WifiApUtils.CreateWifiInfo(m_Ssid, m_key, 3);
                // Dropping the saved profile first leaves one fresh profile for each attempt.
                RemoveDuplicatedProfile(m_Ssid);
                int ret = WifiApUtils.createWifiConnectionByConfigObj(mContext, wcfg);
                Log.v(TAG, " Runnable createWifiConnectionByConfigObj ret:" + ret);
                try {
                    Thread.sleep(15 * 1000);
                    timeoutcount++;
                } catch (InterruptedException e) {
                    return;     // stopwifiRe ends the retries
                }
                // timeoutcount reaches 11 after the eleventh sleep, which ends the loop.
                if (timeoutcount > 10) {
                    break;
                }
            }

            if (timeoutcount > 10 && isWifiConnected == false) {
                // recoverState makes Handlers, so it runs on the service's main thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recoverState();
                    }
                });
            }
        }
    };

    // Posted 2.5 s after a movement; until it runs, isLock answers false and analysisRssiLow sends
    // no LOCK.
    Runnable moveRunable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "do move Runable");
            isAfterMoveOverTime = true;
        }
    };
    private boolean isAfterMoveOverTime = true;

    // Removes only the first saved network whose quoted SSID equals the given name and returns
    // true; returns false when nothing matches or no list is returned.
    public boolean RemoveDuplicatedProfile(String SSID) {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifi.getConfiguredNetworks();
        if (existingConfigs != null && !existingConfigs.isEmpty()) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                Log.v(TAG, "SSID:" + existingConfig.SSID.toString());
                if (existingConfig.SSID.toString().equals("\"" + SSID + "\"")) {
                    Log.v(TAG, "remove !!SSID:" + existingConfig.SSID.toString());
                    wifi.removeNetwork(existingConfig.networkId);
                    return true;
                }
            }
        }
        return false;
    }

    // Fires 4 s after a discovery starts unless it finished first: records 4000 in the low window
    // as a timeout marker, a value no real RSSI reaches, then cancels so the finished handler
    // starts the next scan.
    private Runnable timeRunable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    Log.w(TAG, "Discovery OVERTIME");
                    checkRssiInLowList((short) 4000);
                    CommonUtil.writeLogToFile("OVERTIME");
                    mBluetoothAdapter.cancelDiscovery();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in timeRunnable");
                e.printStackTrace();
            }
        }
    };

    // -1 until a hotspot is created, then CommonUtil.getAPNType's result, which resumeNet and
    // resumeMobileNet use to set mobile data back.
    private int netType = -1;
    // Set by createWiFiAP; destroyWiFiAP closes the hotspot only when it is non-null.
    private WifiApUtils wifi;
    private Handler timingHandler;

    // On API 21 and later with mobile data off, broadcasts a request for the UI to show a dialog,
    // then asks ClsUtils to turn mobile data on in every case.
    private void connectNet(){//ACTION_SERVICE_CONNECTNET
        LogUtil.info(getClass(), "android sdk : "+Build.VERSION.SDK_INT+"  mobileNetEnable:"+ ClsUtils.getMobileNetEnable(this));
        if(Build.VERSION.SDK_INT >= 21 && !ClsUtils.getMobileNetEnable(this)){
            sendBroadcast("action.broadcast.show.version.dialog");
        }
        ClsUtils.setMobileNetEnable(this, true);
    }

    private void createWiFiAP() {//ACTION_CREATE_MOBILE_AP
        netType = CommonUtil.getAPNType(this);
        Log.w(TAG, "createMobileAP " + netType);
        CommonUtil.toggleWiFi(this, false);
        wifi = new WifiApUtils(this);
        wifi.startWifiAp("HarmonyAP","HarmonyHotSpot");
    }

    // Counts hotspot creations across the process; it is only logged.
    public static int countCreateTimes=0;

    @SuppressLint("SimpleDateFormat")
    public Pair<String,String>createApNameAndPsw(){
        WifiManager wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE);
        SPUtils.saveBoolean(mContext,"temp_record_wifi_state",wifiManager.isWifiEnabled());

        SimpleDateFormat formatter    =    new    SimpleDateFormat("HHmmss");
        SimpleDateFormat formatterPW = new SimpleDateFormat("MMHHmmss");
        long    nowTime    =    System.currentTimeMillis();
        Date     curDate    =    new    Date(nowTime);
        String time = formatter.format(curDate);
        String password = formatterPW.format(curDate);
        Pair<String, String> p = new Pair<>(time,password);
        return p;
    }

    // Remembers the network type for later restoring, turns Wi‑Fi off, turns mobile data on when
    // asked, starts a hotspot named with a fixed prefix plus the time suffix, and sends its name
    // and password to the PC.
    private void createWiFiAP(boolean MobileNet) {
        countCreateTimes++;
        LogUtil.info(getClass(),"countCreateTimes = "+countCreateTimes);

        netType = CommonUtil.getAPNType(this);
        CommonUtil.toggleWiFi(this, false);

        if (MobileNet){
            connectNet();
        }
        wifi = new WifiApUtils(this);
        Pair<String, String> createApNameAndPsw = createApNameAndPsw();
        String RomdonName=createApNameAndPsw.first;
        String RomdonPsw=createApNameAndPsw.second;
        wifi.startWifiAp("HarmonyAP"+RomdonName,RomdonPsw);
        // The parameter is name*password*, e.g. the prefix plus 140509, then *, the password and a
        // final *.
        write("APNB", "HarmonyAP"+RomdonName + "*" + RomdonPsw + "*");

        if (MobileNet) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1500);
        } else {
            // Without mobile data the hotspot is used for FTP: after 1.5 s the server starts and
            // CFNB is sent.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFtpServer();
                    write("CFNB");
                }
            }, 1500);
        }
    }

    // Acts only if this service created a hotspot; it then closes it and restores the network
    // through resumeNet.
    private void destroyWiFiAP() {//ACTION_DESTROY_MOBILE_AP
        Log.w(TAG, "destroyWiFiAP " + netType);
        if (wifi != null) {
            WifiApUtils.closeWifiAp(this);
            resumeNet();
        }
    }

    // netType 1 turns mobile data off and Wi‑Fi back on; any other recorded type turns mobile data
    // on; -1 turns mobile data off.
    private void resumeNet() {
        if (netType == 1) {
            ClsUtils.setMobileNetEnable(this, false);
            CommonUtil.toggleWiFi(this, true);
        } else if (netType != -1) {
            ClsUtils.setMobileNetEnable(this, true);
        } else {
            ClsUtils.setMobileNetEnable(this, false);
        }
    }

    // Same choice as resumeNet but leaves Wi‑Fi as it is.
    private void resumeMobileNet() {
        if (netType == 1) {
            ClsUtils.setMobileNetEnable(this, false);
        } else if (netType != -1) {
            ClsUtils.setMobileNetEnable(this, true);
        } else {
            ClsUtils.setMobileNetEnable(this, false);
        }
    }


    private void savePcUserName(String name) {
        CommonUtil.savePcUserName(this, name);
    }

    private void addPcUserNames(String names) {
        CommonUtil.addPcUserNames(this, names);
    }


    // Called on a movement event. While connected it stops ringing, swaps the motion helper for
    // the light sensor and restarts scanning; while not connected it stops the motion helper and
    // retries with connectDevice(2).
    private void doGsensorIsMove() {
        Log.d(TAG, "++++++  doGsensorIsMove " + mBluetoothUtils.getState());
        if (mBluetoothUtils!=null && mBluetoothUtils.getState() == BluetoothUtils.STATE_CONNECTED) {
            stopRing();
            unRegisterG();
            registerLight();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startDiscovery();
            }
        } else if (mBluetoothUtils != null) {
            unRegisterG();
            connectDevice(2);
        }
    }

    // If a ring is still playing, the PC is told with URNG before it stops.
    private void stopRing() {
        if (ring != null) {
            //若距离太远手机端还在响铃，要通知PC端停止响铃
            if (ring.isPlayting()) {
                write("URNG");
            }
            ring.stop();
        }
    }

    // 0 when nothing was saved, which keeps the service uncalibrated.
    private void getRssiStandard() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
        rssiStandard = (short) sharedPreferences.getInt("rssiStandard", 0);
    }

    // commit writes synchronously, so the MAC is saved before messageDeviceConnected sends the
    // connected broadcast; an empty mMac is not saved.
    private void saveMac() {
        if (!TextUtils.isEmpty(mMac)) {
            SharedPreferences.Editor sharedata = getSharedPreferences(
                    "com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE).edit();
            sharedata.putString("mac", mMac);
            sharedata.commit();
        }
    }

    // Turns each character into hex; characters with a value of 256 or less get a "00" prefix, so
    // "A" (65) becomes "0041".
    public static String toUnicode(String str) {
        char[] arChar = str.toCharArray();
        int iValue = 0;
        String uStr = "";
        for (int i = 0; i < arChar.length; i++) {
            iValue = str.charAt(i);
            if (iValue <= 256) {
                uStr += "00" + Integer.toHexString(iValue);
            } else {
                uStr += Integer.toHexString(iValue);
            }
        }
        return uStr;
    }

    private void saveRssiStandard() {
        SharedPreferences.Editor editor = getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE).edit();
        editor.putInt("rssiStandard", rssiStandard);
        editor.commit();
    }

    // Each call posts timeRunable again; stopTimeing removes every pending post of it.
    private void startTiming() {
        if (timingHandler == null) {
            timingHandler = new Handler();
        }
        timingHandler.postDelayed(timeRunable, 4000L);
    }

    private void stopTimeing() {
        if (timingHandler != null) {
            timingHandler.removeCallbacks(timeRunable);
        }
    }

    private void startwifiRe() {
        stopwifiRe();   // a new request takes the place of one that still retries
        mThread = new Thread(wifiReRunable);
        mThread.start();
    }

    private void stopwifiRe() {
        if (wifiReConnectHandler != null) {
            wifiReConnectHandler.removeCallbacks(wifiReRunable);
        }
        // Interrupting makes the thread's sleep throw, and run_local returns.
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    // Runs when joining the PC hotspot failed. If that request is still active, Wi‑Fi goes off
    // and, when FTP was requested, the phone hosts its own hotspot and FTP again; FCNB then
    // reports the failure to the PC.
    private void recoverState() {
        Log.v(TAG, "connect PC soft AP failed,recover to the preious state: " + iefstate);
        if (isICSpressed) {
            if (isPcAP) {
                turnoffWifi();
                isPcAP = false;
            }

            if (isWDpressed) {
                createWiFiAP(true);
                startFtpServer();
                write("CFNB");
                isMoAP = isFTP = true;
            }

            isICSpressed = false;
        }

        stopwifiRe();
        write("FCNB");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            //光感改变后，进行距离调整
            synchronized (lockObject) {
                // Holds lockObject so lightFilter does not change while isLock or analysisRssi is
                // using it.
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_LIGHT:
                        setLight(event.values[0]);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in onSensorChanged");
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // SENSOR_DELAY_UI gives frequent updates; setLight only keeps whether light is at 2 lux or
    // less.
    private void registerLight() {
        CommonUtil.writeLogToFile("registerLight");
        mySensorManagerLight = (SensorManager) getSystemService(SENSOR_SERVICE);
        mySensorManagerLight.registerListener(this, mySensorManagerLight.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_UI);
    }

    private void unRegisterLight() {
        CommonUtil.writeLogToFile("unRegisterLight");
        // Nulling the manager makes repeated calls harmless.
        if (mySensorManagerLight != null) {
            mySensorManagerLight.unregisterListener(this);
            mySensorManagerLight = null;
        }
    }

    // Receives motion events from GsensorUtils on the main thread.
    @SuppressLint("HandlerLeak")
    private Handler mGsensorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                myhandleMessage(msg);
            } catch (Exception e) {
                Log.e(TAG, "Exception in mGsensorHandler");
                e.printStackTrace();
            }
        }

        public void myhandleMessage(Message msg) {
            switch (msg.what) {
                case GsensorUtils.MESSAGE_MOVE:
                    // Blocks locking until moveRunable runs, so the sample taken while the phone
                    // is carried cannot lock it.
                    isAfterMoveOverTime = false;
                    Log.d(TAG, "MESSAGE_GSENSOR_MOVE " + isAfterMoveOverTime);
                    doGsensorIsMove();
                    Handler handler = new Handler();
                    handler.postDelayed(moveRunable, 2500);
                    break;
                case 101:
                    stopRing();
                    break;
                case 104:
                    // Makes write skip local lock state updates until the link is lost.
                    isWaitMin = true;

                default:
                    break;
            }
        }
    };

    // Starts the motion helper and cancels discovery; while mGsensorUtils is non-null the finished
    // handler does not restart scanning, so scanning pauses until a movement. The rateUs argument
    // is not read.
    private void registerG(int rateUs) {
        if (mGsensorUtils == null) {
            mGsensorUtils = new GsensorUtils(this, mGsensorHandler);
        }
        mGsensorUtils.startGsensor();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            //不必开启探测，加快解锁
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    // Clearing the helper lets ACTION_DISCOVERY_FINISHED start scans again.
    private void unRegisterG() {
        if (mGsensorUtils != null) {
            mGsensorUtils.stopGsensor();
            mGsensorUtils = null;
        }
    }

    // Sends the broadcast only while mMac is non-empty; with no PC known every call is dropped.
    private void sendBroadcast(String action) {
        if (!TextUtils.isEmpty(mMac)) {
            Log.i(TAG, "sendBro " + action);
            CommonUtil.writeLogToFile("sendBro " + mMac + " " + action);
            Intent intent = new Intent(action);
            sendBroadcast(intent);
        }
    }

    // At 2 lux or less the filter is 10. Example: standard -40 in the dark, analysisRssi unlocks
    // from -62 instead of -52 and isLock's margin needs -82 instead of -72.
    private void setLight(float light) {
        if (light <= 2.0) {
            lightFilter = 10;
        } else {
            lightFilter = 0;
        }
    }

    // Decides between ULCK and LOCK for a filtered sample. A sample within 12 dB of the standard,
    // minus lightFilter, counts as near: while unlocked it starts the motion helper, otherwise it
    // sends ULCK if the connect status is set. A far sample with lock true sends LOCK. Example:
    // standard -40, light 0: -50 is near, -53 is not.
    private void analysisRssi(short rssi, boolean lock) {
        synchronized (lockObject) {
            if (rssiStandard != 0) {
                if (lockState == LOCKSTATE.UNLOCK) {
                    if (rssi >= rssiStandard - 12 - lightFilter) {
                        registerG(-1);
                    }
                }

                if (rssi >= rssiStandard - 12 - lightFilter) {
                    if (lockState == LOCKSTATE.UNLOCK || !CommonUtil.getConnectStatus(this)) {
                        Log.e(TAG, "U but not send");
                        CommonUtil.writeLogToFile("U but not send");
                    } else {
                        write("ULCK", usrIdx);
                        String strRssi = Build.MODEL+" rssi:"+rssi;
                        String strStd = "Std:"+rssiStandard+
                                " adjust:"+adjustLockDistance;

                        AnalyticsTracker.getInstance().trackEvent("UNLOCK_STRING", strRssi+strStd, "", 0);
                    }
                } else if (lock) {
                    // LOCK waits until more than 5000 ms after the last ULCK, is never sent twice
                    // in a row, and needs the connect status.
                    if (lockState == LOCKSTATE.LOCK || System.currentTimeMillis() - unlockTimestamp <= 5000 || !CommonUtil.getConnectStatus(this)) {
                        Log.e(TAG, "L but not send");
                        CommonUtil.writeLogToFile("L but not send");
                    } else {
                        write("LOCK", usrIdx);
                        String strRssi = Build.MODEL+" rssi:"+rssi;
                        String strStd = " Std:"+rssiStandard+
                                " adjust:"+adjustLockDistance;
                        AnalyticsTracker.getInstance().trackEvent("LOCK_STRING", strRssi+strStd, "", 0);
                    }
                }
            }
        }
    }

    // Adds the sample to the ten-sample window and sets isLow when two or more entries are the
    // 4000 timeout marker. While uncalibrated, a real sample seeds rssiStandard whenever the
    // window holds a marker, clamped to -45..-38; e.g. -50 seeds -45. Example window: eight real
    // readings plus two markers makes isLow true.
    private void checkRssiInLowList(short rssi) {
        if (lowRssiList == null) {
            lowRssiList = new ArrayList<Short>();
        }
        lowRssiList.add(rssi);
        if (lowRssiList.size() > 10) {
            lowRssiList.remove(0);
        }
        int overtimeCount = 0;
        for (int i = 0; i < lowRssiList.size(); i++) {
            if (lowRssiList.get(i) == 4000) {
                overtimeCount++;
                if (rssiStandard == 0) {
                    if (rssi != 4000) {
                        if (rssi > -38) {
                            rssiStandard = -38;
                        } else if (rssi < -45) {
                            rssiStandard = -45;
                        } else {
                            rssiStandard = rssi;
                        }
                        Log.e(TAG, "checkRssiInLowList rssiStandard is " + rssi);
                        saveRssiStandard();
                    }
                }
            }
        }

        Log.e(TAG, "checkRssiInLowList " + lowRssiList.size() + "  " + overtimeCount);
        if (overtimeCount >= 2) {
            setIsLow(true);
        } else {
            setIsLow(false);
        }
    }

    private void setIsLow(boolean b) {
        isLow = b;
    }

    // Low-signal rules on the raw sample: unlock within 18 dB of the standard rather than 12, and
    // lock at 30 dB below it or when isLock agrees. Unlike analysisRssi it has no 5 s guard after
    // unlock but waits for isAfterMoveOverTime. Example: standard -40, light 0, adjust 0: -58
    // unlocks, -70 locks.
    private void analysisRssiLow(short rssi) {
        if (rssiStandard != 0) {
            if (lockState == LOCKSTATE.UNLOCK) {
                if (rssi >= rssiStandard - 12 - lightFilter) {
                    registerG(-1);
                }
            }
            if (rssi >= rssiStandard - 18 - lightFilter) {
                Log.e(TAG, "in low unlock " + rssi);
                if (lockState == LOCKSTATE.UNLOCK || !CommonUtil.getConnectStatus(this)) {
                    Log.e(TAG, "LOW U but not send");
                } else {
                    write("ULCK", usrIdx);
                    String strRssi = Build.MODEL+" rssi:"+rssi;
                    String strStd = " Std:"+rssiStandard+
                            " adjust:"+adjustLockDistance;
                    AnalyticsTracker.getInstance().trackEvent("UNLOCK_STRING Low", strRssi+strStd, "", 0);
                }
            } else if (rssi <= rssiStandard - 30 - adjustLockDistance - lightFilter || isLock(rssi)) {
                Log.e(TAG, "in low lock " + rssi);
                if (lockState == LOCKSTATE.LOCK || !CommonUtil.getConnectStatus(this) || !isAfterMoveOverTime) {
                    Log.e(TAG, "LOW L but not send");
                } else {
                    write("LOCK", usrIdx);
                    String strRssi = Build.MODEL+" rssi:"+rssi;
                    String strStd = " Std:"+rssiStandard+
                            " adjust:"+adjustLockDistance;
                    AnalyticsTracker.getInstance().trackEvent("LOCK_STRING low", strRssi+strStd, "", 0);
                }
            } else {
                Log.e(TAG, "in low  " + rssi);
            }
        }
    }

    // Creates the directory and file when missing and writes the FTP user definitions that
    // startFtpServer loads through PropertiesUserManagerFactory; any exception is only printed.
    private void writeproperity() {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                File filePath = new File("/sdcard/bluetoothTEST");
                File file = new File("/sdcard/bluetoothTEST/users.properties");
                Log.v(TAG, "writeproperity PATH: /sdcard/bluetoothTEST");
                if (!filePath.exists()) {
                    filePath.mkdirs();
                    Log.v(TAG, "mkdir:");
                }
                if (!file.exists()) {
                    file.createNewFile();
                    Log.v(TAG, "create new file");
                }
                String source = "# Licensed to the Apache Software Foundation (ASF) under one\n" +
                        "# or more contributor license agreements.  See the NOTICE file\n" +
                        "# distributed with this work for additional information\n" +
                        "# regarding copyright ownership.  The ASF licenses this file\n" +
                        "# to you under the Apache License, Version 2.0 (the\n" +
                        "# \"License\"); you may not use this file except in compliance\n" +
                        "# with the License.  You may obtain a copy of the License at\n" +
                        "#\n" +
                        "#  http://www.apache.org/licenses/LICENSE-2.0\n" +
                        "#\n" +
                        "# Unless required by applicable law or agreed to in writing,\n" +
                        "# software distributed under the License is distributed on an\n" +
                        "# \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY\n" +
                        "# KIND, either express or implied.  See the License for the\n" +
                        "# specific language governing permissions and limitations\n" +
                        "# under the License.\n" +
                        "\n" +
                        "# Password is \"admin\"\n" +
                        "ftpserver.user.admin.userpassword=2114B53CEAACC3395F6C694257929BFF\n" +
                        "ftpserver.user.admin.homedirectory=/sdcard/\n" +
                        "ftpserver.user.admin.enableflag=true\n" +
                        "ftpserver.user.admin.writepermission=true\n" +
                        "ftpserver.user.admin.maxloginnumber=0\n" +
                        "ftpserver.user.admin.maxloginperip=0\n" +
                        "ftpserver.user.admin.idletime=0\n" +
                        "ftpserver.user.admin.uploadrate=0\n" +
                        "ftpserver.user.admin.downloadrate=0\n" +
                        "\n" +
                        "ftpserver.user.anonymous.userpassword=\n" +
                        "ftpserver.user.anonymous.homedirectory=/sdcard/\n" +
                        "ftpserver.user.anonymous.enableflag=true\n" +
                        "ftpserver.user.anonymous.writepermission=true\n" +
                        "ftpserver.user.anonymous.maxloginnumber=0\n" +
                        "ftpserver.user.anonymous.maxloginperip=0\n" +
                        "ftpserver.user.anonymous.idletime=0\n" +
                        "ftpserver.user.anonymous.uploadrate=0\n" +
                        "ftpserver.user.anonymous.downloadrate=0\n" +
                        "";
                if (filePath.exists() && file.exists()) {
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    try {
                        raf.write(source.getBytes());
                    } finally {
                        raf.close();
                    }
                    Log.v(TAG, "write file");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // The first successful call builds the server on port 2121 from the written user file and
    // starts it; FtpisInitialized is set only after start succeeds, so a failed start is rebuilt
    // on the next call. Later calls resume a suspended server. The port matches the address
    // sendIPaddr sends.
    private void startFtpServer() {//ACTION_START_FTP
        synchronized (lockFtpObj) {
            if (!FtpisInitialized) {
                writeproperity();
                File files = new File("/sdcard/bluetoothTEST/users.properties");
                FtpServerFactory serverFactory = new FtpServerFactory();
                ListenerFactory factory = new ListenerFactory();
                int port = 2121;
                factory.setPort(port);
                Log.v(TAG, "factory.getPort:" + factory.getPort());
                serverFactory.addListener("default", factory.createListener());
                PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
                userManagerFactory.setFile(files);
                serverFactory.setUserManager(userManagerFactory.createUserManager());
                mFtpServer = serverFactory.createServer();
                try {
                    mFtpServer.start();
                    Log.v(TAG, "server.started");
                    FtpisInitialized = true;
                } catch (FtpException e) {
                    e.printStackTrace();
                }
            } else {
                if (mFtpServer.isSuspended()) {
                    mFtpServer.resume();
                    Log.v(TAG, "+++++++++server.resume:");
                }
            }
        }
        Log.v(TAG, "startFtp Server finished:");
    }

    private FtpServer mFtpServer;

    // Suspends rather than stops, so startFtpServer can resume the same server; only onDestroy
    // stops it.
    private void stopFtpServer() {//ACTION_STOP_FTP
        synchronized (lockFtpObj) {
            if(mFtpServer != null )
                Log.v(TAG, "------ftp server state " + mFtpServer.toString());
            if (mFtpServer != null && !mFtpServer.isSuspended()) {
                mFtpServer.suspend();
                Log.v(TAG, "------server.suspend");
            }
        }
    }

    // Also ends any retry thread, so no join attempt follows after Wi‑Fi goes off.
    private void turnoffWifi() {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            wifi.setWifiEnabled(false);
            Log.v(TAG, "------setWifiEnabled(false);");
        }
        isWifiConnected = false;
        stopwifiRe();
    }


    @SuppressLint("DefaultLocale")
    private static String intToIp(int Addr) {
        return (Addr & 0xff) + "." + (Addr >> 8 & 0xff) + "."
                + (Addr >> 16 & 0xff) + "." + (Addr >> 24 & 0xff);
    }

    // Turns Wi‑Fi on if it is off and not already turning on, then reads the address at once;
    // right after switching on there is no address yet and the result is 0.0.0.0.
    private String getwifiAddress() {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        if ((wifi != null) && (!wifi.isWifiEnabled())) {
            if ((wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLING)) {
                wifi.setWifiEnabled(true);
            }
        }
        WifiInfo mWifiInfo = wifi.getConnectionInfo();
        int ipAddress = mWifiInfo.getIpAddress();
        Log.v(TAG, "get IPaddr " + ipAddress + " " + intToIp(ipAddress));
        return intToIp(ipAddress);
    }


    private void sendIPaddr() {//ACTION_SEND_IPADDR
        String ftpaddr = "ftp://" + getwifiAddress() + ":2121";
        Log.v(TAG, "sendIPaddr " + ftpaddr);
        write("FADR", ftpaddr);
    }

    // Only records the new state and logs the change; always returns 0.
    int setIEFstate(IEFstate state) {
        Log.v(TAG, "from " + iefstate + "==>>" + state);
        iefstate = state;
        return 0;
    }
}
