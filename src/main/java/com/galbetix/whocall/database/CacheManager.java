/*
 * Keeps a cache of lookup results in the cache table, keyed by phone number. Each Data object is
 * stored as Gson JSON together with the day it was added. add writes a row only when the number is
 * not already present, getCache reads the JSON back, and clearOldCache drops rows older than about
 * a month. Each call opens and closes the database through the DataBaseHelper counter, so the
 * static db field is only meant to be used between those two calls.
 */
package com.galbetix.whocall.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.galbetix.whocall.dto.Data;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CacheManager {

    private static SQLiteDatabase db;
    public static final String TABLE_NAME = "cache";
    private static String TAG = "CacheManager";
    /**
     * Column definitions read by DataBaseHelper.createTable, which puts the id primary key column
     * in front of them.
     */
    public static List<String> fields = new ArrayList<>();
    private static String ID = "id";
    private static String PHONE = "phone";
    private static String DATA = "data";
    private static String DATE = "dates";
    private static final String datePattern = "yyyy-MM-dd";
    /**
     * 2628000000 ms is about 30.4 days (2628000000 / 86400000).
     */
    private static final long MONTH_IN_MILLIS = 2628000000L; //~1month

    static {
        fields.add(PHONE + " text");
        fields.add(DATA + " text");
        fields.add(DATE + " date");
    }


    public static void add(String phoneNumber, Data data) {
        db = DataBaseHelper.getInstance().openDatabase();
        int phoneId = -1;

        //Ищем эту запись может уже была добавлена
        Cursor c = db.query(TABLE_NAME, null, PHONE + "=? ",
                new String[]{phoneNumber}, null, null, null);

        if (c.moveToFirst()) {
            // Column 0 is the id column that createTable puts first, and autoincrement ids start
            // at 1, so -1 can mean that no row was found.
            phoneId = c.getInt(0);
        }
        c.close();

        // An existing row is left unchanged, so newer Data for the same number is not stored until
        // the old row is cleared.
        if (phoneId == -1) {
            //Добавляем
            ContentValues cv = new ContentValues();
            cv.put(PHONE, phoneNumber);
            cv.put(DATA, new Gson().toJson(data));
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            Date date = new Date();
            date.setTime(System.currentTimeMillis());
            String dateStr = sdf.format(date);
            cv.put(DATE, dateStr);
            try {
                db.insert(TABLE_NAME, null, cv);
            } catch (SQLiteException e) {
                Log.e(TAG, "can't add to " + TABLE_NAME + " table " + e.toString());
            } finally {
                DataBaseHelper.getInstance().closeDatabase();
            }
        } else {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }

    public static Data getCache(String phone) {
        db = DataBaseHelper.getInstance().openDatabase();
        Data res = null;
        String[] columns = {DATA};
        Cursor cursor = db.query(TABLE_NAME, columns, PHONE + " =? ", new String[]{phone}, null, null, null);
        // If several rows share the phone, the loop keeps the last one. With no rows res stays
        // null, and a JSON parse failure keeps the value it had before.
        while (cursor.moveToNext()) {

            try {
                res = new Gson().getAdapter(Data.class).fromJson(cursor.getString(cursor.getColumnIndex(DATA)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        DataBaseHelper.getInstance().closeDatabase();

        return res;
    }

    public static void clearOldCache() {
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        Date date = new Date();
        // The cutoff is cut to a whole day by the yyyy-MM-dd format, so rows dated on the cutoff
        // day itself are kept and only earlier days are deleted.
        long oldTime = System.currentTimeMillis() - MONTH_IN_MILLIS;
        date.setTime(oldTime);
        String dateStr = sdf.format(date);
        db = DataBaseHelper.getInstance().openDatabase();
        // dates are stored as yyyy-MM-dd text, so a plain string comparison orders them
        db.delete(TABLE_NAME, DATE + " < ?", new String[]{dateStr});
        DataBaseHelper.getInstance().closeDatabase();
    }

}
