/*
 * Owns the app's SQLite database: it defines the tables and shares one open connection among the
 * manager classes. Managers call openDatabase and closeDatabase in pairs. A counter makes the
 * first open get the writable database and the last close release it, so users that overlap share
 * one connection. Each table's schema comes from a manager's fields list and is built by
 * createTable.
 */
package com.galbetix.whocall.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galbetix.whocall.app.AppInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static DataBaseHelper mInstance = null;

    /**
     * Counts openDatabase calls not yet matched by closeDatabase. Both methods are synchronized,
     * so each counter change and its open or close happen together.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static SQLiteDatabase mDatabase;

    /**
     * Changing this number makes onUpgrade drop and recreate every table, so raising it wipes all
     * stored data.
     */
    public static final int DATABASE_VERSION = 12;
    public static final String DATABASE_NAME = "whocall.db";

    private DataBaseHelper() {
        super(AppInfo.getContext().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

    }

    public static synchronized DataBaseHelper getInstance() {
        // Uses the application context to avoid leaking activities.
        if (mInstance == null) {
            mInstance = new DataBaseHelper();
        }
        return mInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mInstance.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The four national-mask tables share one schema. A table added here must also be dropped
        // in onUpgrade, or onCreate will fail on upgrade because the table already exists.
        createTable("phoneNumbers", PhonesManager.fields, db);
        createTable(NotesManager.TABLENAME, NotesManager.fields, db);
        createTable("blocked", BlockManager.fields, db);
        createTable("blocked_history", BlockHistoryManager.fields, db);
        //national masks
        createTable("us_ca", RepeatCountriesManager.fields, db);
        createTable("ru_kz", RepeatCountriesManager.fields, db);
        createTable("ua", RepeatCountriesManager.fields, db);
        createTable("ind", RepeatCountriesManager.fields, db);
        //cache
        createTable(CacheManager.TABLE_NAME, CacheManager.fields, db);
        //countries
        createTable(CountryManager.TABLE_NAME, CountryManager.fields, db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        Log.w("Who Calling", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("drop table if exists phoneNumbers;");
        db.execSQL("drop table if exists " + NotesManager.TABLENAME + ";");
        db.execSQL("drop table if exists blocked;");
        db.execSQL("drop table if exists blocked_history;");
        //national masks
        db.execSQL("drop table if exists us_ca;");
        db.execSQL("drop table if exists ru_kz;");
        db.execSQL("drop table if exists ua;");
        db.execSQL("drop table if exists ind;");
        db.execSQL("drop table if exists " + CacheManager.TABLE_NAME + ";");
        db.execSQL("drop table if exists " + CountryManager.TABLE_NAME + ";");
        onCreate(db);

    }

    /**
     * Этот метод создает таблицу по названию и спику полей
     */
    private void createTable(String tablename, List<String> fields, SQLiteDatabase db) {
        // Builds SQL such as "create table notes(id integer primary key autoincrement,phone
        // text,note text,date text);", so every table gets an id column before its fields.
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(tablename).append("(id integer primary key autoincrement,");
        for (String field : fields) {
            sb.append(field).append(",");
        }
        // With an empty field list this removes the comma after the id column instead, and the SQL
        // is still valid.
        sb.deleteCharAt(sb.length() - 1);//удаляем последнию запятую
        sb.append(");");
        db.execSQL(sb.toString());
    }


}
