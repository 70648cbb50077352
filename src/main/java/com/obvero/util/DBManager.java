package com.obvero.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DBManager {
    private static DBManager instance;
    private SQLiteDatabase mDB;
    private static String dbPath;

    public static DBManager getInstance() {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }


    private void openDB(Context context) throws Throwable {
        if (context == null){
            throw new Throwable("context =null");
        }
        dbPath = context.getDataDir()+ "/databases/creek.db";

        if(!new File(dbPath).exists()){
            throw new Throwable("dbPath =null");
        }
        Log.w("lxk","dbPath==="+dbPath);
        if (mDB == null || !mDB.isOpen()) {
            mDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    private boolean isSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public boolean isHasBandingWatch(Context context) throws Throwable {
        boolean result = false;
        if (context==null){
            Log.w("lxk","mContext ==nul");
            return result;
        }
        dbPath = context.getDataDir()+ "/databases/creek.db";
        if (!new File(dbPath).exists()){
            Log.w("lxk","isHasBandingWatch-文件不存在");
            return result;
        }

        openDB(context);
        Cursor cursor = mDB.query("BIND_DEVICE", null, null, null, null, null, null);
        int count = cursor.getCount();
        Log.w("lxk","count==="+count);
        if (count>0) {
            result = true;
        }
        cursor.close();
        return result;
    }

    public void closeDB() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
        }
    }
}
