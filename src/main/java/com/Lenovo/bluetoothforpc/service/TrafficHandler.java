package com.Lenovo.bluetoothforpc.service;

import android.os.Handler;
import android.os.Message;

import com.Lenovo.bluetoothforpc.dao.DbManager;
import com.Lenovo.bluetoothforpc.utils.IConstants;

public class TrafficHandler extends Handler implements IConstants {

	private DbManager dbManager;
	private OnSendTrafficMsgListener listener;

	/**
	 * The implicit Handler() constructor binds to the creating thread's Looper, so build this on a
	 * thread that has one.
	 */
	public TrafficHandler(DbManager dbManager,
			OnSendTrafficMsgListener listener) {
		this.dbManager = dbManager;
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	interface OnSendTrafficMsgListener {
		void writeMsg(long trafficData);
	}
}
