/*
 * Turns every message, whatever its code or data, into a traffic update. It keys the current month
 * as yyyyMM and writes the device's mobile receive and transmit counters into that month's record.
 * It then reads the month's total back and passes its mobile figure to the listener. Nothing is
 * sent when the total or the listener is null.
 */
package com.Lenovo.bluetoothforpc.service;

import android.os.Handler;
import android.os.Message;

import com.Lenovo.bluetoothforpc.bean.TrafficTotalInfo;
import com.Lenovo.bluetoothforpc.dao.DbManager;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;
import com.Lenovo.bluetoothforpc.utils.NetStat;

public class TrafficHandler extends Handler implements IConstants {

	private DbManager dbManager;
	private OnSendTrafficMsgListener listener;

	public TrafficHandler(DbManager dbManager,
			OnSendTrafficMsgListener listener) {
		this.dbManager = dbManager;
		this.listener = listener;
	}

	/**
	 * Brings this month's record up to date from the mobile counters and hands the month's total
	 * to the listener.
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		long month = CommonUtil.getCurrentTime();
		dbManager.updateEnd(month, NetStat.getMobileRxBytes(), NetStat.getMobileTxBytes());
		TrafficTotalInfo info = dbManager.queryTotal(month);
		if (info != null && listener != null) {
			listener.writeMsg(info.mobile_trx);
		}
	}

	/**
	 * Receives the month's mobile total exactly as read back from DbManager.
	 */
	interface OnSendTrafficMsgListener {
		void writeMsg(long trafficData);
	}
}
