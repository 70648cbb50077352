/*
 * Appends timestamped lines to one log file per day,
 * app_flutter/creek/Android_Log/log-<yyyy-MM-dd>.log under the app's data directory, and creates
 * the folders when they are absent. Each call opens the file, writes one entry at its end and
 * closes it, so entries from separate calls build up in call order.
 */
package com.renvivel.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtilPrintFile {

    static void saveLog(String logContent,Context context) {
        try {
            File logsDir = new File(context.getDataDir(), "app_flutter/creek/Android_Log/");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = dateFormat.format(new Date());
            String fileName = "log-" + currentDate + ".log";

            File logFile = new File(logsDir, fileName);
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(logFile, "rw")) {

                long fileLength = logFile.length();
                // Seeking to the current length is what makes "rw" mode append; without it each
                // entry would overwrite the start of the file.
                randomAccessFile.seek(fileLength);

                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String timestamp = timeFormat.format(new Date());
                String logEntry = timestamp + ":";

                randomAccessFile.write(logEntry.getBytes());
                randomAccessFile.write(logContent.getBytes());
                randomAccessFile.write("\n".getBytes());
            }
        } catch (Exception e) {
            Log.e("ExceptionHandler", e.getMessage());
        }
    }

}
