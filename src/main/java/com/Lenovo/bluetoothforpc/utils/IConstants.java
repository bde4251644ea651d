/*
 * Holds no behaviour, only a shared lock-state enum and fixed download paths. Classes that
 * implement the interface, such as CaptureActivity, can use these names unqualified.
 */
package com.Lenovo.bluetoothforpc.utils;

import java.io.File;

/**
 * Constants shared by the screens, the service and the utilities.
 */
public interface IConstants {

    /** Lock state of the PC as the service last set it. */
    enum LOCKSTATE {
        UNKNOWN, LOCK, UNLOCK
    }

    /** Folder on external storage that receives the downloaded update. */
    String DOWNLOAD_APP_FILE_PATH = "/sdcard/BTLocker";

    /** The downloaded update apk. */
    String DOWNLOAD_SDCARD_APP_PATH = DOWNLOAD_APP_FILE_PATH + File.separator + "BTLocker.apk";
}
