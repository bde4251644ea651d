/*
 * Wraps the database from DbHelper and works on two tables. traffic_record holds per-app sessions:
 * the six-argument insertStart stores counter snapshots, and the matching updateEnd replaces them
 * with differences. traffic_month_record holds one row per date value, with the last seen mobile
 * counters as a baseline and a running total in mobile_rtx that updateEnd grows and queryTotal
 * reads. The constructor opens both handles, so close must be called when the manager is done.
 */
package com.Lenovo.bluetoothforpc.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Lenovo.bluetoothforpc.bean.TrafficTotalInfo;

public class DbManager {

    private DbHelper dbHelper;
    private SQLiteDatabase wDb;
    private SQLiteDatabase rDb;
    public DbManager(Context context){
    	dbHelper = new DbHelper(new DbContext(context));
    	wDb = dbHelper.getWritableDatabase();
    	rDb = dbHelper.getReadableDatabase();
    }
    
    public void close(){
    	wDb.close();
    	rDb.close();
    	dbHelper.close();
    }
    
    /**
     * 添加App开启流量信息
     * @param pacakgeName	包名
     * @param appName	Apk名称
     * @param startTime	开始时间（应用程序开始运行的时间）
     * @param networkType	网络类型
     * @param rx	接收流量
     * @param tx	发送流量
     */
    public void insertStart(String pacakgeName, String appName, long startTime, String networkType, long rx, long tx){
		ContentValues value = new ContentValues();
		value.put("package_name", pacakgeName);
		value.put("app_name", appName);
		value.put("start_time", startTime);
		value.put("network_type", networkType);
		value.put("rx", rx);
		value.put("tx", tx);
		wDb.insert("traffic_record", null, value);
	}

    public void insertStart( long date, long mobile_rx, long mobile_tx){
        ContentValues value = new ContentValues();
        value.put("date", date);
        value.put("mobile_rx", mobile_rx);
        value.put("mobile_tx", mobile_tx);
        // A new date row starts with a zero total; only updateEnd adds to it.
        value.put("mobile_rtx", 0);
        wDb.insert("traffic_month_record", null, value);
    }

	public void updateEnd(String pacakgeName, long endTime, long rx, long tx){
		Cursor cursor = rDb.query("traffic_record", null, 
				"package_name = ? and end_time is null", new String[]{String.valueOf(pacakgeName)}, null, null, "start_time desc", "1");
		if(cursor.moveToFirst()){
			ContentValues value = new ContentValues();
			value.put("end_time", endTime);
			long rx_start = cursor.getLong(cursor.getColumnIndexOrThrow("rx"));
			// The stored snapshot becomes a delta, e.g. start rx 1000 and current rx 1500 store
			// 500.
			value.put("rx", rx-rx_start);
			long tx_start = cursor.getLong(cursor.getColumnIndexOrThrow("tx"));
			value.put("tx", tx-tx_start);
			wDb.update("traffic_record", value, "_id=" +cursor.getInt(cursor.getColumnIndexOrThrow("_id")) , null);
		}
		cursor.close();
	}

    public void updateEnd(long date, long mobile_rx, long mobile_tx) {
        Cursor cursor = rDb.query("traffic_month_record", null,
                "date = " + date, null, null, null, null);
        if (!cursor.moveToFirst()) {
            // With no row for this date, the current counters become the baseline and the total
            // stays 0.
            insertStart(date, mobile_rx, mobile_tx);
        } else {
            ContentValues value = new ContentValues();
            value.put("date", date);
            long start_rx = cursor.getLong(cursor.getColumnIndexOrThrow("mobile_rx"));
            long start_tx = cursor.getLong(cursor.getColumnIndexOrThrow("mobile_tx"));
            long start_rtx = cursor.getLong(cursor.getColumnIndexOrThrow("mobile_rtx"));

            // Counters grew: add the growth of both and move the baseline, e.g. stored rx 100, tx
            // 50, rtx 20 and current rx 150, tx 80 give rtx (150-100+20)+(80-50)=100 and baseline
            // 150/80. Only rx is compared. If it fell below the baseline, the baseline resets to 0
            // and the total is kept, so this call adds nothing.
            if (start_rx <= mobile_rx) {
                value.put("mobile_rx", mobile_rx);
                value.put("mobile_tx", mobile_tx);
                value.put("mobile_rtx", (mobile_rx - start_rx + start_rtx) + (mobile_tx - start_tx));
            } else {
                value.put("mobile_rx", 0);
                value.put("mobile_tx", 0);
                value.put("mobile_rtx", start_rtx);
            }

            wDb.update("traffic_month_record", value,
                    "date=" + cursor.getLong(cursor.getColumnIndexOrThrow("date")), null);
        }
        cursor.close();
    }

    public TrafficTotalInfo queryTotal(long date) {
        Cursor cursor = rDb.rawQuery("select * from traffic_month_record where date = " + date,
                null);
        TrafficTotalInfo info = null;
        if (!cursor.moveToFirst()) {
            // A missing row is created with zeros, but null is still returned for this call.
            insertStart(date, 0, 0);
        } else {
            info = new TrafficTotalInfo();
            // Columns are read by position, so this depends on the table order: 1 rx, 2 tx, 3
            // date, 4 mobile_rtx.
            info.mobile_rx = cursor.getLong(1);
            info.mobile_tx = cursor.getLong(2);
            info.date = cursor.getLong(3);
            info.mobile_trx = cursor.getLong(4);
        }
        cursor.close();

        return info;
    }
}
