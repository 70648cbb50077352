/*
 * Acts on notifications kept in a caller-supplied cache keyed by uid. It can fire a notification's
 * content intent, fire one of its actions, or fill a reply action's remote inputs and fire that
 * action. sendNotificationInputForUid is the main path. It strips NUL characters from the text,
 * looks through the actions for one that can take a reply, and passes a single key-to-text map to
 * sendNotificationInput. If no reply action is found it tries
 * NotificationUtils.getQuickReplyAction, and then a direct SMS for events whose messageType is 2.
 * Before sending, it writes the package name and text into the shared NotificationHandle instance.
 */
package com.obvero.handle

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.util.Log
import com.obvero.LogUtilHandler
import com.obvero.data.NotificationEvent
import com.obvero.models.ActionModel
import com.obvero.util.NotificationUtils
import com.obvero.util.SMSPhoneUtil
import java.util.HashMap
import java.util.Locale

class SmsHandle(private val mContext: Context) {
    companion object {

        private const val TAG = "lxk-SmsHandle"
        private var mInstance : SmsHandle? = null
        /**
         * Returns the one shared instance. The Context from the first call is kept, and later
         * calls ignore their argument. The second null check inside the synchronized block stops
         * two racing first calls from each building an object.
         */
        fun getInstance(context: Context) : SmsHandle {
            return mInstance ?: synchronized(this) {
                mInstance ?: SmsHandle(context).also { mInstance = it }
            }
        }
    }

    /**
     * Tap the notification for uid
     * @return true success or false error
     * */
    fun tapNotification(uid : String, eventsCache: HashMap<String, NotificationEvent>): Boolean {

        Log.d(TAG,"tap the notification: $uid")
        // The containsKey check only produces the log line; a key that maps to null also ends in
        // false through the null check that follows.
        val have = eventsCache.containsKey(uid)
        if (!have) {
            Log.d(TAG,"notification is not exits: $uid")
            return false
        }

        val sbn = eventsCache[uid]?.mSbn ?: return false

        try {
            sbn.notification.contentIntent?.send() ?: return false
        } catch (e: PendingIntent.CanceledException) {
            return false
        }
        return true
    }

    /**
     * Tap the notification action for uid @idx
     * @return true success or false error
     * */
    fun tapNotificationAction(uid : String, idx : Int, eventsCache: HashMap<String, NotificationEvent>): Boolean {

        Log.d(TAG,"tap the notification action: $uid @$idx")

        val have = eventsCache.containsKey(uid)
        if (!have) {
            Log.d(TAG,"notification is not exits: $uid")
            return false
        }

        val sbn : StatusBarNotification? = eventsCache[uid]?.mSbn
        if (sbn == null) {
            Log.e(TAG,"notification is null: $uid")
            return false
        }

        // idx must be below the action count, so three actions with idx 3 return false.
        if ((sbn.notification.actions?.size ?: 0) <= idx) {
            Log.e(TAG,"tap action out of range: size ${sbn.notification.actions?.size} index $idx")
            return false
        }

        val act = sbn.notification.actions[idx]
        if (act == null) {
            Log.e(TAG,"notification $uid action $idx not exits")
            return false
        }

        try {
            act.actionIntent.send()
        } catch (e: PendingIntent.CanceledException) {
            return false
        }
        return true
    }

    fun fixFlutterEmojiMessage(message:String):String{
        var s = message
        var sb  = StringBuilder()
        var length = s.length
        var i = 0
        //去掉字符流中的空字符
          while (i < length){
              var char =s[i]
              if(char != '\u0000'){
                  sb.append(char)
              }
              i++
          }
        s = sb.toString()
        //去掉空字符后重新整理代理对
        return rebuildValidSurrogatePairs(s)
    }

    /**
     * Walks the string one char at a time. A high surrogate followed by a low one is copied as a
     * pair and the index moves by two. A lone surrogate of either kind is copied unchanged, so no
     * char is dropped.
     */
    private fun rebuildValidSurrogatePairs(input: String): String {
        val out = StringBuilder()
        var i = 0

        while (i < input.length) {
            val c = input[i]

            when {
                // High surrogate
                c.code in 0xD800..0xDBFF -> {
                    if (i + 1 < input.length) {
                        val next = input[i + 1]
                        if (next.code in 0xDC00..0xDFFF) {
                            // 合法代理对
                            out.append(c).append(next)
                            i += 2
                            continue
                        }
                    }
                    // 孤立高代理项，原样输出
                    out.append(c)
                    i++
                }

                // Low surrogate
                c.code in 0xDC00..0xDFFF -> {
                    // 孤立低代理项，原样输出
                    out.append(c)
                    i++
                }

                // 普通字符
                else -> {
                    out.append(c)
                    i++
                }
            }
        }

        return out.toString()
    }
    /**
     * 发送消息，先去掉字符流中的空字符并整理代理对
     * @param uid 通知栏ID
     * @param dataTemp 传输内容
     * @param eventsCache 通知数据
     * @return true success or false error
     * */
    fun sendNotificationInputForUid(uid :String, dataTemp : String,eventsCache: HashMap<String, NotificationEvent>): Boolean {
        // Cleaning runs before the lookup, so every path, including the direct SMS, sends the
        // cleaned text.
        val data = fixFlutterEmojiMessage(dataTemp)
        val have = eventsCache.containsKey(uid)
        if (!have) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInputForUid——notification is not exits: $uid")
            return false
        }
        val evt = eventsCache[uid]
        if (evt == null) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInputForUid——notification is null: $uid")
            return false
        }
        var actions = evt.mSbn.notification.actions;

            if (actions == null) {
                LogUtilHandler.getInstance(mContext).sendMessage(
                    TAG,
                    "sendNotificationInputForUid——action is null: $uid"
                )
                // sendSmsDirectWhenNoReply returns null for non-SMS events, and that null becomes
                // false here.
                val direct = sendSmsDirectWhenNoReply(uid, data, evt)
                if (direct != null) return direct
                return false
            }

            // These three values outlive the loop. idx ends at the action where the loop broke, or
            // at the last index if it never broke. key holds the last remote input result key seen
            // up to that point.
            var isQuickReply: Int? = null
            var idx = 0
            var key = "null";
            for(i in actions.indices){
                idx = i;
                val action:Notification.Action = actions[i]
                var map:Map<String,Any?> = HashMap()

                // semanticAction 1 is Notification.Action.SEMANTIC_ACTION_REPLY. Any other nonzero
                // value skips the quick-reply probe below.
                isQuickReply = action.semanticAction
                try {
                    // With no semantic action set, the probe checks the whole notification using
                    // this app's own package name, not the action. A non-null result marks the
                    // current action as a reply. Exceptions from the probe are ignored.
                    if (isQuickReply == null || isQuickReply == 0 ) {
                        val info  =
                            NotificationUtils.getQuickReplyAction(evt.mSbn.notification, mContext.packageName)

                        if (info != null) isQuickReply = 1;
                    }
                }catch (e  : Exception) {}
                // An action without remote inputs is skipped even if it was marked as a reply, so
                // it can never be chosen, and its mark is dropped.
                if (action.remoteInputs == null) {
                    isQuickReply = null
                    continue
                }
                // The list is used only for the emptiness test below. Each input overwrites key,
                // so the last input's result key wins.
                var remoteInputList = listOf<MutableMap<String, Any?>>()
                 action.remoteInputs?.forEachIndexed { index, remoteInput ->
                        val remoteMap: MutableMap<String, Any?> = HashMap()
                        remoteMap["label"] = remoteInput.label?.toString()
                        remoteMap["key"] = remoteInput.resultKey
                        remoteInputList = remoteInputList.plus(remoteMap)

                     key = remoteInput.resultKey
                    }
                //无开启回复或者未获取到开启回复字段
                if ((isQuickReply == null || isQuickReply == 0) && remoteInputList.isNotEmpty()) {
                    isQuickReply = 1
                }

                if(isQuickReply == 1){
                    break
                } else {
//                    如果不是回复，继续查找。
                    continue;
                }

            }

        // The map holds one entry. sendNotificationInput fills only the remote inputs whose result
        // key matches it.
        if(isQuickReply == 1){
            val hash: Map<String, String?> = mapOf(
                key to data
            )
            // The shared package name and text are set before sending, so they are already in
            // place when the reply is fired.
            NotificationHandle.getInstance(mContext).appPackageName = evt.namePackage;
            NotificationHandle.getInstance(mContext).contentNotice = data;
            return sendNotificationInput(uid,idx,hash,eventsCache)
        } else {
            // This fallback probes with the event's own package name, unlike the per-action probe,
            // which uses this app's package name.
            var action: ActionModel? = NotificationUtils.getQuickReplyAction(evt.mSbn.notification, evt.namePackage);
            if (action == null) {
                // Without any reply action, SMS events try a direct send. Other events fall
                // through to the log and return false.
                val direct = sendSmsDirectWhenNoReply(uid, data, evt)
                if (direct != null) return direct
                LogUtilHandler.getInstance(mContext).sendMessage(
                    TAG,
                    "sendNotificationInputForUid——action is null: $uid"
                )
                return false
            }

            // The shared state is set before sendReply, so the failure log below reads back the
            // same package name.
            NotificationHandle.getInstance(mContext).appPackageName = evt.namePackage;
            NotificationHandle.getInstance(mContext).contentNotice = data;
            try {
                action.sendReply(mContext,data)
            }catch (e :Exception) {
                LogUtilHandler.getInstance(mContext).sendMessage(
                    TAG,
                    "sendNotificationInputForUid—— act.actionIntent.send appPackageName:${NotificationHandle.getInstance(mContext).appPackageName},data:$data,catch:$e"
                )
                return false
            }
            LogUtilHandler.getInstance(mContext).sendMessage(
                TAG,
                "sendNotificationInputForUid——send the input action success,appPackageName:${NotificationHandle.getInstance(mContext).appPackageName},data:$data"
            )
            return true
        }
    }

    /**
     * Tap the notification input for index's action at index's key&value
     *
     * 需要传递的数据以及对应的action的序号和关键字key
     *
     * eg: [2,{"key":"a", "value":"hello world"}] -> action idx: 2, key: "a", value: "hello world"
     * @param uid 通知栏ID
     * @param idx 序列号ID
     * @param data 传递数据
     * @param eventsCache 通知数据
     * @return true success or false error
     */
    fun sendNotificationInput(uid : String, idx : Int, data : Map<*,*>, eventsCache: HashMap<String, NotificationEvent>): Boolean {

        Log.d(TAG,"tap the notification action: $uid @$idx")

        val have = eventsCache.containsKey(uid)
        if (!have) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInput——notification is not exits: $uid")
            return false
        }

        val evt = eventsCache[uid]
        if (evt == null) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInput——notification is null: $uid")
            return false
        }

        if ((evt.mSbn.notification.actions?.size ?: 0) <= idx) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInput——send inputs out of range: size ${evt.mSbn.notification.actions?.size} index $idx")
            return false
        }

        val act = evt.mSbn.notification.actions[idx]
        if (act == null) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInput——notification $uid action $idx not exits")
            return false
        }

        if (act.remoteInputs == null) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInput——notification $uid action $idx remote inputs not exits")
            return false
        }

        // Fire the intent
        val intent = Intent()
        val bundle = Bundle()
        for (remoteInput in act.remoteInputs) {
            val contentKey = remoteInput.resultKey
            // A remote input whose key is missing from data gets no entry in the bundle.
            if (!data.containsKey(contentKey)) continue
            Log.d(TAG,"add input content: ${remoteInput.resultKey} => ${data[remoteInput.resultKey]}")
            bundle.putCharSequence(remoteInput.resultKey, data[remoteInput.resultKey] as String)
        }
        // The full remote input array is passed, so every input of the action is attached,
        // including those left out of the bundle.
        RemoteInput.addResultsToIntent(act.remoteInputs, intent, bundle)
        try {
            // Sending with a fill-in intent delivers the remote input results to the receiving
            // app.
            act.actionIntent.send(mContext, 0, intent)
        } catch (e : Exception) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInput——act.actionIntent.send catch:$e")
            return false
        }

        LogUtilHandler.getInstance(mContext).sendMessage(TAG,"sendNotificationInput——send the input action success,appPackageName:${evt.namePackage},$data")

        return true
    }

    // ---------- 短信无回复按钮时的直发兜底 ----------
    private fun sendSmsDirectWhenNoReply(uid: String, data: String, evt: NotificationEvent): Boolean? {
        if (evt.messageType != 2) return null
        return try {
            var phoneNumber = resolveXiaomiSmsDestination(evt)
            // A missing slotIndex becomes -1 before being passed to SMSPhoneUtil.sendSms.
            val slot = evt.slotIndex ?: -1

            LogUtilHandler.getInstance(mContext).sendMessage(
                TAG,
                "sendNotificationInputForUid——短信无回复按钮: $uid, number=$phoneNumber, slot=$slot"
            )

            if (!SMSPhoneUtil.isDialableAddress(phoneNumber)) {
                LogUtilHandler.getInstance(mContext).sendMessage(
                    TAG,
                    "sendNotificationInputForUid——短信号码为空，跳过发送 uid=$uid"
                )
                return false
            }

            // The resolved number is stored back on the event before sending, so it stays there
            // even if the send fails.
            evt.phoneNumber = phoneNumber
            SMSPhoneUtil.sendSms(mContext, phoneNumber, data, slot)
        } catch (e: Exception) {
            LogUtilHandler.getInstance(mContext).sendMessage(TAG, "sendNotificationInputForUid——短信直发异常: $e")
            false
        }
    }

    /**
     * Picks a candidate number in this order. The event's own number is used if it is dialable
     * after normalizing. Otherwise NotificationHandle's number is used if that one is dialable.
     * Otherwise the event's number is used anyway. The raw value, not the normalized one, becomes
     * the candidate.
     */
    private fun resolveXiaomiSmsDestination(evt: NotificationEvent): String {
        var phoneNumber = NotificationHandle.getInstance(mContext).phoneNumber
        if (SMSPhoneUtil.isDialableAddress(SMSPhoneUtil.normalizePhone(evt.phoneNumber))) {
            phoneNumber = evt.phoneNumber
        } else if (!SMSPhoneUtil.isDialableAddress(SMSPhoneUtil.normalizePhone(phoneNumber))) {
            phoneNumber = evt.phoneNumber
        }

        // The candidate is only a hint to resolveSmsDestination. A dialable result from it returns
        // at once.
        val destination = SMSPhoneUtil.resolveSmsDestination(evt.mSbn.notification, phoneNumber)
        if (SMSPhoneUtil.isDialableAddress(destination)) {
            return destination!!
        }

        // The last step searches the recent inbox for a match on the preview text ("text", then
        // "bigText", then empty) and the notification's post time.
        val preview = evt.data["text"] as? String ?: evt.data["bigText"] as? String ?: ""
        return SMSPhoneUtil.findRecentInboxAddress(mContext, preview, evt.mSbn.postTime)
    }

    private fun isXiaomiDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Matches when the manufacturer equals "Xiaomi" exactly, case-sensitive, or when the
        // lowercased model contains "xiaomi".
        return "Xiaomi" == manufacturer || model!!.lowercase(Locale.getDefault()).contains("xiaomi")
    }
}
