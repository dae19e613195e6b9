/*
 * Stores the countries with their dialing masks in the country table and reads them back either as
 * CountryInfo models or as a search cursor. saveCountryList fills the table in one transaction and
 * computes each clean mask from its mask. getCountryList, getCountryByCode and getFromCursor turn
 * rows back into models. isTableEmpty tells callers whether the table still needs filling.
 */
package com.galbetix.whocall.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CountryManager {
    public static final String TABLE_NAME = "country";

    private static SQLiteDatabase db;
    private static String TAG = "CountryManager";
    public static List<String> fields = new ArrayList<>();
    private static String ID = BaseColumns._ID;
    private static String MASK = "mask";
    private static String DESCRIPTION = "description";
    private static String CC = "cc";
    public static String COUNTRY = "country";
    public static String CLEAN_MASK = "cleanMask";
    private static String NATIONAL = "national";
    private static String NATIONAL_MASK = "nationalMask";

    static {
        // BaseColumns._ID is "_id", which is not the "id" primary key that createTable adds, so
        // the country table has both columns.
        fields.add(ID + " integer");
        fields.add(MASK + " text");
        fields.add(DESCRIPTION + " text");
        fields.add(CC + " text");
        fields.add(COUNTRY + " text");
        fields.add(CLEAN_MASK + " text");
        fields.add(NATIONAL + " text");
        fields.add(NATIONAL_MASK + " text");
    }

    /**
     * Expects the cursor to be on a row already, and an empty cursor yields a CountryInfo with
     * nothing set. The national part is computed, not read: it is the mask with its first
     * cleanMask.length() characters removed, e.g. mask "+44 20" with clean mask "+44" gives " 20".
     */
    public static CountryInfo getFromCursor(Cursor cursor) {
        CountryInfo countryInfo = new CountryInfo();
        if (cursor.getCount() != 0) {
            String mask = cursor.getString(cursor.getColumnIndex(MASK));
            countryInfo.setMask(mask);
            countryInfo.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
            countryInfo.setCc(cursor.getString(cursor.getColumnIndex(CC)));
            countryInfo.setCountry(cursor.getString(cursor.getColumnIndex(COUNTRY)));
            String cleanMask = cursor.getString(cursor.getColumnIndex(CLEAN_MASK));
            countryInfo.setCleanMask(cleanMask);
            String national = mask.substring(cleanMask.length());
            countryInfo.setNational(national);
        }
        return countryInfo;
    }

    /**
     * All inserts run in one transaction. If an SQLException is thrown, setTransactionSuccessful
     * is skipped and endTransaction rolls every row back.
     */
    public static void saveCountryList(List<CountryInfo> countryInfoList) {
        db = DataBaseHelper.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (CountryInfo countryInfo : countryInfoList) {
                ContentValues cv = new ContentValues();
                cv.put(MASK, countryInfo.getMask());
                cv.put(DESCRIPTION, countryInfo.getDescription());
                cv.put(CC, countryInfo.getCc());
                cv.put(COUNTRY, countryInfo.getCountry());
                // The clean mask is always recomputed from the mask as "+" and the code digits,
                // e.g. "+7", so any clean mask already set on the model is ignored.
                cv.put(CLEAN_MASK, "+" + Utils.getRawPhoneNumber(countryInfo.getMask()));
                cv.put(NATIONAL, countryInfo.getNational());
                cv.put(NATIONAL_MASK, Utils.getRawPhoneNumber(countryInfo.getNational()));
                db.insert(TABLE_NAME, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "saveCountryList: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds the models straight from the stored columns, including the saved national and
     * national mask values, whereas getFromCursor computes national from the mask.
     */
    public static List<CountryInfo> getCountryList() {
        List<CountryInfo> countryInfoList = new ArrayList<>(100);

        db = DataBaseHelper.getInstance().openDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, null,
                null, null, null, null);

        while (cursor.moveToNext()) {
            CountryInfo countryInfo = new CountryInfo();
            countryInfo.setMask(cursor.getString(cursor.getColumnIndex(MASK)));
            countryInfo.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
            countryInfo.setCc(cursor.getString(cursor.getColumnIndex(CC)));
            countryInfo.setCountry(cursor.getString(cursor.getColumnIndex(COUNTRY)));
            countryInfo.setCleanMask(cursor.getString(cursor.getColumnIndex(CLEAN_MASK)));
            countryInfo.setNational(cursor.getString(cursor.getColumnIndex(NATIONAL)));
            countryInfo.setNationalCleanMask(cursor.getString(cursor.getColumnIndex(NATIONAL_MASK)));
            countryInfoList.add(countryInfo);
        }
        cursor.close();

        return countryInfoList;
    }

    /**
     * Searches by country name or by dialing-code prefix and returns the open cursor, which the
     * caller must close. A query starting with "+" has every "+" removed, e.g. "+38" becomes "38",
     * which matches names containing "38" or clean masks starting with "+38". The query is
     * distinct and grouped by country, so there is one row per country name.
     */
    public static Cursor getCountryList(String q) {
        db = DataBaseHelper.getInstance().openDatabase();
        if (q.startsWith("+")){
            q = q.replace("+", "");
        }
        return db.query(true, TABLE_NAME, null, COUNTRY + " like ? or " + CLEAN_MASK + " like ?", new String[]{"%" + q.toUpperCase() + "%", "+" + q + "%"}, COUNTRY, null, null, null);
    }

    /**
     * LIKE with no wildcards is an exact match apart from ASCII case. moveToFirst is needed
     * because getFromCursor reads the current row, and an unknown code gives an empty CountryInfo.
     */
    public static CountryInfo getCountryByCode(String code) {
        db = DataBaseHelper.getInstance().openDatabase();
        Cursor cursor = db.query(true, TABLE_NAME, null, CC + " like ?", new String[]{code}, CC, null, null, null);
        cursor.moveToFirst();
        CountryInfo countryInfo = getFromCursor(cursor);
        cursor.close();
        return countryInfo;
    }

    public static boolean isTableEmpty() {
        boolean empty = false;
        db = DataBaseHelper.getInstance().openDatabase();
        // COUNT(*) returns exactly one row even for an empty table, so reading column 0 after
        // moveToFirst is valid.
        Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        if (countCursor != null) {
            countCursor.moveToFirst();
            if (countCursor.getInt(0) == 0) {
                empty = true;
            }
        }
        assert countCursor != null;
        countCursor.close();
        return empty;
    }
}
