/*
 * Static helpers shared across the app: typed reads and writes of two private SharedPreferences
 * files (the main one and a ".info" one), hex and little-endian byte conversions, network queries
 * and radio toggles, external-storage file I/O, and wake locks that wake or keep on the screen.
 * Every preference writer calls commit, so the value is on disk before it returns. acquireScreen
 * and releaseScreen share the static screenLock. keepScreenOn keeps its lock in an instance field,
 * so its on and off calls must go to the same CommonUtil object.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * <p> 功能:
 * 一些常用的函数
 */

public class CommonUtil implements IConstants
{
    public static float density = 0;
	
	public static float findViewHeight = 0f;
	
    /**
     * Codes returned by getAPNType, which uses -1 for no network or any other network type.
     */
    private static final int WIFI = 1;
    private static final int CMWAP = 2;
    private static final int CMNET = 3;
    
    /**
     * 字符串转换成byte数组
     * @param  String hexString  要转换的字符串
     * @return byte[]             转换好后的byte数组
     * */
    public static byte[] toByte(String hexString)
    {
        // Two hex digits per byte; an odd trailing digit is ignored, and a non-hex pair throws
        // NumberFormatException. Example: "0aff" gives {0x0a, (byte)0xff}.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for(int i = 0; i < len; i++){
            // Parsing as int and then narrowing lets pairs above 7f wrap: "ff" is 255, stored as
            // -1.
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i + 2),
                    16).byteValue();
        }
        return result;
    }
    
	/**
	 * Registers a screen's receiver for this app's own broadcasts so that no other app can reach
	 * it: not exported from SDK 33, and before that open only to senders that hold this app's
	 * signature permission.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// The permission name is the package name plus ".permission.APP_BROADCAST"; the null
			// scheduler makes onReceive run on the main thread.
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	/**
	* <p> 功能： 获取当前偏好设置的自动升级状态
	*
	* @param context
	* @return
	*/
	public static boolean isAutoUpdateEnable(Context context) {
		// Unlike getSpBoolean, which defaults to false, a missing key here reads as enabled.
		boolean bRet = false;
		SharedPreferences shared = context.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
		bRet = shared.getBoolean("Auto_Update_Enabled", true);
		return bRet;
	}
	
    /**
     * 
    * <p> 功能：保存boolean类型的值
    *
    * @param  key     键值
    * @param  value   键值对应的值
    */
       public static void saveSpBoolean(Context context,String key,boolean value) {
           // Writes to the same main preference file as most settings here, so removeMac also
           // wipes values saved through this method.
           SharedPreferences shared = context.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
           SharedPreferences.Editor sharedata = shared.edit ();
           sharedata.putBoolean(key, value);
           sharedata.commit();
       }
       /**
        * 取出boolean类型的值
        * 
       * <p> 功能：
       *
       * @param  key
       * @return
       */
	 public static boolean getSpBoolean(Context context, String key)
	{
		    // A null context yields false rather than an exception. The other getters that test
		    // ctx behave the same way, while the version, distance and auto-update helpers
		    // dereference it directly.
		    boolean key_value = false;
		if (context != null)
		{
            SharedPreferences shared = context.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
            key_value = shared.getBoolean(key, false);
		}	        
		return key_value;
	}
    public static void changeAutoUpdateEnable(Context context, boolean status) {
    	SharedPreferences shared = context.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedata = shared.edit ();
        sharedata.putBoolean("Auto_Update_Enabled", status);
        sharedata.commit();
    }
	
	/**
	 * 读出软件最新的版本号
	 * @param ctx
	 * @return  版本号
	 */
    public static int readNewestVersion(Context ctx) {
    	// Reads 0 until setNewestVersion has stored a value.
    	SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
    	int currentVersion = shared.getInt("Newest_version_online", 0);
    	return currentVersion;
    }
    
    public static void setNewestVersion(Context ctx, int version) {
    	SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedata = shared.edit ();
        sharedata.putInt("Newest_version_online", version);
        sharedata.commit();
    	
    }
    
	/**
	 * 读出锁屏的距离
	 * @param ctx
	 * @return 
	 */
   public static int readadjustLockDistance(Context ctx) {
   	// Reads 0 until saveadjustLockDistance has stored a value.
   	SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
   	int adjustLockDistance = shared.getInt("adjust_lock_distance", 0);
   	return adjustLockDistance;
   }

   public static void saveadjustLockDistance(Context ctx,int adjustLockDistance) {
   	SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
       SharedPreferences.Editor sharedata = shared.edit ();
       sharedata.putInt("adjust_lock_distance", adjustLockDistance);
       sharedata.commit();
   	
   }

	
	
	/**
	 * <p> 功能：产生mac地址 字母需要先转大写
	 *
	 * @return
	 */
	public static String decryptMac(String str)
	{
		// Returns null for null or empty input, or when the text has no "?". Otherwise it formats
		// the 12 characters after the first "?" as six colon-separated pairs in upper case, e.g.
		// "x?a1b2c3d4e5f6" gives "A1:B2:C3:D4:E5:F6". Fewer than 12 bytes after the "?" throws
		// ArrayIndexOutOfBoundsException; bytes beyond 12 are ignored.
		String s = null;

		if (!TextUtils.isEmpty(str))
		{
			int strIndex = str.indexOf("?");
			if (strIndex > -1)
			{
				s = str.substring(strIndex + 1, str.length());

				// 17 bytes: 12 characters plus 5 separators.
				byte[] macVal = new byte[17];
				byte[] macSrc = s.getBytes();

				for (int src = 0, dst = 0; src < 12; dst++, src++)
				{
					macVal[dst] = macSrc[src];
					// After each odd source index except the last (1, 3, 5, 7, 9), dst skips ahead
					// and a ':' (0x3a) is written. Source positions 0..11 therefore land at 0, 1,
					// 3, 4, 6, 7 and so on up to 15, 16.
					if ((src & 1) != 0 && src < 11)
					{
						dst++;
						macVal[dst] = 0x3a;
					}
				}

				s = new String(macVal).toUpperCase();
			}
		}
		return s;
	}

	/**
	* <p> 功能：读取mac地址

	*/
	
	public static String readMac(Context ctx) {
		// Empty string when no MAC is stored or ctx is null.
		String macStr = "";
		if (ctx != null) {
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			macStr = shared.getString("mac", "");
		}
		return macStr;
	}

	/**
	* <p> 功能：移除mac地址
	*
	* @return
	*/
	public static String removeMac(Context ctx)
	{

		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();
			// Clears every key in the main preference file, not only "mac". Connection flags, PC
			// names, session id, newest version, lock distance and auto-update all fall back to
			// their defaults. The ".info" file is untouched.
			sharedata.clear();
			sharedata.commit();
		}
		// The result is "" in every case, including a null ctx.
		return "";
	}

	/**
	* <p> 功能：保存设备连接状态

	*/
	
	public static void saveConnectStatus(Context ctx, boolean isConnect)
	{
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();
			sharedata.putBoolean("isConnected", isConnect);
			sharedata.commit();
		}
	}

	/**
	* <p> 功能：获得设备当前的连接状态
	*
	* @return
	*/
	public static boolean getConnectStatus(Context ctx)
	{
		boolean isConnect = false;
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			isConnect = shared.getBoolean("isConnected", false);
		}
		return isConnect;
	}
	
	/**
	* <p> 功能：保存异常断开标志位

	*/
	
	public static void setDisconnectStatus(Context ctx, boolean isAsyConnect)
	{
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();
			sharedata.putBoolean("isAsyConnected", isAsyConnect);
			sharedata.commit();
		}
	}

	/**
	* <p> 功能：获得设备当前的异常断开连接状态
	*
	* @return
	*/
	public static boolean getDisconnectStatus(Context ctx)
	{
		boolean isAsyConnect = false;
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			isAsyConnect = shared.getBoolean("isAsyConnected", false);
		}
		return isAsyConnect;
	}

	/**
	* <p> 功能：记录pc的名字

	*/
	
	@SuppressWarnings("unused")
	public static void savePcUserName(Context ctx, String userName)
	{
		// A null ctx or an empty name leaves the stored name as it was.
		if (ctx != null && !TextUtils.isEmpty(userName))
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);

			SharedPreferences.Editor sharedata = shared.edit();
			sharedata.putString("name", userName);
			sharedata.commit();
		}
	}

	public static String getPcUserName(Context ctx)
	{
		// Null when nothing is stored or ctx is null.
		String userName = null;
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			userName = shared.getString("name", null);
		}
		return userName;
	}

	@SuppressLint("NewApi")
	public static void addPcUserNames(Context ctx, String userName)
	{

		if (ctx != null && !TextUtils.isEmpty(userName))
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();

			// Null when no name set has been saved yet.
			Set<String> set = shared.getStringSet("names", null);

			if (set != null)
			{
				// 不能修改getStringSet返回的实例，否则不会被持久化
				set = new HashSet<String>(set);
				// Adding a name already in the set leaves the set unchanged, but it is still
				// rewritten and committed.
				set.add(userName);

			}
			else
			{
				set = new HashSet<String>();
				set.add(userName);
			}

			sharedata.putStringSet("names", set);
			sharedata.commit();
		}
	}

	@SuppressLint("NewApi")
	public static Set<String> getPcUserNames(Context ctx)
	{

		Set<String> set = null;
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);

			// Null when ctx is null or no names were ever added.
			set = shared.getStringSet("names", null);
		}
		return set;
	}

	/**
	 * <p> 功能:记录我们的app已被用户使用过
	 */
	public static void saveUseInfo(Context ctx)
	{
		if (ctx != null)
		{
			// The use and dialog flags and the traffic total live in the separate ".info" file, so
			// removeMac does not reset them.
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol.info", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();

			sharedata.putInt("isFristUse", 1);

			sharedata.commit();
		}
	}

	public static int getUseInfo(Context ctx)
	{
		int labelInt = 0;
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol.info", Context.MODE_PRIVATE);

			// 1 after saveUseInfo, 0 before; nothing here sets it back to 0.
			labelInt = shared.getInt("isFristUse", 0);

		}
		return labelInt;
	}
    /**
     * 保存我们的app的流量统计数据
     * @param ctx
     * @param MobileTxRx
     */
	public static void saveMobileDataInfo(Context ctx, long MobileTxRx)
	{
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol.info", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();
			// Overwrites the stored total rather than adding to it.
			sharedata.putLong("MobileTxRx", MobileTxRx);
			sharedata.commit();
		}
	}
    /**
     * 以yyyyMM格式返回当前年月
     */
	public static long getCurrentTime(){
		// Year times 100 plus month in the device's default time zone, e.g. month 3 of year Y
		// gives Y*100+3, so values sort in calendar order.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMM");//设置日期格式
	     return Long.parseLong(df.format(new Date()));
	     
	}
	 /**
     * 获得我们的app的流量统计数据
     * @param ctx
     */
	public static long getMobileDataInfo(Context ctx)
	{
		long labelValue = 0L;
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol.info", Context.MODE_PRIVATE);

			// 0 when nothing was saved or ctx is null.
			labelValue = shared.getLong("MobileTxRx", 0L);

		}
		return labelValue;
	}

	/**
	 * 记录提示对话框已经出现过
	 * 
	 * @param ctx
	 */
	public static void saveShowDialogInfo(Context ctx)
	{
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol.info", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();

			sharedata.putInt("isFristShowDialog", 1);

			sharedata.commit();
		}
	}

	public static int getShowDialogInfo(Context ctx)
	{
		int labelInt = 0;
		if (ctx != null)
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol.info", Context.MODE_PRIVATE);

			labelInt = shared.getInt("isFristShowDialog", 0);

		}
		return labelInt;
	}
	
	/**
	 * Treats b as little-endian: each byte becomes two hex digits prepended to the text, so {0x01,
	 * 0x02} builds "0201" and returns 513. An empty array, or a value above Integer.MAX_VALUE
	 * (such as four bytes with the last at 0x80 or more), makes parseInt throw
	 * NumberFormatException.
	 */
	public static int  byte2Hex2Int(byte[] b) {
		String timeHex = "";
		
		for (int i = 0; i < b.length; i++) {
			String temp = Integer.toHexString(b[i] & 0xff);
			if (temp.length() < 2) {
				// Pads single digits so 0x05 stays "05" and the following bytes keep their place.
				temp = "0" + temp;
			}
			timeHex = temp + timeHex;
		}
		return Integer.parseInt(timeHex.toUpperCase(), 16);
	}
	
	/**
	* <p> 功能：判断当前时间是否在22点到7点之间

	*/
	public static boolean isUseGsensorTime()
	{
		boolean isFlag = false; 
		// HH runs from 00 to 23, so the flag is set for hours 22, 23 and 0 through 7 inclusive:
		// 07:59 returns true, 08:00 false.
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		String timeStr = sdf.format(new Date(System.currentTimeMillis()));
		try {
			int time = Integer.parseInt(timeStr);
			if(time >= 22 || time <=7)
				isFlag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isFlag;
	}
	/***
	 * 将带时间的记录追加写入sd卡文件
	 * @param content
	 */
	public synchronized static void writeUseTime(String content) {
		try {
			// Errors from any step, including a directory that cannot be made or a file that
			// cannot be written, are printed and swallowed.
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				//创建目录文件夹
				File filePath = new File("/sdcard/bluetoothTEST");
				//创建文件
				File file = new File("/sdcard/bluetoothTEST/bluetoothUseTime.txt");
				//如果文件夹不存在,则创建文件夹
				if (!filePath.exists())
					filePath.mkdirs();
				//如果文件不存在
				if (!file.exists())
					file.createNewFile();
				//获取当前时间
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
				long nowTime = System.currentTimeMillis();
				Date curDate = new Date(nowTime);
				//写文件
				if (filePath.exists() && file.exists()) {
					RandomAccessFile raf = new RandomAccessFile(file, "rw");
					// Seeking to the current length appends to the file instead of overwriting its
					// start.
					raf.seek(raf.length());
					// writeChars stores each char as two bytes, high byte first, so the file holds
					// UTF-16BE text without a byte-order mark rather than single-byte text.
					raf.writeChars(formatter.format(curDate) + ";" + " " + content + "\n");
					raf.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static synchronized void writeLogToFile(String str)
	{
	}
	
	
	/**
	 * 当前的网络状态
	 */
	public static int getAPNType(Context context) {
		// Returns -1 when there is no active network or its type is neither mobile nor Wi-Fi.
		int netType = -1;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = networkInfo.getExtraInfo();
			Log.e("LenovoBluetooth", "networkInfo" + (extraInfo != null ? extraInfo.toLowerCase() : null));
			// A mobile network whose extra info equals "cmnet", ignoring case, maps to CMNET; all
			// others, including a null extra info, map to CMWAP.
			if (extraInfo != null && extraInfo.toLowerCase().equals("cmnet")) {
				netType = CMNET;
			} else {
				netType = CMWAP;
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = WIFI;
		}
		return netType;
	}

	/**
	 * android平台当前的版本号
	 * 
	 * @return
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			// Build.VERSION.SDK is the API level as a string; 0 is returned if it cannot be
			// parsed.
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static void showInfoDialog(Context context, String msg, String titleStr, String positiveStr,
			DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		localBuilder.setTitle(titleStr);
		localBuilder.setMessage(msg);
		if (onClickListener == null) {
			onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		localBuilder.setPositiveButton(positiveStr, onClickListener);
		AlertDialog dialog = localBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		// TYPE_SYSTEM_ALERT lets the dialog appear over other apps even when context is not an
		// Activity; this window type requires the system-alert-window permission.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// With both touch-outside and back-key cancel turned off, the positive button is the only
		// way to close the dialog.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 关闭/打开wifi功能
	 * 
	 * @param isEnabled
	 */
	public static void toggleWiFi(Context context, boolean isEnabled) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(isEnabled);
	}

	public static void toggleMobileData(Context context, boolean flag) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Reads the hidden binder field mService of ConnectivityManager and calls its
			// setMobileDataEnabled(boolean) by reflection. Every failure, including the call
			// itself throwing, is printed and ignored, so the caller cannot tell whether the state
			// changed.
			Field connectivityManagerField = Class
					.forName(connectivityManager.getClass().getName()).getDeclaredField("mService");
			connectivityManagerField.setAccessible(true);
			Object iConnectivityManagerObject = connectivityManagerField.get(connectivityManager);
			Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManagerObject.getClass()
					.getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod(
					"setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManagerObject, flag);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从index开始的4个字节(低位在前)转换为int
	 * 
	 * @param src
	 *            byte[]
	 * @return int
	 */
	public static int byte2Integer(byte[] src, int index) {
		// Little-endian: src[index] is the lowest byte, so {0x78, 0x56, 0x34, 0x12} gives
		// 0x12345678. Masking with 0xff stops sign extension of bytes above 0x7f. index+3 must lie
		// within src.
		int result = 0;
		for (int i = 0; i < 4; i++) {
			int shift = i * 8;
			result |= (src[index + i] & 0xff) << shift;
		}

		return result;
	}
	
	/**
	 * int转换为4字节(低位在前)写入dest的index处
	 * 
	 * @param i
	 *            int
	 */
	public static void integer2byte(int i, byte[] dest, int index) {
		// Inverse of byte2Integer: 0x12345678 writes 78 56 34 12 into dest[index..index+3].
		for (int j = 0; j < 4; j++) {
			int off = j * 8;
			dest[index + j] = (byte) ((i >> off) & 0xff);
		}
	}

	
	/**
	 * Copies src[0..len) to dest[destOffset..destOffset+len); a len of 0 copies nothing.
	 */
	public static void byteCopy(byte[] dest, int destOffset, byte[] src, int len)
	{		
		for (int i = 0; i < len; i++)
			dest[i + destOffset] = src[i];
	}
	
	public static boolean byteCompare(byte[] src, byte[] dest, int destOffset, int len)
	{
		// i stops at the first mismatch, so the result is true only when all len bytes match; a
		// len of 0 gives true.
		int i = 0;
		for (i = 0; i < len; i++)
		{
			if (src[i] != dest[i + destOffset])
				break;
		}
		
		return i >= len;
	}

	
	public static void saveRemoteSessionId(Context ctx, int ssid)
	{		
		if (ctx != null) 
		{
			SharedPreferences shared = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedata = shared.edit();
			sharedata.putInt("Shared_Remote_SessionId", ssid);
			sharedata.commit();
		}
	}
	
	public static Integer getRemoteSessionId(Context ctx)
	{
		// Boxed 0 when nothing is stored or ctx is null.
		Integer id = 0;
		
		if (ctx != null)
		{
			SharedPreferences share = ctx.getSharedPreferences("com.Lenovo.BT.BTcontrol", Context.MODE_PRIVATE);
			id = share.getInt("Shared_Remote_SessionId", 0);
		}
		
		return id;		
	}
    
	/**
	 * flag chooses append (true) or overwrite (false) for the file under btlock on external
	 * storage. Every I/O error is swallowed, so a failed write leaves no trace.
	 */
	public static void writeDataInSDCard(byte[] data, boolean flag, String fileName)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			File storFile = Environment.getExternalStorageDirectory();
			String path = storFile.getAbsolutePath() + "/btlock/";
			File dirFile = new File(path);
			if (!dirFile.exists()) 
				dirFile.mkdirs();
			
			File file = new File(new File(path), fileName);
			FileOutputStream out = null;
			Log.i("SDCAEDTAG", path);
			try 
			{
				out = new FileOutputStream(file, flag);

				if (out != null) 
				{
					try 
					{

						out.write(data);
						out.flush();
					} catch (IOException e) 
					{
					} finally 
					{
						try 
						{
							out.close();
						} catch (IOException e) 
						{
						}
					}
				} 
				else 
					Log.i("SDCAEDTAG", "file is null");
			} catch (FileNotFoundException e1) 
			{
			}
		}
	}
	
	/**
	 * Returns null when external storage is not mounted. Otherwise the buffer is sized from the
	 * file length first, so a missing file yields an empty array rather than null. Like
	 * writeDataInSDCard, it creates the btlock directory if it is absent.
	 */
	public static byte[] readDataFromSDCard(String fileName)
	{
		byte[] readData = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			File storFile = Environment.getExternalStorageDirectory();
			String path = storFile.getAbsolutePath() + "/btlock/";
			File dirFile = new File(path);
			if (!dirFile.exists()) 
				dirFile.mkdirs();
			
			File file = new File(new File(path), fileName);
			readData = new byte[(int)file.length()];
			FileInputStream in = null;
			Log.i("SDCAEDTAG", path);
			try 
			{
				in = new FileInputStream(file);

				if (in != null) 
				{
					try 
					{
						in.read(readData);
					} catch (IOException e) 
					{
					} finally 
					{
						try 
						{
							in.close();
						} catch (IOException e) 
						{
						}
					}
				} 
				else 
					Log.i("SDCAEDTAG", "file is null");
			} catch (FileNotFoundException e1) 
			{
			}
		}
		
		return readData;
	}
	
	
	
	// kept between calls, so that the call with false releases the lock that the call with true took
	private PowerManager.WakeLock wlLcd = null;

	/**
	 * SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while held. ON_AFTER_RELEASE
	 * resets the user-activity timer on release, so the screen stays on a little longer
	 * afterwards. An off call without an earlier on call does nothing.
	 */
	public void keepScreenOn (Context context, boolean on) { 
         
      if (on) { 
         PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 
         wlLcd= pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn=="); 
                 wlLcd.acquire(); 
         } else { 
               if (wlLcd != null)
                       wlLcd.release(); 
         } 
   }
    /**
     * 屏幕关闭时点亮屏幕
     *
     * @param mContext
     */
    public static void acquireScreen(final Context mContext) {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Only wakes the screen when it is off; with the screen already on, nothing is acquired
        // and no release is scheduled.
        if (pm.isScreenOn() == false) {
            screenLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "BTlocker");
            screenLock.acquire();

            // 5秒后关闭屏幕
            Handler handler = new Handler();
            // The Handler binds to the calling thread's Looper, so this must be called on a thread
            // that has one; releaseScreen then runs on that thread after 5000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseScreen(mContext);
                }
            }, 5000);
        }
    }
    /** The lock that acquireScreen took; the lit screen is on by the time it is released. */
    private static WakeLock screenLock;

    /**
     *  释放屏幕
     * @param mContext
     */
    public static void releaseScreen(Context mContext) {
        if (screenLock != null) {
            // isHeld prevents a second release, for example an explicit releaseScreen before the
            // scheduled one, which would otherwise throw for an under-locked wake lock.
            if (screenLock.isHeld()) {
                screenLock.release();
            }
        }
    }
}
