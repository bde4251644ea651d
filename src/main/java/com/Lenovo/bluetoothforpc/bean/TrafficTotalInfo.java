/*
 * Plain holder for one traffic_month_record row, filled by DbManager.queryTotal.
 */
package com.Lenovo.bluetoothforpc.bean;

public class TrafficTotalInfo {
	public long mobile_rx;
	public long mobile_tx;
	public long mobile_trx;
	public long date;
}
