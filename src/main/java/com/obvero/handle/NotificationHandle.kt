/*
 * Receives posted and removed status-bar notifications, wraps each in a NotificationEvent, and
 * forwards those that pass a chain of filters to Flutter on the main thread. onNotificationPosted
 * runs the filters in a fixed order: general rules, the messenger and SMS duplicate checks, then a
 * one-shot match against a message this app just sent. Both accepted events and dropped duplicates
 * are stored in eventsCache by uid, which the SmsHandle proxy methods read to reply or tap.
 * onNotificationRemoved prunes that cache but keeps SMS entries for two hours. An SMS broadcast
 * receiver records the latest sender and SIM slot for later SMS events, and a delayed reboot path
 * can start a cached Flutter engine.
 */
package com.obvero.handle

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.util.Log
import com.obvero.LogUtilHandler
import com.obvero.channel.NotificationMethodChannel
import com.obvero.data.NotificationEvent
import com.obvero.util.DBManager
import com.obvero.util.SMSPhoneUtil
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.IOException
import java.util.Date

/**
 * 通知监听处理类
 * 
 */
class NotificationHandle private constructor(private val context: Context) {
    companion object {
        private const val WHATSAPP_FINGERPRINT_CACHE_SIZE = 200
        private const val SMS_FINGERPRINT_CACHE_SIZE = 200
        /**
         * An SMS fingerprint seen less than two hours ago marks a repost. An older hit is
         * overwritten and let through.
         */
        private const val SMS_FINGERPRINT_TTL = 2 * 60 * 60 * 1000L
        private const val TAG = "lxk-NotificationHandle"
        /**
         * The window starts at the first notification posted after a sent-message mark is set.
         * Example: first seen at t and next at t+80 ms, so 80 > 50 and the mark is cleared before
         * it can match.
         */
        private const val FILTER_TIME_THRESHOLD = 50L // 毫秒
        /**
         * Two messenger texts that are equal and arrive less than 180 000 ms apart count as
         * duplicates, even when they come from different chats.
         */
        private const val DUPLICATE_TIME_THRESHOLD = 3 * 60 * 1000L // 180秒
        /**
         * Caps whatsAppMessagesCache. Adding the 101st entry drops the oldest inserted one.
         */
        private const val MESSAGE_CACHE_SIZE = 100
        /**
         * How long a removed SMS notification's event stays in eventsCache so it can still be
         * replied to.
         */
        private const val SMS_REPLY_RETAIN_TTL = 2 * 60 * 60 * 1000L

        private const val CACHE_CLEANUP_INTERVAL = 5 * 60 * 1000L // 5分钟
        
        @Volatile
        private var instance: NotificationHandle? = null
        
        /**
         * Double-checked locking on the volatile instance creates only one handler. It keeps the
         * application context, so whichever context the first caller passes is not retained.
         */
        fun getInstance(context: Context): NotificationHandle {
            return instance ?: synchronized(this) {
                instance ?: NotificationHandle(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * Runs Flutter sends, the delayed SMS expiry checks and the reboot follow-up on the main
     * looper.
     */
    private val mainHandler = Handler(context.mainLooper)
    /**
     * Resolved lazily on the first post. While it is still empty, the lookup is retried on every
     * post.
     */
    private var smsPackage: String = ""
    /**
     * Overwritten by handleSmsReceive on each incoming SMS and copied into SMS events by
     * attachSmsAddress.
     */
    var slotIndex: Int? = -1
    /**
     * Set from outside together with contentNotice to mark a message this app sent.
     * shouldFilterActiveSentMessage reads the mark, and clearFilterState resets it.
     */
    var appPackageName: String? = null
    var phoneNumber: String? = ""
    
    // 缓存相关
    private val cacheLock = Any()
    /**
     * Maps uid to the latest event for that notification. cacheLock guards only the two duplicate
     * checks, not this map.
     */
    private val eventsCache = HashMap<String, NotificationEvent>()
    /**
     * Maps uid to the expiry time of a removed SMS event. An entry means a delayed removal is
     * pending, and deleting the entry cancels that removal.
     */
    private val smsReplyExpireAt = HashMap<String, Long>()
    /**
     * Uids of messenger calls already sent to Flutter. It stops reposts of the same ringing call
     * from being forwarded again.
     */
    private val activeWhatsAppCallUids = HashSet<String>()
    
    // 过滤相关成员变量
    var contentNotice: String? = null
    private var whatsAppContent: String? = null
    private var lastFilterTime: Date? = null

    private val musicAppPackages = hashSetOf(
        "com.netease.cloudmusic", // 网易云音乐
        "com.kugou.android", // 酷狗音乐
        "com.tencent.qqmusic", // QQ音乐
        "cmccwm.mobilemusic", // 咪咕音乐
        "cn.kuwo.player", // 酷我音乐
        "com.sing.client", // 唱吧
        "com.kugou.android.lite", // 酷狗音乐概念版
        "cn.wenyu.bodian", // 波点音乐
        "com.tencent.blackkey", // 黑胶FM
        "com.kuaiyin.player" // 快音
    )
    private val whatsAppPackages = hashSetOf(
        "com.whatsapp", // WhatsApp
        "com.whatsapp.w4b" // WhatsApp Business
    )
    private val knownSmsPackages = hashSetOf(
        "com.oneplus.mms",
        "com.samsung.android.messaging",
        "com.motorola.messaging",
        "com.google.android.apps.messaging",
        "com.verizon.messaging.vzmsgs",
        "com.android.mms",
        "cn.nubia.mms",
        "com.hihonor.mms",
        "com.android.mms.service",
        "com.sonyericsson.conversations"
    )

    /**
     * Holds recent messenger texts with their arrival time, in insertion order, for the 180-second
     * window check.
     */
    private val whatsAppMessagesCache = LinkedHashMap<String, Pair<NotificationEvent, Long>>()
    private var whatsAppMessagesCount = 0L

    /**
     * Access-ordered and capped at 200. Once the cap is exceeded, the uid read or written least
     * recently is evicted.
     */
    private val whatsAppLastSentFingerprintByUid =
        object : LinkedHashMap<String, String>(WHATSAPP_FINGERPRINT_CACHE_SIZE, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
                return size > WHATSAPP_FINGERPRINT_CACHE_SIZE
            }
        }

    /**
     * Access-ordered map from SMS fingerprint to last-seen time, capped at 200 least-recently-used
     * entries.
     */
    private val smsLastSentFingerprints =
        object : LinkedHashMap<String, Long>(SMS_FINGERPRINT_CACHE_SIZE, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
                return size > SMS_FINGERPRINT_CACHE_SIZE
            }
        }

    /**
     * 通知事件发送
     */
    fun onNotificationPosted(sbn: StatusBarNotification) {
        // Calls are checked first because every other ongoing notification is dropped on the next
        // line.
        val isWhatsAppCall = isWhatsAppCall(sbn)
        if (sbn.isOngoing && !isWhatsAppCall) {
            return
        }

        if (isWhatsAppCall) {
            logMessage("捕获WhatsApp来电通知: ${sbn.packageName}")
        }
        if (smsPackage.isEmpty()) {
            smsPackage = SMSPhoneUtil.getSmsPackage(context) ?: ""
        }
        val pack = sbn.packageName
        val isSmsPkg = isSmsLikePackage(pack)
        // Message type 2 marks SMS-like packages and 1 everything else. The type drives the
        // SMS-only filter, address resolution and removal retention.
        val evt = NotificationEvent(context, sbn, sbn.packageName, if (isSmsPkg) 2 else 1)
        if (isSmsPkg) {
            attachSmsAddress(sbn, evt)
        }

        // Call notifications skip every filter. Their only dedup is the uid set below.
        if (!isWhatsAppCall) {
            // 先做通用过滤（不会改状态）
            if (shouldFilterNotification(sbn, evt)) {
                return
            }

            // 去重优先：即便是主动发出的短信，重复也要拦。
            if (isWhatsAppPackage(sbn.packageName) && isWhatsAppDuplicateMessage(evt)) {
                // Duplicates are still cached, so reply and tap actions for the uid use the newest
                // notification.
                cacheEvent(evt)
                logMessage("过滤WhatsApp重复消息(已刷新快捷回复缓存) uid=${evt.uid}")
                return
            }
            if (isSmsPkg && isSmsDuplicateMessage(evt)) {

                
                // Caching also clears any pending SMS expiry for this uid, so a reposted SMS is
                // not dropped two hours after an earlier removal.
                cacheEvent(evt)
                return
            }
            
            // 最后执行主动消息过滤（会改状态）
            if (shouldFilterActiveSentMessage(sbn, evt)) {
                // This step runs last because it can clear the sent-message mark. Running it
                // earlier would use up the mark on a notification that a later filter drops
                // anyway.
                return
            }
        }

        // 来电事件：同一通来电只发一次；结束时由 onNotificationRemoved 清理去重标记。
        if (isWhatsAppCall && !activeWhatsAppCallUids.add(evt.uid)) {
            // add returns false when the uid is already present, so repeat posts of one call end
            // here until onNotificationRemoved removes the uid.
            logMessage("过滤WhatsApp来电重复通知: ${evt.uid}")
            return
        }

        // 通过所有过滤，发送事件
        cacheEvent(evt)
        // The event is cached before sending, so Flutter can reply to it as soon as it arrives.
        sendEventToFlutter(evt)
    }

    /**
     * Overwrites any earlier event for the uid. For SMS it also removes the retention entry, so
     * the delayed check in retainSmsReplyCache finds nothing and keeps the event.
     */
    private fun cacheEvent(evt: NotificationEvent) {
        eventsCache[evt.uid] = evt
        if (evt.messageType == 2) {
            smsReplyExpireAt.remove(evt.uid)
        }
    }

    /**
     * A resolved non-empty address replaces the event's number, and the last broadcast number is
     * passed as the fallback. The slot is copied even when no address is found.
     */
    private fun attachSmsAddress(sbn: StatusBarNotification, evt: NotificationEvent) {
        val address = SMSPhoneUtil.resolveSmsDestination(sbn.notification, phoneNumber)
        if (address.isNotEmpty()) {
            evt.phoneNumber = address
        }
        evt.slotIndex = slotIndex
    }

    /**
     * Checks in order: the default SMS app, the fixed list, then suffixes. Example: a package
     * ending in ".mms" counts as SMS even if neither list contains it.
     */
    private fun isSmsLikePackage(packageName: String): Boolean {
        if (packageName.isEmpty()) return false
        if (smsPackage.isNotEmpty() && smsPackage == packageName) return true
        if (knownSmsPackages.contains(packageName)) return true
        return packageName.endsWith(".sms") ||
                packageName.endsWith(".mms") ||
                packageName.endsWith(".mms.service")
    }

    /**
     * Fingerprints are package|title|text, trimmed, under cacheLock. Example: the same text posted
     * at t and again at t+10 min gives true on the second post; at t+3 h the entry has expired, so
     * it is rewritten and the post passes.
     */
    private fun isSmsDuplicateMessage(evt: NotificationEvent): Boolean {
        synchronized(cacheLock) {
            val data = evt.data
            val text = (data["text"] as? String ?: data["bigText"] as? String ?: "").trim()
            val title = (data["title"] as? String ?: "").trim()

            // An SMS with no text or bigText is always suppressed and never recorded.
            if (text.isEmpty()) {
                logMessage("短信去重[Native空正文] pack=${evt.mSbn.packageName}, uid=${evt.uid}")
                return true
            }

            val fingerprint = "${evt.mSbn.packageName}|$title|$text"
            val nowMs = System.currentTimeMillis()
            // Reading the access-ordered map also marks this fingerprint as recently used, which
            // protects it from eviction.
            val lastTime = smsLastSentFingerprints[fingerprint]
            if (lastTime != null) {
                val age = nowMs - lastTime
                if (age < SMS_FINGERPRINT_TTL) {
                    logMessage(
                        "短信去重[Native指纹命中] pack=${evt.mSbn.packageName}, uid=${evt.uid}, title=${previewForLog(title)}, " +
                            "text=${previewForLog(text)}, len=${text.length}, age=${age}ms, " +
                            "cacheSize=${smsLastSentFingerprints.size}"
                    )
                    return true
                }
                logMessage(
                    "短信去重[Native指纹过期放行] pack=${evt.mSbn.packageName}, uid=${evt.uid}, age=${age}ms, " +
                        "ttl=${SMS_FINGERPRINT_TTL}ms"
                )
            }
            // Records a first sighting or restarts the window after expiry.
            smsLastSentFingerprints[fingerprint] = nowMs
            logMessage(
                "短信去重[Native写入] pack=${evt.mSbn.packageName}, uid=${evt.uid}, title=${previewForLog(title)}, " +
                    "text=${previewForLog(text)}, len=${text.length}, cacheSize=${smsLastSentFingerprints.size}"
            )
            return false
        }
    }

    private fun isWhatsAppPackage(packageName: String?): Boolean {
        return packageName in whatsAppPackages
    }
    
    private fun isWhatsAppCall(sbn: StatusBarNotification): Boolean {
        return isWhatsAppPackage(sbn.packageName) &&
            sbn.notification.category == Notification.CATEGORY_CALL
    }
    
    /**
     * Returns true on the first matching rule and changes no state. A foreground-service
     * notification is dropped only when FLAG_NO_CLEAR is also set.
     */
    private fun shouldFilterNotification(sbn: StatusBarNotification, evt: NotificationEvent): Boolean {
        // 1. 过滤前台服务通知
        if (((sbn.notification.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0) && 
            ((sbn.notification.flags and Notification.FLAG_NO_CLEAR) != 0)) {
            logMessage("过滤前台服务通知-flags:${sbn.notification.flags}")
            return true
        }
        
        // 2. 过滤插件自身通知
        try {
            // Failure to read extras skips only this rule, and the remaining checks still run.
            val extraData = evt.data
            val channelId = extraData["channelId"] as? String ?: ""
            if (sbn.packageName == context.packageName && channelId == context.packageName) {
                logMessage("过滤本应用正在运行的通知")
                return true
            }
        } catch (e: Exception) {
            // 忽略异常，继续处理
        }
        
        // 3. 过滤音乐APP通知
        if (sbn.packageName in musicAppPackages) return true

        // 4. 过滤SMS的FLAG_ONLY_ALERT_ONCE通知
        if (evt.messageType == 2 && ((sbn.notification.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)) {
            // Applies only to type-2 events, so other packages with this flag still pass.
            logMessage("过滤SMS FLAG_ONLY_ALERT_ONCE通知")
            return true
        }


        
        return false
    }
    
    /**
     * Runs under cacheLock in this order: merged multi-line notifications, excluded channels, the
     * per-uid last fingerprint, then the 180-second window across all chats.
     */
    private fun isWhatsAppDuplicateMessage(evt: NotificationEvent): Boolean {
        synchronized(cacheLock) {
            logWhatsAppMessageMimeTypes(evt)
            // 过滤包含多条消息的通知
            val extraData = evt.data
            // A non-empty textLines list means a combined summary notification. It is always
            // dropped and nothing is recorded.
            val textLines = extraData["textLines"] as? List<*>
            if (!textLines.isNullOrEmpty()) {
                logMessage("过滤WhatsApp重复消息多条消息合并的直接过滤")
                return true
            }
            
            // 过滤其他other_notifications消息
            val channelId = extraData["channelId"] as? String ?: ""
            if (channelId.contains("other_notifications@1") || channelId.contains("other_notifications") || channelId.contains("SENDING_MEDIA@1")) {
                logMessage("WhatsApp过滤其他other_notifications消息")
                return true
            }
            
            // 文字通知：按 uid 维护最后一条发送消息指纹
            val text = extraData["text"] as? String ?: extraData["bigText"] as? String ?: ""
            val title = extraData["title"] as? String ?: ""
            val fingerprint = "$title|$text"
            // This check has no expiry. The same title|text under the same uid is a duplicate for
            // as long as it remains that uid's last recorded message.
            val lastFingerprint = whatsAppLastSentFingerprintByUid[evt.uid]
            if (lastFingerprint != null && lastFingerprint == fingerprint) {
                logMessage(
                    "WhatsApp去重[Native指纹命中] pack=${evt.mSbn.packageName}, uid=${evt.uid}, title=${previewForLog(title)}, " +
                        "text=${previewForLog(text)}, len=${text.length}, cacheSize=${whatsAppLastSentFingerprintByUid.size}"
                )
                return true
            }
            
            val currentTime = System.currentTimeMillis()

            // 复制消息队列
            val cachedMessages = whatsAppMessagesCache.values.toList()
            
            // 检查重复消息 - 必须内容完全相同且时间在180秒内
            val isDuplicate = cachedMessages.any { pair ->
                val cachedEvent = pair.first
                val cachedTime = pair.second
                val cachedText = cachedEvent.data["text"] as? String ?: cachedEvent.data["bigText"] as? String ?: ""
                // Only the text is compared, not title or uid. Example: "ok" from one chat at t
                // and from another at t+60 s makes the second a duplicate.
                text == cachedText && currentTime - cachedTime < DUPLICATE_TIME_THRESHOLD
            }

            
            if (isDuplicate) {
                logMessage(
                    "WhatsApp去重[Native短窗命中] pack=${evt.mSbn.packageName}, uid=${evt.uid}, " +
                        "text=${previewForLog(text)}, threshold=${DUPLICATE_TIME_THRESHOLD}ms"
                )
            } else {
                // 维护缓存队列
                val currentIndex = "$currentTime-${whatsAppMessagesCount++}"
                // Appending a running count keeps keys distinct when two messages arrive in the
                // same millisecond.
                whatsAppMessagesCache[currentIndex] = Pair(evt, currentTime)
                
                // 限制缓存大小
                if (whatsAppMessagesCache.size > MESSAGE_CACHE_SIZE) {
                    // Without access ordering, the first key is the oldest inserted entry.
                    val historyIndex = whatsAppMessagesCache.keys.first()
                    whatsAppMessagesCache.remove(historyIndex)
                }

                // The per-uid fingerprint is updated only for messages that pass. A window hit
                // leaves the previous fingerprint in place.
                whatsAppLastSentFingerprintByUid[evt.uid] = fingerprint
                logMessage(
                    "WhatsApp去重[Native写入] pack=${evt.mSbn.packageName}, uid=${evt.uid}, title=${previewForLog(title)}, " +
                        "text=${previewForLog(text)}, len=${text.length}, cacheSize=${whatsAppLastSentFingerprintByUid.size}"
                )
            }
            
            return isDuplicate
        }
    }

    private fun logWhatsAppMessageMimeTypes(evt: NotificationEvent) {
        // Diagnostic logging only, skipped below API 30. Any Throwable is caught so logging can
        // never break the duplicate check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        try {
            val bundle = evt.mSbn.notification.extras ?: return
            val channelId = evt.mSbn.notification.channelId ?: ""
            logWhatsAppMessageArray(evt, channelId, "messages", bundle.getParcelableArray(Notification.EXTRA_MESSAGES))
            logWhatsAppMessageArray(
                evt,
                channelId,
                "historic",
                bundle.getParcelableArray(Notification.EXTRA_HISTORIC_MESSAGES)
            )
        } catch (e: Throwable) {
            logMessage("WhatsApp消息数组读取失败 uid=${evt.uid}, ${e.message}")
        }
    }

    private fun logWhatsAppMessageArray(
        evt: NotificationEvent,
        channelId: String,
        label: String,
        raw: Array<out android.os.Parcelable>?
    ) {
        if (raw == null) {
            logMessage("WhatsApp消息数组[$label] 无此字段 uid=${evt.uid}, channel=$channelId")
            return
        }
        logMessage("WhatsApp消息数组[$label] count=${raw.size}, uid=${evt.uid}, channel=$channelId")
        // Logs at most eight entries. Example: 11 entries log indexes 0–7 and then "3 omitted".
        val preview = minOf(raw.size, 8)
        for (i in 0 until preview) {
            val parcelable = raw[i]
            val bundle = parcelable as? Bundle
            if (bundle == null) {
                logMessage("WhatsApp消息数组[$label][$i] 不是Bundle uid=${evt.uid}")
                continue
            }
            // Each bundle is wrapped in a one-element array, so one bad entry cannot hide the
            // others.
            val messages = Notification.MessagingStyle.Message.getMessagesFromBundleArray(arrayOf(parcelable))
            if (messages.isEmpty()) {
                logMessage(
                    "WhatsApp消息数组[$label][$i] 无法还原 uid=${evt.uid}, keys=${bundle.keySet().joinToString(",")}"
                )
                continue
            }
            val message = messages[0]
            val text = message.text?.toString().orEmpty()
            logMessage(
                "WhatsApp消息数组[$label][$i] uid=${evt.uid}, mime=${message.dataMimeType.orEmpty()}, " +
                    "hasUri=${message.dataUri != null}, text=${previewForLog(text)}, len=${text.length}"
            )
        }
        if (raw.size > preview) {
            logMessage("WhatsApp消息数组[$label] 其余${raw.size - preview}条省略 uid=${evt.uid}")
        }
    }

    /**
     * Folds newlines into spaces, trims, and truncates. Example: a 30-character text becomes its
     * first 24 characters plus "...".
     */
    private fun previewForLog(value: String, maxLength: Int = 24): String {
        val singleLine = value.replace("\n", " ").trim()
        if (singleLine.isEmpty()) return ""
        return if (singleLine.length > maxLength) {
            singleLine.substring(0, maxLength) + "..."
        } else {
            singleLine
        }
    }


    /**
     * Suppresses the notification that echoes a message this app just sent. The timer starts at
     * the first post seen while appPackageName is set. Any later post more than 50 ms after that
     * start clears the mark, and a match also clears it. It returns true only for a match, and an
     * exception lets the notification through.
     */
    private fun shouldFilterActiveSentMessage(sbn: StatusBarNotification, evt: NotificationEvent): Boolean {
        try {
            val now = Date()
            
            // 检查是否超过时间阈值
            if (appPackageName != null) {
                if (lastFilterTime != null) {
                    val elapsed = now.time - lastFilterTime!!.time
                    if (elapsed > FILTER_TIME_THRESHOLD) {
                        logMessage("超过${FILTER_TIME_THRESHOLD}毫秒过滤主动发的消息内容: $contentNotice")
                        clearFilterState()
                    }
                } else {
                    // On this first call the match check below still runs, so the notification
                    // that starts the timer can itself be matched.
                    lastFilterTime = now
                }
            }
            
            // 过滤自身发送通知
            if (appPackageName == sbn.packageName) {
                // The mark must equal text or bigText exactly. A null mark never equals a present
                // string.
                if (contentNotice == evt.data["text"] || contentNotice == evt.data["bigText"]) {
                    logMessage("过滤主动发的消息内容: $contentNotice")
                    clearFilterState()
                    return true
                }
            }
            
            // 处理短信特殊逻辑
            if (evt.messageType == 2) {
				
				// If the number on the event is not dialable after normalizing, address resolution
				// is tried again with the latest broadcast number. Otherwise only the current slot
				// is refreshed.
				if(!SMSPhoneUtil.isDialableAddress(SMSPhoneUtil.normalizePhone(evt.phoneNumber)))
				{
					attachSmsAddress(sbn, evt)
				}else{
					evt.slotIndex = slotIndex
				}
				
                logMessage("短信类型：phoneNumber = ${evt.phoneNumber}, broadcast = $phoneNumber, slotIndex = ${evt.slotIndex}")
            }
            
        } catch (e: Exception) {
            logMessage("过滤主动发送消息时出错: ${e.message}")
        }
        
        return false
    }
    
    private fun clearFilterState() {
        appPackageName = null
        contentNotice = null
        lastFilterTime = null
    }
    
    /**
     * Posting to the main looper keeps the channel call on the main thread, where Flutter platform
     * channels expect it, whatever thread delivered the notification.
     */
    private fun sendEventToFlutter(evt: NotificationEvent) {
        // 切换到主线程发送事件
        mainHandler.post {
            NotificationMethodChannel.sendEvent(evt, "sink_event", context)
        }
    }
    
    private fun logMessage(message: String) {
        LogUtilHandler.getInstance(context).sendMessage(TAG, message)
    }

    /**
     * 通知移除处理
     */
    fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null) return
        try {
            val pack = sbn.packageName
            // Message type 1 is irrelevant here. The event is built only to read its uid.
            val cancel = NotificationEvent(context, sbn, pack, 1)
            val cached = eventsCache[cancel.uid]
            // Removed SMS events stay for reply. Everything else leaves the cache at once.
            if (cached != null && cached.messageType == 2) {
                retainSmsReplyCache(cancel.uid)
            } else {
                eventsCache.remove(cancel.uid)
            }
            if (isWhatsAppPackage(sbn.packageName)) {
                cleanupWhatsAppCache(cancel.uid)
            }
            // Clearing the uid lets the next call that uses it be reported again.
            if (isWhatsAppCall(sbn)) {
                activeWhatsAppCallUids.remove(cancel.uid)
                logMessage("WhatsApp来电结束，移除去重标记: ${cancel.uid}")
            }
            Log.d(TAG, "notification removed: ${cancel.uid}")
        } catch (e: Exception) {
            logMessage("通知移除处理异常: ${e.message}")
            Log.e(TAG, "onNotificationRemoved error", e)
        }
    }

    /**
     * Example: removed at t0, so the expiry is t0+2h. If it is reposted at t0+30 min, cacheEvent
     * clears the entry and the run at t0+2h keeps the event. If it is instead removed again at
     * t0+1h, the expiry moves to t0+3h, the first run skips, and the second run removes it.
     */
    private fun retainSmsReplyCache(uid: String) {
        val expireAt = System.currentTimeMillis() + SMS_REPLY_RETAIN_TTL
        smsReplyExpireAt[uid] = expireAt
        logMessage("短信通知已移除，回复缓存保留120分钟 uid=$uid")
        mainHandler.postDelayed({
            val scheduledExpireAt = smsReplyExpireAt[uid]
            // Checking the stored expiry against the clock lets a newer removal or a repost cancel
            // this older timer.
            if (scheduledExpireAt != null && scheduledExpireAt <= System.currentTimeMillis()) {
                smsReplyExpireAt.remove(uid)
                val cached = eventsCache[uid]
                if (cached != null && cached.messageType == 2) {
                    eventsCache.remove(uid)
                    logMessage("短信回复缓存到期移除 uid=$uid")
                }
            }
        }, SMS_REPLY_RETAIN_TTL)
    }

    /**
     * Only logs. Window entries expire through the 180-second check and the size cap, not here.
     */
    private fun cleanupWhatsAppCache(uid: String) {
        logMessage("WhatsApp通知已移除，短窗正文缓存保留 uid=$uid")
    }
    
    /**
     * 短信接收相关方法
     */
    fun registerSmsReceiver() {
        // Unregistering first prevents a double registration. When nothing is registered, Android
        // throws IllegalArgumentException, which the catch logs.
        unregisterSmsReceiver() // 先取消注册避免重复
        
        try {
            val filter = IntentFilter().apply {
                addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                priority = IntentFilter.SYSTEM_HIGH_PRIORITY
            }
            context.registerReceiver(callAndMessageReceiver, filter)
            logMessage("SMS接收器注册成功")
        } catch (e: Exception) {
            logMessage("SMS接收器注册失败: ${e.message}")
        }
    }
    
    fun unregisterSmsReceiver() {
        try {
            context.unregisterReceiver(callAndMessageReceiver)
            logMessage("SMS接收器注销成功")
        } catch (e: Exception) {
            logMessage("SMS接收器注销失败: ${e.message}")
        }
    }
    
    private val callAndMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Telephony.Sms.Intents.SMS_RECEIVED_ACTION -> {
                    handleSmsReceive(intent)
                }
            }
        }
    }
    
    private fun handleSmsReceive(intent: Intent) {
        try {
            // Slot -1 means the broadcast carried no slot extra.
            slotIndex = intent.getIntExtra("android.telephony.extra.SLOT_INDEX", -1)
            println("SMS接收，卡槽: $slotIndex")
            
            val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            
            var address: String? = null
            
            // A multi-part SMS yields several parts. Only the last part's originating address is
            // kept.
            for (message in smsMessages) {
                address = message.originatingAddress
            }
            // Becomes the fallback number that attachSmsAddress passes for later SMS
            // notifications.
            phoneNumber = address
            val contactName = SMSPhoneUtil.getContactNameFromPhoneBook(context, address)
            // Falls back to the raw number, or to an empty string when the intent had none.
            val displayName = contactName.ifEmpty { address ?: "" }
            logMessage("SMS接收: 联系人=$displayName, 号码=$address, 卡槽=$slotIndex")
            
        } catch (e: Exception) {
            e.printStackTrace()
            logMessage("SMS接收处理错误: ${e.message}")
        }
    }


    
    /**
     * 代理到SmsHandle的其他方法
     */
    fun sendNotificationInput(uid: String, idx: Int, data: Map<*, *>): Boolean {
        // SmsHandle receives the live eventsCache map itself, so it sees exactly what this handler
        // currently holds.
        return SmsHandle.getInstance(context).sendNotificationInput(uid, idx, data, eventsCache)
    }
    
    @Throws(IOException::class)
    fun sendNotificationInputForUid(uid: String, data: String): Boolean {
        return SmsHandle.getInstance(context).sendNotificationInputForUid(uid, data, eventsCache)
    }
    
    @Throws(PendingIntent.CanceledException::class)
    fun tapNotificationAction(uid: String, idx: Int): Boolean {
        return SmsHandle.getInstance(context).tapNotificationAction(uid, idx, eventsCache)
    }
    
    @Throws(PendingIntent.CanceledException::class)
    fun tapNotification(uid: String): Boolean {
        return SmsHandle.getInstance(context).tapNotification(uid, eventsCache)
    }

	/**
	 * Waits 15 s on a worker thread so the main thread is not blocked, then checks on the main
	 * thread. An interrupt during the sleep is logged and the check is skipped.
	 */
	fun sendRebootEvent() {
		Thread {
			try {
				Log.e(TAG, "开始重启事件处理")
				logMessage("重启事件处理开始")
				Thread.sleep(15000)
				mainHandler.post {
					handleRebootEvent()
				}
			} catch (e: Exception) {
				logMessage("重启事件处理错误: ${e.message}")
			}
		}.start()
	}
	
	private fun handleRebootEvent() {
		// The Flutter shared_preferences plugin stores its keys in this file with a "flutter."
		// prefix.
		val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
		val hasEnteredFlutterActivity = sharedPref.getBoolean("flutter.enterFlutterActivity", false)
		
		if (!hasEnteredFlutterActivity) {
			logMessage("未进入Flutter Activity，检查是否需要初始化")
			// The engine starts only when no Flutter UI has run, no channel instance exists and a
			// bound device is recorded. The database is closed after the check whether or not a
			// device was found.
			if (NotificationMethodChannel.instanceNotificationMethodChannel == null) {
				if (DBManager.getInstance().isHasBandingWatch(context)) {
					logMessage("检测到绑定设备，初始化Flutter引擎")
					initFlutterEngine(context)
				}
				DBManager.getInstance().closeDB()
			}
		} else {
			Log.e(TAG, "已进入Flutter Activity，无需初始化")
		}
	}
	
	private fun initFlutterEngine(context: Context) {
		try {
			// A cached engine under this key is reused, so repeated reboot events never create a
			// second one.
			if (FlutterEngineCache.getInstance().get("flutter_engine_main") != null) {
				Log.i(TAG, "Flutter引擎已存在，无需重新创建")
				return
			}
			
			val flutterEngine = FlutterEngine(context)
			val flutterLoader = FlutterInjector.instance().flutterLoader()
			flutterLoader.startInitialization(context)
			// Blocks until loader initialization finishes, which must happen before a Dart
			// entrypoint can run.
			flutterLoader.ensureInitializationComplete(context, emptyArray())
			
			val entry = DartExecutor.DartEntrypoint.createDefault()
			flutterEngine.dartExecutor.executeDartEntrypoint(entry)
			// Caching the engine under the shared key lets later code find the engine started
			// here.
			FlutterEngineCache.getInstance().put("flutter_engine_main", flutterEngine)
			
			logMessage("Flutter引擎初始化完成")
		} catch (e: Exception) {
			logMessage("Flutter引擎初始化失败: ${e.message}")
		}
	}

}
