package com.obvero.util;

import static android.telephony.TelephonyManager.SIM_STATE_READY;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obvero.LogUtilHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SMSPhoneUtil {

    public static final String NAME = "display_name";


    /**
     * 获取未读短信数
     *
     * @param mContext context
     * @return 未读短信数量
     */
    public static int getMissSmsCount(Context mContext) {
        Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms"),
                null,
                "type = 1 and read = 0", null, null);
        if (cursor == null) {
            return 0;
        } else {
            int ret = cursor.getCount();
            cursor.close();
            return ret;
        }
    }

    /**
     * 获取未接电话数
     *
     * @param mContext context
     * @return 未接电话数量
     */
    public static int getMissCallCount(Context mContext) {
        if (mContext == null) {
            return 0;
        }
        try {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }
            Cursor cursor =
                    mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.TYPE}, " type=? and new=?", new String[]{"3", "1"}, "date desc");
            if (cursor == null) {
                return 0;
            }
            int ret = cursor.getCount();
            cursor.close();
            return ret;
        } catch (Exception e) {
            Objects.requireNonNull(LogUtilHandler.Companion.getInstance(mContext)).sendMessage("SMSPhoneUtil", "SMSPhoneUtil getMissCallCount Exception: " + e.getMessage());
        }
        return 0;
    }

    public static String getContactNameFromPhoneBook(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        boolean isPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        Log.d("SMSPhoneUtil", "isPermissions:" + isPermissions);
        boolean isContact = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED;
        Log.d("SMSPhoneUtil", "isPermissions:" + isPermissions);
        if (isPermissions || isContact){
            return "";
        }
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER},
                null, null, null
        );
        if (cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            );
            if (nameIndex < 0) {
                cursor.close();
                return "";
            }
            String contactName = cursor.getString(nameIndex);
            cursor.close();
            return contactName;
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    public static void getSMSInfo(Context context, String smsFrom) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Map<Integer, Integer> simCardMap = new HashMap<>();
        SubscriptionManager mSubMgr =(SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> infoList = mSubMgr.getActiveSubscriptionInfoList();
        for (SubscriptionInfo info : infoList) {
            int subscriptionId = info.getSubscriptionId();
             int simSlot = info.getSimSlotIndex();
            simCardMap.put(subscriptionId, simSlot);
        }
        Uri uri = Uri.parse("content://sms");
        String[] projection = new String[]{ "_id", "address",
                "person", "body", "date", "type","thread_id","sim_id"};


        Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                "_id asc");
        if (cursor != null ) {
            // 取最新一条
            cursor.moveToLast();
            int index_Date = cursor.getColumnIndex("date");
            int index_Address = cursor.getColumnIndex("address");

            long dateLong = Long.parseLong(cursor.getString(index_Date));
            String address = cursor.getString(index_Address);
            String sms = cursor.getString(cursor.getColumnIndex("body"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
            int simId = cursor.getInt(cursor.getColumnIndex("sim_id"));
            int simIndex;
            if (simCardMap.containsKey(simId)){
                simIndex = simCardMap.get(simId);
            }
            cursor.close();
        }

    }

    /**
     * 判断sim1是否插入
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    public static boolean isSim1Inserted(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState(0) == SIM_STATE_READY;
    }

    /**
     * 判断sim2是否插入
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    public static boolean isSim2Inserted(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState(1) == SIM_STATE_READY;
    }


    /**
     * 判断指定卡槽的sim是否插入
     * @param context
     * @param slot
     * @return
     */
    @SuppressLint("MissingPermission")
    public static boolean isSimInserted(Context context,int slot) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState(slot) == SIM_STATE_READY;
    }



    /**
     * 发送短信
     *
     * @param context        Context
     * @param phoneNumber    号码
     * @param msgContent     内容
     * @param subscriptionId SIM卡的subscriptionId
     */
    public static boolean sendSms(Context context, String phoneNumber, String msgContent, int subscriptionId) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        SmsManager smsManager;
        try {
            int defaultSubId = SubscriptionManager.getDefaultSmsSubscriptionId();
            smsManager = SmsManager.getSmsManagerForSubscriptionId(defaultSubId);
        } catch (Exception e) {
            e.printStackTrace();
            smsManager = SmsManager.getDefault();
        }
        try {
            smsManager.sendTextMessage(phoneNumber, null, msgContent, null, null);
            return true;
        } catch (Exception e) {
            LogUtilHandler.Companion.getInstance(context).sendMessage("SMSPhoneUtil", "sendSms 异常:" + e.getMessage());
        }
        return false;
    }

    private static final BroadcastReceiver mSmsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理短信发送广播
            int resultCode = getResultCode();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    System.out.println("短信发送成功");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    System.out.println("短信发送失败");
                    break;
            }
        }
    };

    private static void registerMsgReplyResultReceiver(Context context, String action) {
        try {
            context.unregisterReceiver(mSmsSentReceiver);
        } catch (Exception e) {
            LogUtilHandler.Companion.getInstance(context).sendMessage("SMSPhoneUtil", "registerMsgReplyResultReceiver 异常:" + e.getMessage());
        }
        context.registerReceiver(mSmsSentReceiver, new IntentFilter(action));
    }

    /**
     * 获取默认短信发送APP包名, 如果没有获取到 就取值==com.android.mms
     * @return 短信APP包名
     */
    public static String getSmsPackage(Context context) {
        String smsPkg;
        try {
            smsPkg = Telephony.Sms.getDefaultSmsPackage(context);
        } catch (Exception e) {
            LogUtilHandler.Companion.getInstance(context).sendMessage("SMSPhoneUtil", "getSmsPkgName异常：" + e.toString());
            // 查询能处理 smsto: 的应用
            Uri uri = Uri.parse("smsto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            smsPkg = (info != null && info.activityInfo != null) ? info.activityInfo.packageName : null;
        }
        if (TextUtils.isEmpty(smsPkg)) {
            smsPkg = "com.android.mms";
        }
        return smsPkg;
    }

    /** Keeps a leading + and the digits; null gives "". */
    public static String normalizePhone(String phone) {
        if (phone == null) return "";
        String digits = phone.replaceAll("[^0-9]", "");
        return phone.trim().startsWith("+") ? "+" + digits : digits;
    }

    /** True for a number that can receive an SMS: only dialling characters, at least three digits. */
    public static boolean isDialableAddress(String address) {
        return address != null && address.matches("\\+?[0-9 ()\\-.]+") && normalizePhone(address).replace("+", "").length() >= 3;
    }

    /**
     * The sender's number for an SMS notification: a tel: person on the notification, then a
     * dialable title, then the given fallback number; "" when none is dialable.
     */
    public static String resolveSmsDestination(android.app.Notification notification, String fallback) {
        android.os.Bundle extras = notification.extras;
        java.util.ArrayList<android.app.Person> people = extras.getParcelableArrayList(android.app.Notification.EXTRA_PEOPLE_LIST, android.app.Person.class);
        if (people != null) {
            for (android.app.Person person : people) {
                String uri = person.getUri();
                if (uri != null && uri.startsWith("tel:") && isDialableAddress(uri.substring(4))) return uri.substring(4);
            }
        }
        CharSequence title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
        if (title != null && isDialableAddress(title.toString())) return title.toString();
        return isDialableAddress(fallback) ? fallback : "";
    }

    /**
     * The address of the newest inbox message received within five minutes before postTime (or
     * one minute after) whose body contains the preview; "" when there is none or the inbox can't
     * be read.
     */
    public static String findRecentInboxAddress(Context context, String preview, long postTime) {
        String[] args = {String.valueOf(postTime - 5 * 60 * 1000L), String.valueOf(postTime + 60 * 1000L)};
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY}, Telephony.Sms.DATE + " BETWEEN ? AND ?", args,
                Telephony.Sms.DEFAULT_SORT_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                String body = cursor.getString(1);
                if (preview.isEmpty() || (body != null && body.contains(preview))) {
                    String address = cursor.getString(0);
                    if (isDialableAddress(address)) return address;
                }
            }
        } catch (Exception e) {
            LogUtilHandler.Companion.getInstance(context).sendMessage("SMSPhoneUtil", "findRecentInboxAddress 异常:" + e.getMessage());
        }
        return "";
    }

}
