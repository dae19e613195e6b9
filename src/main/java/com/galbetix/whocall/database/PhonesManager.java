package com.galbetix.whocall.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.galbetix.whocall.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the phoneNumbers table: the numbers the user has looked up, each once, as
 * digits only.
 */
public class PhonesManager {
    public static final String TABLE_NAME = "phoneNumbers";

    private static String PHONE = "phone";

    public static List<String> fields = new ArrayList<String>();

    static {
        fields.add(PHONE + " text");
    }

    private static String TAG = "PhonesManager";
    private static SQLiteDatabase db;

    /**
     * Records the number unless it is already there. Formatting is stripped first, so "+7 912
     * 345-67-89" and "79123456789" are one entry.
     */
    public static void addPhone(String phone) {
        String number = Utils.getRawPhoneNumber(phone);
        if (TextUtils.isEmpty(number)) {
            return;
        }
        db = DataBaseHelper.getInstance().openDatabase();
        try {
            Cursor cur = db.query(TABLE_NAME, null, PHONE + "=?", new String[]{number}, null, null, null);
            boolean exists = cur.moveToFirst();
            cur.close();
            if (!exists) {
                ContentValues values = new ContentValues();
                values.put(PHONE, number);
                db.insert(TABLE_NAME, null, values);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "can't add to " + TABLE_NAME + " table " + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }
}
