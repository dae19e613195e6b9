/*
 * Keeps the phone numbers whose calls or SMS are blocked in the blocked table, with one 0/1 flag
 * per channel. Methods read the whole list or only numbers with a flag set, change flags by id,
 * add numbers without duplicates and delete by id. As in the history manager, each table method
 * opens the database through DataBaseHelper into the shared db field and closes it before
 * returning. contactExists instead asks the system contacts provider whether a number belongs to a
 * saved contact.
 */
package com.galbetix.whocall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.galbetix.whocall.dto.BlockDBEntity;

import java.util.ArrayList;
import java.util.List;

public class BlockManager {
    public static final String TABLE_NAME = "blocked";


    private static String ID = "id";
    private static String PHONE = "phone";
    private static String BLOCK_CALL = "block_call";
    private static String BLOCK_SMS = "block_sms";

    /**
     * Column definitions in "name type" form; both flags are stored as integers.
     */
    public static List<String> fields = new ArrayList<String>();

    static {
        fields.add(PHONE + " text");
        fields.add(BLOCK_CALL + " integer");
        fields.add(BLOCK_SMS + " integer");
    }

    private static String TAG = "BlockManager";
    private static SQLiteDatabase db;

    /**
     * Reads every row of the blocked table, in query order.
     */
    public static ArrayList<BlockDBEntity> getBlockList() {
        ArrayList<BlockDBEntity> blocked = new ArrayList<BlockDBEntity>();
        db = DataBaseHelper.getInstance().openDatabase();

        Cursor cur = db.query(TABLE_NAME, null, null, null, null, null, null);

        while (cur.moveToNext()) {
            BlockDBEntity blockedNumber = new BlockDBEntity();
            // Columns are looked up by name, so this works whatever order the table stores them
            // in.
            blockedNumber.setId(cur.getInt(cur.getColumnIndex(ID)));
            blockedNumber.setNumber(cur.getString(cur.getColumnIndex(PHONE)));
            blockedNumber.setBlock_call(cur.getInt(cur.getColumnIndex(BLOCK_CALL)));
            blockedNumber.setBlock_sms(cur.getInt(cur.getColumnIndex(BLOCK_SMS)));


            blocked.add(blockedNumber);
        }
        cur.close();
        DataBaseHelper.getInstance().closeDatabase();
        return blocked;
    }

    public static ArrayList<String> getBlockCallListString() {
        ArrayList<String> blocked = new ArrayList<String>();
        Cursor cur = null;
        try {
            db = DataBaseHelper.getInstance().openDatabase();
            String[] columns = new String[]{PHONE};
            // Only rows with block_call equal to 1 match; the add and update methods store true as
            // 1 and false as 0.
            cur = db.query(TABLE_NAME, columns, BLOCK_CALL + "=?", new String[]{"1"}, null, null, null);

            while (cur.moveToNext()) {
                String blockedNumber = cur.getString(cur.getColumnIndex(PHONE));
                blocked.add(blockedNumber);
            }
        } catch (IllegalStateException e) {
            // On IllegalStateException the numbers read so far are returned, and finally still
            // closes the cursor and database.
            Log.e(TAG, "error when getBlockCallListString " + e.toString());
        } finally {
            if (cur != null)
                cur.close();
            DataBaseHelper.getInstance().closeDatabase();
        }

        return blocked;
    }

    public static ArrayList<String> getBlockSmsListString() {
        ArrayList<String> blocked = new ArrayList<String>();
        db = DataBaseHelper.getInstance().openDatabase();
        String[] columns = new String[]{PHONE};
        // Same filter as the call list but on block_sms, without exception handling.
        Cursor cur = db.query(TABLE_NAME, columns, BLOCK_SMS + "=?", new String[]{"1"}, null, null, null);

        while (cur.moveToNext()) {
            String blockedNumber = cur.getString(cur.getColumnIndex(PHONE));
            blocked.add(blockedNumber);
        }
        cur.close();
        DataBaseHelper.getInstance().closeDatabase();
        return blocked;
    }

    public static void updateBlockState(BlockDBEntity blockDBEntity) {
        db = DataBaseHelper.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(BLOCK_CALL, blockDBEntity.isBlock_call() ? 1 : 0);
        values.put(BLOCK_SMS, blockDBEntity.isBlock_sms() ? 1 : 0);
        try {
            // Updates only the two flags of the row with this id; the phone number is left as is,
            // and an id with no row changes nothing.
            db.update(TABLE_NAME, values, ID + "=" + blockDBEntity.getId(), null);
        } catch (Exception e) {
            Log.e(TAG, "can't update values " + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }


    public static void addBlockedNumber(BlockDBEntity blocked) {
        db = DataBaseHelper.getInstance().openDatabase();
        String number = blocked.getNumber();

        int lastRow = -1;
        // A number is added only if no row has exactly the same phone text; an existing row keeps
        // its old flags, e.g. adding a number already blocked for calls with SMS on leaves its SMS
        // flag as stored.
        Cursor cur = db.query(TABLE_NAME, null, PHONE + "=?", new String[]{number}, null, null, null);
        if (cur.moveToFirst()) {
            lastRow = cur.getInt(0);
        }
        cur.close();
        if (lastRow == -1) {
            ContentValues values = new ContentValues();
            values.put(PHONE, number);
            values.put(BLOCK_CALL, blocked.isBlock_call() ? 1 : 0);
            values.put(BLOCK_SMS, blocked.isBlock_sms() ? 1 : 0);

            try {
                db.insert(TABLE_NAME, null, values);
            } catch (SQLiteException e) {
                Log.e(TAG, "can't add to Blocked table " + e.toString());
            } finally {
                DataBaseHelper.getInstance().closeDatabase();
            }
        } else {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }


    /**
     * Deletes by id, logging rather than throwing on errors; the database is closed in finally on
     * every path.
     */
    public static void deleteBlockedNumber(long rowid) {
        try {
            db = DataBaseHelper.getInstance().openDatabase();
            db.delete(TABLE_NAME, ID + "=" + rowid, null);
        } catch (Exception e) {
            Log.e(TAG, "deleting row" + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }




    public static boolean contactExists(Context context, String number) {
        // The number is URL-encoded and appended to the PhoneLookup filter URI, so the contacts
        // provider does the matching.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cur = context.getContentResolver().query(uri, mPhoneNumberProjection, null, null, null);
        try {
            // At least one matching contact gives true; a null cursor or no rows gives false, and
            // finally closes the cursor before either return.
            if (cur != null && cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }


}
