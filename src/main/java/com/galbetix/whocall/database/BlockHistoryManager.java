/*
 * Stores a log of block events in the blocked_history table and reads, deletes or clears it. Each
 * static method opens the database through DataBaseHelper, keeps the handle in the shared db field
 * and closes it once before returning. Adding skips exact duplicates and refreshes the history
 * screen.
 */
package com.galbetix.whocall.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galbetix.whocall.dto.BlockHistoryDBEntity;
import com.galbetix.whocall.fragments.BlockListHistoryFragment;

import java.util.ArrayList;
import java.util.List;

public class BlockHistoryManager {
    public static final String TABLE_NAME = "blocked_history";


    private static String ID = "id";
    private static String PHONE = "phone";
    private static String TYPE = "type";
    private static String DATE = "date";
    private static String CONTENT = "content";

    /**
     * Public column definitions in "name type" form, e.g. "phone text".
     */
    public static List<String> fields = new ArrayList<String>();

    static {
        fields.add(PHONE + " text");
        fields.add(TYPE + " integer");
        fields.add(DATE + " text");
        fields.add(CONTENT + " text");
    }

    private static String TAG = "BlockHistoryManager";
    /**
     * Shared by all methods and overwritten on each call; it is valid only between the open and
     * close within one method.
     */
    private static SQLiteDatabase db;

    public static boolean add(BlockHistoryDBEntity blockHistoryDBEntity
    ) {
        db = DataBaseHelper.getInstance().openDatabase();
        boolean isAdded = false;
        String number = blockHistoryDBEntity.getPhone();
        int type = blockHistoryDBEntity.getType();
        String date = blockHistoryDBEntity.getDate();

        int lastRow = -1;
        // A row counts as a duplicate only when phone, type and date all match; type is passed as
        // its decimal text, e.g. 2 becomes "2".
        Cursor cur = db.query(TABLE_NAME, null, PHONE + "=? and " + TYPE + "=? and " + DATE + "=? ", new String[]{number, type + "",
                date}, null, null, null);
        if (cur.moveToFirst()) {
            lastRow = cur.getInt(0);
        }
        cur.close();
        // The insert branch and the else branch each close the database exactly once, matching the
        // single open above.
        if (lastRow == -1) {
            ContentValues values = new ContentValues();
            values.put(PHONE, blockHistoryDBEntity.getPhone());
            values.put(TYPE, blockHistoryDBEntity.getType());
            values.put(DATE, blockHistoryDBEntity.getDate());
            values.put(CONTENT, blockHistoryDBEntity.getContent());

            try {
                db.insert(TABLE_NAME, null, values);
            } catch (SQLiteException e) {
                Log.e(TAG, "can't add to " + TABLE_NAME + " table " + e.toString());
            } finally {
                DataBaseHelper.getInstance().closeDatabase();
            }
            // Returns true whenever no duplicate was found, and then asks BlockListHistoryFragment
            // to refresh.
            isAdded = true;
            BlockListHistoryFragment.update();
        } else {
            DataBaseHelper.getInstance().closeDatabase();
        }

        return isAdded;
    }

    public static ArrayList<BlockHistoryDBEntity> read() {
        ArrayList<BlockHistoryDBEntity> blocked = new ArrayList<BlockHistoryDBEntity>();
        db = DataBaseHelper.getInstance().openDatabase();


        String[] columns = new String[]{ID, PHONE, TYPE, DATE, CONTENT};
        Cursor cur = db.query(TABLE_NAME, columns, null, null, null, null, null);

        while (cur.moveToNext()) {
            BlockHistoryDBEntity blockedNumber = new BlockHistoryDBEntity();
            blockedNumber.setId(cur.getInt(cur.getColumnIndex(ID)));
            blockedNumber.setPhone(cur.getString(cur.getColumnIndex(PHONE)));
            blockedNumber.setType(cur.getInt(cur.getColumnIndex(TYPE)));
            blockedNumber.setDate(cur.getString(cur.getColumnIndex(DATE)));
            blockedNumber.setContent(cur.getString(cur.getColumnIndex(CONTENT)));


            // Inserting at index 0 reverses the cursor order: rows A, B, C come back as C, B, A.
            blocked.add(0, blockedNumber);
        }
        cur.close();
        DataBaseHelper.getInstance().closeDatabase();
        return blocked;
    }


    /**
     * Deletes the row whose id equals the argument; an unknown id deletes nothing, and errors are
     * logged instead of thrown.
     */
    public static void remove(int id) {
        try {
            db = DataBaseHelper.getInstance().openDatabase();
            db.delete(TABLE_NAME, ID + "=" + id, null);
        } catch (Exception e) {
            Log.e(TAG, "deleting row" + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes every history row while keeping the table.
     */
    public static void removeAll() {
        try {
            db = DataBaseHelper.getInstance().openDatabase();
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            Log.e(TAG, "deleting row" + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }
}
