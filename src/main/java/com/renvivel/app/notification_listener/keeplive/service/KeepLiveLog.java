/*
 * Appends one timestamped line per call to a per-day file, log-yyyy-MM-dd.log, under
 * app_flutter/creek/Android_Log/ in the app's data directory, creating the folders when absent.
 */
package com.renvivel.app.notification_listener.keeplive.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KeepLiveLog {
    //记录日志
    static void saveLog(String logStr, Context context) {
        try {
            File dir = new File(context.getDataDir(), "app_flutter/creek/Android_Log/");

            if (!dir.exists()) {
                dir.mkdirs(); // 创建多级目录
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); //设置时间显示格式
            String date = format.format(new Date(System.currentTimeMillis())); //将当前时间格式化成按"format"格式显示
            File file = new File(dir, "log-" + date + ".log");
            // Mode rw creates the file if it is missing. Seeking to its current length makes every
            // write an append, so one day's file keeps growing across calls.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(file.length());
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //设置时间显示格式
                String date1 = format1.format(new Date(System.currentTimeMillis())); //将当前时间格式化成按"format"格式显示
                // Each line is the "yyyy-MM-dd HH:mm:ss:" stamp, then the message, then a newline,
                // encoded in the platform default charset.
                raf.write((date1 + ":").getBytes());
                raf.write(logStr.getBytes());
                raf.write(("\n").getBytes());
            }
        } catch (Exception e) {
            // Every failure, including a null context or message, is only logged, so callers never
            // see an exception.
            e.printStackTrace();
            Log.e("ExceptionHandler", e.getMessage());
        }
    }
}
