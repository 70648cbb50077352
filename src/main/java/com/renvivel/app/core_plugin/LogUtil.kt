/*
 * Singleton file logger. sendMessage timestamps each message and puts it on a bounded in-memory
 * queue, and one daemon worker thread drains the queue in batches of up to 20 into dated files
 * under the app data directory. writeToFileWithRotation keeps one RandomAccessFile open across
 * batches. It opens a new file when the date changes or the size reaches 5 MB, and writes a device
 * and app header at the top of every empty file. A scheduled task keeps only the seven most
 * recently modified log files. shutdown clears the running flag so the worker exits once the queue
 * is empty.
 */
package com.renvivel.app.core_plugin

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 优化版本地日志管理器
 * 特点：
 * 1. 单线程异步写入，避免并发问题
 * 2. 批量写入，减少IO操作
 * 3. 自动日志轮转，防止文件过大
 * 4. 自动清理旧日志，防止占用过多空间
 */
class LogUtil private constructor(context: Context) {
    // 每个线程使用各自的 SimpleDateFormat
    private val mDateFormat = ThreadLocal.withInitial {
        // SimpleDateFormat holds mutable state, so caller threads and the worker thread each get
        // their own instance.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    }
    private val mFileDateFormat = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }
    
    private val mContext: Context = context.applicationContext
    /**
     * Filled once in init and afterwards only read, by getLogHeader.
     */
    private val info = mutableMapOf<String, String>()
    
    // 异步写入相关
    private val mLogQueue = ArrayBlockingQueue<String>(500) // 内存队列，最多500条
    /**
     * The single thread is the only writer in normal operation, which keeps the file handle and
     * size counter updated in order.
     */
    private val mExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Core_plugin_LogWriter-Thread").apply {
            // A daemon thread does not keep the process alive, so entries still queued when the
            // process dies are lost unless shutdown has run.
            isDaemon = true // 守护线程
        }
    }
    private var mCleanupExecutor: ScheduledExecutorService? = null
    /**
     * Loop condition for the worker; once false, the loop still runs until the queue is empty.
     */
    private val mIsRunning = AtomicBoolean(true)
    /**
     * Updated after every successful write; checkAndFlush measures idle time against it.
     */
    private val mLastFlushTime = AtomicLong(System.currentTimeMillis())
    
    // 文件相关配置
    private var mCurrentFile: RandomAccessFile? = null
    /**
     * Date of the open file; a mismatch with today's date forces openNewFile.
     */
    private var mCurrentDate: String? = null
    /**
     * Seeded from the file length on open, then increased by each write's byte count rather than
     * re-read from disk.
     */
    private var mCurrentFileSize: Long = 0
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. It is checked before and after each batch, so a file can
     * pass the limit by at most one batch.
     */
    private val MAX_LOG_SIZE = 5 * 1024 * 1024 // 单个文件最大 5MB
    /**
     * Counts every matching file, including rotated parts and files from other dates.
     */
    private val MAX_LOG_FILES = 7 // 最多保留7个日志文件
    /**
     * Timeout for the worker's poll; checkAndFlush acts only after twice this, 6000 ms, without a
     * write.
     */
    private val FLUSH_INTERVAL = 3000L // 队列等待超时 3秒
    /**
     * One polled entry plus up to 19 drained ones make a batch of at most 20.
     */
    private val BATCH_SIZE = 20 // 批量写入大小
    
    companion object {
        @Volatile
        private var instance: LogUtil? = null
        
        fun getInstance(context: Context): LogUtil {
            return instance ?: synchronized(this) {
                instance ?: LogUtil(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * info is filled before the worker starts, so the first header written already carries the
     * device fields.
     */
    init {
        putInfoToMap(mContext)
        startLogWorker()
        startCleanupTask()
    }

    /**
     * 获取当前线程的时间格式，缺失时重新创建
     */
    private fun dateFormat(): SimpleDateFormat {
        return mDateFormat.get()
            ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).also { mDateFormat.set(it) }
    }

    /**
     * 获取当前线程的文件日期格式，缺失时重新创建
     */
    private fun fileDateFormat(): SimpleDateFormat {
        return mFileDateFormat.get()
            ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).also { mFileDateFormat.set(it) }
    }

    /**
     * 启动日志工作线程
     */
    private fun startLogWorker() {
        mExecutor.execute {
            val buffer = StringBuilder()
            val batchList = mutableListOf<String>()
            
            // Exits only when the flag is false and the queue is empty, or on interrupt.
            while (mIsRunning.get() || mLogQueue.isNotEmpty()) {
                try {
                    // 清空 batchList, 防止重复写入
                    buffer.clear()
                    batchList.clear()

                    // 批量获取日志
                    val firstLog = mLogQueue.poll(FLUSH_INTERVAL, TimeUnit.MILLISECONDS)
                    // The blocking poll keeps the thread idle for up to 3 s instead of spinning;
                    // null means the timeout passed with nothing queued.
                    if (firstLog != null) {
                        // Example: with 50 entries queued, one is polled and 19 are drained, so 20
                        // are written and the other 30 wait for later passes.
                        batchList.add(firstLog)
                        
                        // 尝试获取更多日志以批量处理
                        mLogQueue.drainTo(batchList, BATCH_SIZE - 1)
                        
                        // 合并批量日志
                        batchList.forEach { buffer.append(it) }
                        
                        // 批量写入文件
                        writeToFileWithRotation(buffer.toString())
                    } else {
                        // 定时刷新
                        checkAndFlush()
                    }
                } catch (e: InterruptedException) {
                    // shutdownNow interrupts the worker here. The loop is left with the interrupt
                    // status restored, and flushAllRemainingLogs still runs after it.
                    Thread.currentThread().interrupt()
                    break
                } catch (e: Exception) {
                    // Other errors are logged and the loop goes on; the batch that was being
                    // written is not retried.
                    Log.e("LogUtil", "Log worker error: ${e.message}")
                }
            }
            
            // 清理剩余日志
            flushAllRemainingLogs()
        }
    }
    
    /**
     * 启动定期清理任务
     */
    private fun startCleanupTask() {
        mCleanupExecutor = Executors.newSingleThreadScheduledExecutor()
        // First run is one hour after construction, then 24 hours after each run finishes.
        mCleanupExecutor?.scheduleWithFixedDelay({ cleanupOldLogs() }, 1, 24, TimeUnit.HOURS)
    }

    /**
     * 记录日志（异步）
     */
    fun sendMessage(currentStacktrace: String) {
        Log.d("LogUtil", currentStacktrace)
        try {
            // The timestamp is taken on the caller's thread, so it records when the message was
            // queued, not when it was written.
            val logContent = "${dateFormat().format(Date())}: $currentStacktrace\n"
            
            // 使用 offer 避免阻塞，如果队列满则丢弃旧日志
            if (!mLogQueue.offer(logContent)) {
                // Drop-oldest policy: the head is removed so the newest entry can take its place.
                mLogQueue.poll() // 丢弃最旧的
                mLogQueue.offer(logContent)
                Log.w("LogUtil", "Log queue is full, dropped oldest log")
            }
        } catch (e: Exception) {
            Log.e("LogUtil", "Queue offer error: ${e.message}")
        }
    }

    /**
     * 直接写入文件（不轮转）
     */
    @Synchronized
    private fun writeToFile(content: String) {
        // Fallback path that opens, appends to and closes the day's base file on each call,
        // without touching the cached handle or size counter.
        if (content.isEmpty()) return

        var raf: RandomAccessFile? = null
        try {
            // 使用应用内部存储
            val logDir =
                File(mContext.dataDir, "app_flutter/creek/Android_Log/core_plugin/")
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    Log.e("LogUtil", "Failed to create directory")
                    return
                }
            }
            
            // 按日期生成文件名
            val dateStr = fileDateFormat().format(Date())
            val logFileName = "log-$dateStr.log"
            val logFile = File(logDir, logFileName)
            
            // 以追加方式打开文件
            raf = RandomAccessFile(logFile, "rw")
            // Seeking to the end makes "rw" mode append instead of overwriting from offset 0.
            raf.seek(logFile.length())
            
            // 如果是新文件，写入头信息
            if (logFile.length() == 0L) {
                raf.write(getLogHeader().toByteArray())
            }
            
            // 写入内容
            raf.write(content.toByteArray())
            
            // 更新刷新时间
            mLastFlushTime.set(System.currentTimeMillis())
            
        } catch (e: Exception) {
            Log.e("LogUtil", "Write to file failed: ${e.message}")
        } finally {
            try {
                raf?.close()
            } catch (e: Exception) {
                // ignore
            }
        }
    }
    
    /**
     * 写入文件（支持日志轮转）
     */
    @Synchronized
    private fun writeToFileWithRotation(content: String) {
        if (content.isEmpty()) return
        
        try {
            val dateStr = fileDateFormat().format(Date())
            
            // 检查是否需要新文件
            if (mCurrentFile == null || dateStr != mCurrentDate) {
                openNewFile(dateStr)
            }
            
            // 检查文件大小，超过限制则轮转
            if (mCurrentFileSize >= MAX_LOG_SIZE) {
                rotateFile(dateStr)
            }
            
            // 如果是新文件，写入头信息
            if (mCurrentFileSize == 0L) {
                val header = getLogHeader()
                mCurrentFile?.write(header.toByteArray())
                mCurrentFileSize += header.toByteArray().size
            }
            
            // 写入内容
            val bytes = content.toByteArray()
            mCurrentFile?.write(bytes)
            mCurrentFileSize += bytes.size
            
            // 更新刷新时间
            mLastFlushTime.set(System.currentTimeMillis())
            
            // 检查是否需要轮转
            if (mCurrentFileSize >= MAX_LOG_SIZE) {
                // Rotating right after a write that reached the limit means the next batch starts
                // in a fresh file.
                rotateFile(dateStr)
            }
            
        } catch (e: Exception) {
            // Any exception sends the same content through writeToFile, which opens the date's
            // base file on its own.
            Log.e("LogUtil", "Write with rotation failed: ${e.message}")
            // 降级到原始写入方式
            writeToFile(content)
        }
    }
    
    @Synchronized
    private fun openNewFile(dateStr: String) {
        // Closing first means a failed open below leaves mCurrentFile null, so the next write
        // tries again.
        closeCurrentFile()
        
        try {
            val logDir =
                File(mContext.dataDir, "app_flutter/creek/Android_Log/core_plugin/")
            if (!logDir.exists() && !logDir.mkdirs()) {
                Log.e("LogUtil", "Cannot create directory")
                return
            }
            
            val logFileName = "log-$dateStr.log"
            val logFile = File(logDir, logFileName)
            
            val raf = RandomAccessFile(logFile, "rw")
            // Appends to existing content, and the size starts at that length, so a non-empty file
            // gets no second header.
            raf.seek(logFile.length())
            mCurrentFile = raf
            mCurrentFileSize = logFile.length()
            mCurrentDate = dateStr
            
        } catch (e: Exception) {
            Log.e("LogUtil", "Open file failed: ${e.message}")
        }
    }
    
    @Synchronized
    private fun rotateFile(dateStr: String) {
        closeCurrentFile()
        
        try {
            val logDir =
                File(mContext.dataDir, "app_flutter/creek/Android_Log/core_plugin/")
            var index = 1
            var newFile: File
            
            // 创建轮转文件
            do {
                // Suffixes are probed upward from 1 and the first missing name is used; for
                // example, if _1 and _2 exist, _3 is opened.
                newFile = File(logDir, "log-${dateStr}_$index.log")
                index++
            } while (newFile.exists())
            
            mCurrentFile = RandomAccessFile(newFile, "rw")
            // Size 0 makes the next write put a header at the top of the rotated file.
            mCurrentFileSize = 0
            mCurrentDate = dateStr
            
        } catch (e: Exception) {
            Log.e("LogUtil", "Rotate file failed: ${e.message}")
        }
    }
    
    @Synchronized
    private fun closeCurrentFile() {
        try {
            mCurrentFile?.close()
        } catch (e: Exception) {
            // ignore
        } finally {
            // Nulling the handle in finally makes the next write reopen a file even if close
            // threw.
            mCurrentFile = null
        }
    }
    
    private fun checkAndFlush() {
        val now = System.currentTimeMillis()
        // Only after more than 6000 ms without a write, and only when no file is open, does this
        // reopen the day's file; it writes nothing itself.
        if (now - mLastFlushTime.get() > FLUSH_INTERVAL * 2) {
            synchronized(this) {
                if (mCurrentFile == null) {
                    val dateStr = fileDateFormat().format(Date())
                    openNewFile(dateStr)
                }
            }
        }
    }
    
    private fun flushAllRemainingLogs() {
        val buffer = StringBuilder()
        val remaining = mutableListOf<String>()
        // drainTo takes every remaining entry at once, so the final write happens in a single call
        // after the loop ends.
        mLogQueue.drainTo(remaining)
        
        remaining.forEach { buffer.append(it) }
        if (buffer.isNotEmpty()) {
            writeToFileWithRotation(buffer.toString())
        }
        
        // Closing last releases the file handle when the worker exits.
        closeCurrentFile()
    }
    
    /**
     * 清理旧日志文件
     */
    private fun cleanupOldLogs() {
        try {
            val logDir = File(mContext.dataDir, "app_flutter/creek/Android_Log/core_plugin/")
            if (!logDir.exists()) return
            
            // Rotated names such as log-<date>_1.log also pass this filter and count toward the
            // limit.
            val logFiles = logDir.listFiles { _, name ->
                name.startsWith("log-") && name.endsWith(".log")
            } ?: return
            
            if (logFiles.size > MAX_LOG_FILES) {
                // 按修改时间排序
                logFiles.sortByDescending { it.lastModified() }
                
                // 删除旧文件
                for (i in MAX_LOG_FILES until logFiles.size) {
                    if (logFiles[i].delete()) {
                        Log.d("LogUtil", "Deleted old log: ${logFiles[i].name}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LogUtil", "Cleanup error: ${e.message}")
        }
    }

    /**
     * 获取设备信息
     */
    private fun putInfoToMap(context: Context) {
        info["设备型号"] = Build.MODEL
        info["设备品牌"] = Build.BRAND
        info["硬件名称"] = Build.HARDWARE
        info["硬件制造商"] = Build.MANUFACTURER
        info["系统版本"] = Build.VERSION.RELEASE
        info["系统版本号"] = Build.VERSION.SDK_INT.toString()
        
        try {
            // If this lookup fails, only the two version entries are left out; the device fields
            // still appear in the header.
            val pi = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            info["应用版本"] = pi.versionName ?: "unknown"
            // PackageInfoCompat returns the long version code on every API level.
            info["应用版本号"] = PackageInfoCompat.getLongVersionCode(pi).toString()
        } catch (e: Exception) {
            Log.e("LogUtil", "Get package info failed: ${e.message}")
        }
    }
    
    /**
     * 获取日志文件头
     */
    private fun getLogHeader(): String {
        return buildString {
            // Records when the file was started, then one "key: value" line per info entry, in
            // insertion order.
            append(">>>> 日志开始时间: ${dateFormat().format(Date())}\n")
            info.forEach { (key, value) ->
                append("$key: $value\n")
            }
            append(">>>> 日志内容开始 <<<<\n")
        }
    }
    
    /**
     * 关闭日志系统
     */
    fun shutdown() {
        // Clearing the flag first lets the worker finish draining. shutdown() then refuses new
        // tasks, and if 3 s pass, shutdownNow interrupts the worker, which writes what remains
        // before exiting.
        mIsRunning.set(false)
        mExecutor.shutdown()
        // The cleanup task holds no pending data, so it is cancelled at once.
        mCleanupExecutor?.shutdownNow()
        
        try {
            if (!mExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            mExecutor.shutdownNow()
        }
    }
}
