/*
 * On process start, registers the crash handler, then reads the saved MAC through
 * CommonUtil.readMac. If the MAC is a valid Bluetooth address, it starts this app's
 * BluetoothControlService and passes the MAC as the scan_mac_key extra. It uses the plain action
 * when the adapter is on and the enableBT action otherwise.
 */
package com.Lenovo.bluetoothforpc.crash;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;

/**
 * 应用启动时注册crashHandler，若已保存的MAC地址有效，则启动蓝牙控制服务。
 */

public class CrashApplication extends Application implements IConstants {

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("LenovoBluetooth", "== start CrashApplication onCreate ==");
        // The handler is registered before anything else here, so failures in the later startup
        // steps reach it.
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);

        String tempMac = CommonUtil.readMac(this);

        Log.d("LenovoBluetooth", "== finish CrashApplication onCreate == " + tempMac );

        // An empty or malformed address never starts the service.
        if(TextUtils.isEmpty(tempMac) || !BluetoothAdapter.checkBluetoothAddress(tempMac)) {
            Log.w("LenovoBluetooth", "not goto service " + tempMac);
        } else {
            if (checkBluetoothEnable()) {
                gotoService(this, "com.Lenovo.bluetoothforpc.service.BluetoothControlService", tempMac);
            } else {
                gotoService(this, "com.Lenovo.bluetoothforpc.service.BluetoothControlService.enableBT", tempMac);
            }
        }
    }

    /* 检查蓝牙是否打开
    *
    * */

    private boolean checkBluetoothEnable() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, which is treated the same as
        // switched off.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    private void gotoService(Context mContext, String action, String tempMac) {
        Intent intent = new Intent(action);
        // Restricting the intent to this package makes it explicit, which Android 5.0 and later
        // require for startService.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("scan_mac_key", tempMac);
        mContext.startService(intent);

    }

}
