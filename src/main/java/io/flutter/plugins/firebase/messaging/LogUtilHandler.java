/*
 * Process-wide singleton that appends timestamped lines to per-day files under the app data
 * directory. Callers put entries on a bounded queue through sendMessage. A single daemon worker
 * drains the queue in batches of up to 50 and writes them through synchronized file methods, which
 * open one file per date and roll over to numbered files once a file passes 5 MB. A separate
 * scheduler keeps only the seven newest log files. Nothing is queued until ContextHolder has an
 * application context.
 */
package io.flutter.plugins.firebase.messaging;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogUtilHandler {
    private static final String TAG = "LogUtilHandler";

    // 日志配置
    private static final int MAX_LOG_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int MAX_LOG_FILES = 7; // 最多保留7个文件
    /**
     * Also used as the worker's poll timeout, and doubled as the idle threshold in checkAndFlush.
     */
    private static final long FLUSH_INTERVAL = 3000; // 3秒轮询间隔
    private static final int BATCH_SIZE = 50; // 批量写入大小
    private static final int QUEUE_CAPACITY = 1000; // 队列容量

    // 实例管理
    private static volatile LogUtilHandler instance;

    // 日期格式
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat mFileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    // 线程管理
    private ExecutorService mExecutor;
    private ScheduledExecutorService mCleanupScheduler;
    private final BlockingQueue<String> mLogQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * The worker loop keeps running while this is true or while the queue still holds entries.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(true);
    /**
     * Set after every file write, so it records the time of the last write.
     */
    private Date mLastFlushTime = new Date();

    // 文件管理
    private RandomAccessFile mCurrentFile;
    private String mCurrentDate;
    private long mCurrentFileSize;

    private LogUtilHandler() {
        startLogWorker();
        startCleanupTask();
    }

    /**
     * Double-checked locking on the volatile field means the constructor, and with it the two
     * background threads, runs at most once.
     */
    public static LogUtilHandler getInstance() {
        if (instance == null) {
            synchronized (LogUtilHandler.class) {
                if (instance == null) {
                    instance = new LogUtilHandler();
                }
            }
        }
        return instance;
    }

    private void startLogWorker() {
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "LogWriter-Thread");
            // As a daemon thread, the worker does not keep the process alive.
            t.setDaemon(true);
            return t;
        });

        mExecutor.execute(() -> {
            StringBuilder batchBuffer = new StringBuilder();
            ArrayList<String> tempList = new ArrayList<>();

            while (mIsRunning.get() || !mLogQueue.isEmpty()) {
                try {
                    batchBuffer.setLength(0);
                    tempList.clear();

                    // Blocks for up to 3 s. On timeout it returns null, and the else branch runs
                    // instead.
                    String firstLog = mLogQueue.poll(FLUSH_INTERVAL, TimeUnit.MILLISECONDS);
                    if (firstLog != null) {
                        tempList.add(firstLog);
                        // For example, with 120 entries queued, poll takes 1 and drainTo takes 49,
                        // so 50 are written as one string and the other 70 wait for the next
                        // passes.
                        mLogQueue.drainTo(tempList, BATCH_SIZE - 1);

                        for (String log : tempList) {
                            batchBuffer.append(log);
                        }

                        writeToFile(batchBuffer.toString());
                    } else {
                        checkAndFlush();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The break still reaches flushAllRemainingLogs
                    // below.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // A failed write, such as an I/O error, loses that batch, because tempList is
                    // cleared on the next pass. The loop then continues.
                    Log.e(TAG, "Log worker error: " + e.getMessage());
                }
            }

            flushAllRemainingLogs();
        });
    }

    private void startCleanupTask() {
        mCleanupScheduler = Executors.newSingleThreadScheduledExecutor();
        // First run is one hour after construction, then every 24 hours.
        mCleanupScheduler.scheduleAtFixedRate(() -> {
            cleanupOldLogs();
        }, 1, 24, TimeUnit.HOURS);
    }

    public void sendMessage(String message) {
        if (ContextHolder.getApplicationContext() == null) return;

        // The timestamp records when the entry was enqueued, not when it is written.
        String timestamp;
        synchronized (mDateFormat) {
            timestamp = mDateFormat.format(new Date());
        }
        String logEntry = timestamp + " " + message + "\n";

        // When the queue holds 1000 entries, the oldest one is discarded to make room for the new
        // one.
        if (!mLogQueue.offer(logEntry)) {
            mLogQueue.poll();
            mLogQueue.offer(logEntry);
            Log.w(TAG, "Log queue is full, dropped oldest log");
        }
    }

    // tag 参数被忽略，只记录 message
    public void sendMessage(String tag, String message) {
        sendMessage(message);
    }

    /**
     * Synchronized on the instance together with openNewFile, rotateFile and closeCurrentFile, so
     * file state changes as a unit.
     */
    private synchronized void writeToFile(String message) throws Exception {
        if (message == null || message.isEmpty()) return;
        if (ContextHolder.getApplicationContext() == null) return;

        String today = mFileDateFormat.format(new Date());

        // 初始化或日期变化，需要新建文件
        if (!today.equals(mCurrentDate) || mCurrentFile == null) {
            openNewFile(today);
        }

        // 检查文件大小，超过5MB则轮转
        if (mCurrentFileSize > MAX_LOG_SIZE) {
            // The size check happens before the write, so a file can pass the limit by one batch.
            // For example, at 5,242,000 bytes (limit 5,242,880), a 2,048-byte batch brings it to
            // 5,244,048, and the next write rotates.
            rotateFile(today);
        }

        // Size is tracked in UTF-8 bytes, not characters.
        byte[] data = message.getBytes("UTF-8");
        mCurrentFile.write(data);
        mCurrentFileSize += data.length;
        mLastFlushTime = new Date();
    }

    private synchronized void openNewFile(String date) throws Exception {
        closeCurrentFile();

        File logDir = new File(ContextHolder.getApplicationContext().getDataDir(), "app_flutter/creek/Android_Log/");
        if (!logDir.exists() && !logDir.mkdirs()) {
            // The worker catches this exception and logs it, and that batch is lost.
            throw new Exception("Cannot create log directory");
        }

        String fileName = "log-" + date + ".log";
        File logFile = new File(logDir, fileName);

        mCurrentFile = new RandomAccessFile(logFile, "rw");
        // Seeking to the end appends, and the size starts from the existing length, so a restart
        // continues the day's file and its count.
        mCurrentFile.seek(logFile.length());
        mCurrentFileSize = logFile.length();
        mCurrentDate = date;
    }

    /**
     * Picks the first unused suffix: if _1 and _2 exist, it opens _3. After a restart, openNewFile
     * reopens the unsuffixed file, which is already over the limit, so the next write rotates
     * again.
     */
    private synchronized void rotateFile(String date) throws Exception {
        closeCurrentFile();

        File logDir = new File(ContextHolder.getApplicationContext().getDataDir(), "app_flutter/creek/Android_Log/");
        int fileIndex = 1;
        File rotatedFile;

        do {
            rotatedFile = new File(logDir, "log-" + date + "_" + fileIndex + ".log");
            fileIndex++;
        } while (rotatedFile.exists());

        mCurrentFile = new RandomAccessFile(rotatedFile, "rw");
        mCurrentFileSize = 0;
        mCurrentDate = date;
    }

    private synchronized void closeCurrentFile() {
        if (mCurrentFile != null) {
            try {
                mCurrentFile.close();
            } catch (Exception e) {
                // ignore
            } finally {
                // Nulling the field makes the next write or idle check reopen a file.
                mCurrentFile = null;
            }
        }
    }

    /**
     * After more than 6 s (2 × 3000 ms) without a write, opens the day's file if none is open or
     * the date has changed. It writes nothing itself.
     */
    private void checkAndFlush() {
        Date now = new Date();
        if (now.getTime() - mLastFlushTime.getTime() > FLUSH_INTERVAL * 2) {
            try {
                String today = mFileDateFormat.format(new Date());
                if (mCurrentFile == null || !today.equals(mCurrentDate)) {
                    openNewFile(today);
                }
            } catch (Exception e) {
                Log.e(TAG, "Check and flush error: " + e.getMessage());
            }
        }
    }

    /**
     * Runs once, after the worker loop ends. It drains every queued entry with no batch limit,
     * then closes the file.
     */
    private void flushAllRemainingLogs() {
        StringBuilder remaining = new StringBuilder();
        ArrayList<String> tempList = new ArrayList<>();
        mLogQueue.drainTo(tempList);

        for (String log : tempList) {
            remaining.append(log);
        }

        if (remaining.length() > 0) {
            try {
                writeToFile(remaining.toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to write remaining logs: " + e.getMessage());
            }
        }

        closeCurrentFile();
    }

    private void cleanupOldLogs() {
        try {
            File logDir = new File(ContextHolder.getApplicationContext().getDataDir(), "app_flutter/creek/Android_Log/");
            if (!logDir.exists()) return;

            // The filter matches both daily and rotated files.
            File[] files = logDir.listFiles((dir, name) -> name.startsWith("log-") && name.endsWith(".log"));
            if (files == null || files.length <= MAX_LOG_FILES) return;

            // Sorted newest first, so indexes from 7 upward are the oldest. With 10 files, the 3
            // oldest are deleted.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

            for (int i = MAX_LOG_FILES; i < files.length; i++) {
                if (files[i].delete()) {
                    Log.d(TAG, "Deleted old log file: " + files[i].getName());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cleanup old logs error: " + e.getMessage());
        }
    }

    public void shutdown() {
        // Lets the worker leave its loop once the queue is empty.
        mIsRunning.set(false);
        mCleanupScheduler.shutdown();
        if (mExecutor != null) {
            mExecutor.shutdown();
            try {
                if (!mExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                    // Interrupts the worker. Its InterruptedException handler breaks out, and it
                    // still attempts the final flush.
                    mExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                mExecutor.shutdownNow();
            }
        }
    }
}
