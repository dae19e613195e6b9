/*
 * Stores free-text notes attached to phone numbers in the notes table, with read, add, edit and
 * remove by row id. Phone numbers go through AppInfo.trimPhoneNumber both when saved and when
 * queried, so both sides are in the same form. Every method opens and closes the database through
 * DataBaseHelper around its work.
 */
package com.galbetix.whocall.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.dto.NotesDBEntity;

import java.util.ArrayList;
import java.util.List;

public class NotesManager {
    public static final String TABLENAME = "notes";

    private static SQLiteDatabase db;
    private static String TAG = "NotesManager";
    public static List<String> fields = new ArrayList<>();
    private static String ID = "id";
    private static String PHONE = "phone";
    private static String NOTE = "note";
    private static String DATE = "date";


    static {
        fields.add(PHONE + " text");
        fields.add(NOTE + " text");
        fields.add(DATE + " text");
    }

    /**
     * Returns the number's notes sorted by the date column as text. That order is by time only if
     * dates are stored in a sortable form such as yyyy-MM-dd. A number with no notes gives an
     * empty list.
     */
    public static ArrayList<NotesDBEntity> readNotes(String phone) {
        ArrayList<NotesDBEntity> notes = new ArrayList<>();
        db = DataBaseHelper.getInstance().openDatabase();
        String[] columns = {ID, NOTE, DATE};
        Cursor cursor = db.query(TABLENAME, columns, PHONE + "=? ", new String[]{AppInfo.trimPhoneNumber(phone)}, null, null, DATE);

        while (cursor.moveToNext()) {
            NotesDBEntity noteItem = new NotesDBEntity();
            noteItem.setId(cursor.getInt(cursor.getColumnIndex(ID)));
            noteItem.setNote(cursor.getString(cursor.getColumnIndex(NOTE)));
            noteItem.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
            notes.add(noteItem);
        }
        cursor.close();
        DataBaseHelper.getInstance().closeDatabase();
        return notes;
    }


    public static void addNote(NotesDBEntity noteDBEntity) {
        db = DataBaseHelper.getInstance().openDatabase();

        //Добавляем
        ContentValues cv = new ContentValues();
        cv.put(PHONE, AppInfo.trimPhoneNumber(noteDBEntity.getPhone()));
        cv.put(NOTE, noteDBEntity.getNote());
        cv.put(DATE, noteDBEntity.getDate());
        try {
            db.insert(TABLENAME, null, cv);
        } catch (SQLiteException e) {
            Log.e(TAG, "can't add to NOTES table " + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }

    }

    public static void removeNote(long id) {

        try {
            db = DataBaseHelper.getInstance().openDatabase();
            // The numeric id goes straight into the where clause. An id with no row deletes
            // nothing and raises no error.
            db.delete(TABLENAME, ID + "=" + id, null);
        } catch (Exception e) {
            Log.e(TAG, "deleting row" + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Updates only the note and date of the row with the entity's id, and leaves the stored phone
     * unchanged.
     */
    public static void editNote(NotesDBEntity entity) {
        db = DataBaseHelper.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put(NOTE, entity.getNote());
        cv.put(DATE, entity.getDate());
        try {
            db.update(TABLENAME, cv, ID + "=" + entity.getId(), null);
        } catch (Exception e) {
            Log.e(TAG, "editNote " + e.toString());
        } finally {
            DataBaseHelper.getInstance().closeDatabase();
        }
    }

}
