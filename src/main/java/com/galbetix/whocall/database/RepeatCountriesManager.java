/*
 * Loads and searches national number masks, which link a number prefix to region, city, district
 * and operator details in one country's numbering plan. addMasks bulk-inserts a JSON array into a
 * named table. getNationalMasks maps a country code to its table and returns every mask that
 * starts with the given digits.
 */
package com.galbetix.whocall.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galbetix.whocall.models.NationalMask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RepeatCountriesManager {

    private static SQLiteDatabase db;
    private static String TAG = "RepeatCountriesManager";
    public static List<String> fields = new ArrayList<>();
    private static String MASK = "mask";
    private static String CC = "cc";
    private static String REGION = "region";
    private static String CITY = "city";
    private static String DISTRICT = "district";
    private static String OPERATOR = "operator";
    private static String DESC = "desc";

    static {
        fields.add(MASK + " text");
        fields.add(CC + " text");
        fields.add(REGION + " text");
        fields.add(CITY + " text");
        fields.add(DISTRICT + " text");
        fields.add(OPERATOR + " text");
        fields.add(DESC + " text");
    }

    public static void addMasks(JSONArray jsonArray, String cc, String tablename) {
        db = DataBaseHelper.getInstance().openDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                ContentValues cv = new ContentValues();
                // Keeps only digits, so masks compare as digit prefixes, e.g. "+7 (495)" becomes
                // "7495". optString gives "" for a missing key.
                cv.put(MASK, jsonArray.optJSONObject(i).optString(MASK).replaceAll("[^\\d]", ""));
                cv.put(CC, cc);
                cv.put(REGION, jsonArray.optJSONObject(i).optString(REGION));
                cv.put(CITY, jsonArray.optJSONObject(i).optString(CITY));
                cv.put(DISTRICT, jsonArray.optJSONObject(i).optString(DISTRICT));
                cv.put(OPERATOR, jsonArray.optJSONObject(i).optString(OPERATOR));
                cv.put(DESC, jsonArray.optJSONObject(i).optString(DESC));
                db.insert(tablename, null, cv);
                // Lets other threads use the database during a long import. It commits the rows
                // inserted so far, so a later failure rolls back only the rows after the last
                // yield.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(TAG, "can't add to NationalMask table " + e.toString());
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DataBaseHelper.getInstance().closeDatabase();
        }
    }

    public static List<NationalMask> getNationalMasks(String number, String cc) {
        List<NationalMask> nationalMasksList = new ArrayList<>();
        db = DataBaseHelper.getInstance().openDatabase();

        // countries sharing a numbering plan are stored in one table
        String tableName;
        // For example "KZ" maps to ru_kz and "in" to ind. Any other code is used as the table name
        // itself, so for a code with no created table the query throws, and the exception reaches
        // the caller after the finally has closed the database.
        if (cc.equalsIgnoreCase("us") || cc.equalsIgnoreCase("ca")) {
            tableName = "us_ca";
        } else if (cc.equalsIgnoreCase("ru") || cc.equalsIgnoreCase("kz")) {
            tableName = "ru_kz";
        } else if (cc.equalsIgnoreCase("in")) {
            tableName = "ind";
        } else {
            tableName = cc;
        }
        try {
            // "LIKE number%" returns masks that begin with the number, e.g. "495" matches "495"
            // and "4951". The number must already be digits only to match the stored form.
            Cursor cursor = db.query(tableName.toLowerCase(), null, MASK + " like? ", new String[]{number + "%"}, null, null, null);
            while (cursor.moveToNext()) {
                NationalMask nationalMask = new NationalMask();
                nationalMask.setMask(cursor.getString(cursor.getColumnIndex(MASK)));
                nationalMask.setCc(cursor.getString(cursor.getColumnIndex(CC)));
                nationalMask.setRegion(cursor.getString(cursor.getColumnIndex(REGION)));
                nationalMask.setCity(cursor.getString(cursor.getColumnIndex(CITY)));
                nationalMask.setDistrict(cursor.getString(cursor.getColumnIndex(DISTRICT)));
                nationalMask.setOperator(cursor.getString(cursor.getColumnIndex(OPERATOR)));
                nationalMask.setDesc(cursor.getString(cursor.getColumnIndex(DESC)));

                nationalMasksList.add(nationalMask);
            }
            cursor.close();
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
        return nationalMasksList;
    }

}
