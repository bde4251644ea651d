/*
 * Checks a remote text file for a newer build number and posts a message to a Handler when one is
 * found. The constructor reads this app's package info once. run blocks on network I/O for the
 * whole fetch. It gets the remote number through retrieveVersionTxt and compares it with
 * getVersion. Only when the remote number is larger does it hand that number to
 * sendMessageToHandler.
 */
package com.Lenovo.bluetoothforpc.runable;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.Lenovo.bluetoothforpc.utils.IConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckAppVersonRunable implements Runnable, IConstants {
	private String mUrl = null;
	private Context mContext = null;
	private PackageInfo mPackageInfo = null;
	private Handler mHandler = null;

	public CheckAppVersonRunable(final Context context, final String url,
			final Handler handler) {
		mContext = context;
		mUrl = url;
		mHandler = handler;
		// If this lookup fails, mPackageInfo stays null and run does nothing at all.
		try {
			mPackageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		if (mContext != null && !TextUtils.isEmpty(mUrl) && mPackageInfo != null) {
			int versionId = retrieveVersionTxt(mUrl);
			Log.i("LenovoBluetooth", "NET version is " + versionId);
			if (getVersion() < versionId) {
				sendMessageToHandler(versionId);
			}
			
		}
	}

	/**
	 * Joins the body's lines without separators, trims the ends, deletes every occurrence of the
	 * marker text and parses what is left. For example, "BtLocker-Android-LatestVersion:15" gives
	 * 15, but a space after the colon makes parsing throw. Any failure, whether network or parse,
	 * returns 0.
	 */
	private int retrieveVersionTxt(String url) {
		int rlt = 0;
		BufferedReader in = null;
		HttpGet request = null;
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			// A random query suffix such as url?0.4172 makes each request's URL distinct, so a
			// cached copy is not reused.
			String compellURL = url + "?" + Math.random();
			Log.i("LenovoBluetooth", "Version url:" + compellURL);
			request = new HttpGet(compellURL);
			HttpResponse reponse = client.execute(request);
			in = new BufferedReader(new InputStreamReader(reponse.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			String version = sb.toString().trim();
			rlt = Integer.valueOf(subTargetString(
					"BtLocker-Android-LatestVersion:", version));
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			// each check builds its own client; its connection is let go here
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return rlt;
	}

	/**
	 * Removes every occurrence of searchStr, not only a leading one; a null tarStr gives "".
	 */
	public static String subTargetString(String searchStr, String tarStr) {
		String rltStr = "";
		if (tarStr != null) {
			rltStr = tarStr.replace(searchStr, "");
		}
		return rltStr;
	}
	
	/**
	 * Returns -1 when no package info was loaded.
	 */
	private int getVersion() {
		int version = -1;
		if (mPackageInfo != null) {
			Log.i("LenovoBluetooth", "APP version is " + mPackageInfo.versionCode);
			version = mPackageInfo.versionCode;
		}
		return version;
	}
	
	/**
	 * Posts message code 12 carrying the remote number under key_has_new_verson; with no handler
	 * the result is dropped.
	 */
	private void sendMessageToHandler(int version) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(12);
			Bundle bun = new Bundle();
			bun.putInt("key_has_new_verson", version);
			msg.setData(bun);
			mHandler.sendMessage(msg);
		}
	}
}
