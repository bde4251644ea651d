/*
 * Downloads an APK with HTTP GET into a fixed file under DOWNLOAD_APP_FILE_PATH and returns that
 * path, or null on any failure. storeToSdCard first deletes and recreates the target file. It then
 * gets a connected HttpURLConnection from startConnection and copies the response body in 6 KB
 * chunks. Streams and the connection are always released in the finally block.
 */
package com.Lenovo.bluetoothforpc.download;

import android.content.Context;
import android.util.Log;

import com.Lenovo.bluetoothforpc.utils.IConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadAPP implements IConstants {

    private Context mContext = null;
    private static final String DOWNLOAD_SDCARD_APP_PATH = DOWNLOAD_APP_FILE_PATH + File.separator + "BTLocker.apk";

    public DownLoadAPP(Context mContext) {
        this.mContext = mContext;
    }

    private HttpURLConnection startConnection() {
        URL url = null;
        HttpURLConnection conn = null;
        try {
            // 随机参数避免缓存
            String urlSpec = "http://downloads.example/app/bt.apk?" + Math.random();
            url = new URL(urlSpec);
            Log.i("LenovoBluetooth", "Download,URL:" + url);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
        } catch (Exception e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            // Any failure to connect is reported as null instead of an exception; storeToSdCard
            // checks for it.
            conn = null;
        }
        return conn;
    }

    public String storeToSdCard() {
        String filePath = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            int byteLen = 0;
            File finalFile = new File(DOWNLOAD_SDCARD_APP_PATH);
            // The old file is removed first, so a failed download leaves an empty or partial file
            // rather than the previous APK.
            if (finalFile.exists()) {
                finalFile.delete();
            }

            finalFile.createNewFile();

            conn = startConnection();
            if (conn == null) {
                return filePath;
            }

            in = conn.getInputStream();
            if (in == null) {
                return filePath;
            }

            out = new FileOutputStream(finalFile);
            // Chunks of 6 KB are read until read reports end of stream with -1.
            byte[] readByte = new byte[6 * 1024];

            while ((byteLen = in.read(readByte)) > 0) {
                out.write(readByte, 0, byteLen);
            }

            out.flush();
            out.close();
            // The path is set only after the whole body is written, so any exception earlier
            // returns null.
            filePath = DOWNLOAD_SDCARD_APP_PATH;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return filePath;
    }
}
