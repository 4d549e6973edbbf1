/*
 * A local SQLite store built on SQLiteOpenHelper that keeps five tables of app data: children,
 * feed items, notifications, functions and gallery items. Each table has its own insert method
 * that fills columns by name and reports success as a boolean. Generic methods take a table name
 * to update one column, delete by id_server, run a filtered SELECT, or wipe tables and reset their
 * AUTOINCREMENT counters. Cursors returned by getAllData belong to the caller, who must close
 * them, as displayValues does after logging three of the tables.
 */
package com.zensaren.premier.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CoreDataManager extends SQLiteOpenHelper {

    /**
     * File name that SQLiteOpenHelper opens or creates in the app's database directory; changing
     * it makes the app start on a new, empty file rather than rename the old one.
     */
    private static final String DATABASE_NAME = "MainDB.db";

    /**
     * Column name constants are used only by the insert methods; onCreate spells the same names
     * literally in its SQL, so renaming a column means editing both places.
     */
    private static final String TABLE_CHILD = "table_child";
    private static final String TABLE_CHILD_COL_0 = "id";
    private static final String TABLE_CHILD_COL_1 = "id_user";
    private static final String TABLE_CHILD_COL_2 = "id_school";
    private static final String TABLE_CHILD_COL_3 = "id_branchOffice";
    private static final String TABLE_CHILD_COL_4 = "name";
    private static final String TABLE_CHILD_COL_5 = "status";
    private static final String TABLE_CHILD_COL_6 = "avatar";
    private static final String TABLE_CHILD_COL_7 = "isSelected";

    /**
     * Columns 0 to 12 here match the order in the CREATE statement, which displayValues relies on
     * when it reads columns by position.
     */
    private static final String TABLE_FEED = "table_feed";
    private static final String TABLE_FEED_COL_0 = "id";
    private static final String TABLE_FEED_COL_1 = "id_server";
    private static final String TABLE_FEED_COL_2 = "title";
    private static final String TABLE_FEED_COL_3 = "image";
    private static final String TABLE_FEED_COL_4 = "status";
    private static final String TABLE_FEED_COL_5 = "profilePic";
    private static final String TABLE_FEED_COL_6 = "timeStamp";
    private static final String TABLE_FEED_COL_7 = "url";
    private static final String TABLE_FEED_COL_8 = "aspectRatio";
    private static final String TABLE_FEED_COL_9 = "btnTitle";
    private static final String TABLE_FEED_COL_10 = "btnType";
    private static final String TABLE_FEED_COL_11 = "btnData";
    private static final String TABLE_FEED_COL_12 = "receiver";

    private static final String TABLE_NOTIFICATION = "table_notification";
    private static final String TABLE_NOTIFICATION_COL_0 = "id";
    private static final String TABLE_NOTIFICATION_COL_1 = "id_server";
    private static final String TABLE_NOTIFICATION_COL_2 = "status";
    private static final String TABLE_NOTIFICATION_COL_3 = "profilePic";
    private static final String TABLE_NOTIFICATION_COL_4 = "timeStamp";
    private static final String TABLE_NOTIFICATION_COL_5 = "linkType";
    private static final String TABLE_NOTIFICATION_COL_6 = "linkData";

    /**
     * Unlike the feed, notification and gallery tables, this table has no id_server column, so
     * deleteData, which filters on id_server, does not fit it; deleteAll clears it instead.
     */
    private static final String TABLE_FUNCTION = "table_function";
    private static final String TABLE_FUNCTION_COL_0 = "id";
    private static final String TABLE_FUNCTION_COL_1 = "title";
    private static final String TABLE_FUNCTION_COL_2 = "image";
    private static final String TABLE_FUNCTION_COL_3 = "color1";
    private static final String TABLE_FUNCTION_COL_4 = "color2";
    private static final String TABLE_FUNCTION_COL_5 = "url";
    private static final String TABLE_FUNCTION_COL_6 = "multiUser";
    private static final String TABLE_FUNCTION_COL_7 = "type";
    private static final String TABLE_FUNCTION_COL_8 = "data";
    private static final String TABLE_FUNCTION_COL_9 = "textColor";

    private static final String TABLE_GALLERY = "table_gallery";
    private static final String TABLE_GALLERY_COL_0 = "id";
    private static final String TABLE_GALLERY_COL_1 = "id_server";
    private static final String TABLE_GALLERY_COL_2 = "title";
    private static final String TABLE_GALLERY_COL_3 = "image";

    /**
     * Version 1 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade on
     * existing installs, which discards every stored row.
     */
    public CoreDataManager(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }


    /**
     * Runs only when the database file does not exist yet. AUTOINCREMENT makes SQLite record each
     * table's highest id in sqlite_sequence, which deleteAll later resets. Flag-like columns such
     * as isSelected and multiUser are TEXT, so callers must compare them as strings.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table " + TABLE_CHILD + " (id INTEGER PRIMARY KEY AUTOINCREMENT, id_user INTEGER, id_school INTEGER, id_branchOffice INTEGER, name TEXT, status TEXT, avatar TEXT, isSelected TEXT)");

        db.execSQL("create table " + TABLE_FEED + " (id INTEGER PRIMARY KEY AUTOINCREMENT, id_server INTEGER, title TEXT, image TEXT, status TEXT, profilePic TEXT, timeStamp TEXT, url TEXT, aspectRatio TEXT, btnTitle TEXT, btnType TEXT, btnData TEXT, receiver TEXT )");

        db.execSQL("create table " + TABLE_NOTIFICATION + " (id INTEGER PRIMARY KEY AUTOINCREMENT, id_server INTEGER, status TEXT, profilePic TEXT, timeStamp TEXT, linkType TEXT, linkData TEXT )");

        db.execSQL("create table " + TABLE_FUNCTION + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, image TEXT, color1 TEXT, color2 TEXT, url TEXT, multiUser TEXT, type TEXT, data TEXT, textColor TEXT )");

        db.execSQL("create table " + TABLE_GALLERY + " (id INTEGER PRIMARY KEY AUTOINCREMENT, id_server INTEGER, title TEXT, image TEXT )");

    }


    /**
     * Ignores both version numbers: every upgrade drops all five tables and recreates them empty,
     * so no data survives a schema change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_FEED);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CHILD);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_FUNCTION);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_GALLERY);
        onCreate(sqLiteDatabase);
    }

    /**
     * The local id is assigned by AUTOINCREMENT. SQLiteDatabase.insert returns -1 instead of
     * throwing on failure, so a false result is the only sign that the row was not written.
     */
    public boolean insertChild(int id_user, int id_school, int id_branchOffice, String name, String status, String avatar, String isSelected) {
        SQLiteDatabase mSQLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_CHILD_COL_1, id_user);
        contentValues.put(TABLE_CHILD_COL_2, id_school);
        contentValues.put(TABLE_CHILD_COL_3, id_branchOffice);
        contentValues.put(TABLE_CHILD_COL_4, name);
        contentValues.put(TABLE_CHILD_COL_5, status);
        contentValues.put(TABLE_CHILD_COL_6, avatar);
        contentValues.put(TABLE_CHILD_COL_7, isSelected);

        long result = mSQLiteDatabase.insert(TABLE_CHILD, null, contentValues);
        return result != -1;
    }

    /**
     * The parameter order differs from the column order, with receiver coming before the three
     * button fields. Values are put by column name, so the table is unaffected, but callers must
     * still pass arguments in signature order or receiver and button data will be swapped.
     */
    public boolean insertFeed(int id_server, String title, String image, String status, String profilePic, String timeStamp, String url, String aspectRatio, String receiver, String btnTitle, String btnType, String btnData) {
        SQLiteDatabase mSQLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_FEED_COL_1, id_server);
        contentValues.put(TABLE_FEED_COL_2, title);
        contentValues.put(TABLE_FEED_COL_3, image);
        contentValues.put(TABLE_FEED_COL_4, status);
        contentValues.put(TABLE_FEED_COL_5, profilePic);
        contentValues.put(TABLE_FEED_COL_6, timeStamp);
        contentValues.put(TABLE_FEED_COL_7, url);
        contentValues.put(TABLE_FEED_COL_8, aspectRatio);
        contentValues.put(TABLE_FEED_COL_9, btnTitle);
        contentValues.put(TABLE_FEED_COL_10, btnType);
        contentValues.put(TABLE_FEED_COL_11, btnData);
        contentValues.put(TABLE_FEED_COL_12, receiver);

        long result = mSQLiteDatabase.insert(TABLE_FEED, null, contentValues);
        return result != -1;
    }

    /**
     * Stores one notification keyed by its server id; the local id column is filled by
     * AUTOINCREMENT and the result is true unless insert returned -1.
     */
    public boolean insertNotification(int id_server, String status, String profilePic, String timeStamp, String linkType, String linkData) {
        SQLiteDatabase mSQLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_NOTIFICATION_COL_1, id_server);
        contentValues.put(TABLE_NOTIFICATION_COL_2, status);
        contentValues.put(TABLE_NOTIFICATION_COL_3, profilePic);
        contentValues.put(TABLE_NOTIFICATION_COL_4, timeStamp);
        contentValues.put(TABLE_NOTIFICATION_COL_5, linkType);
        contentValues.put(TABLE_NOTIFICATION_COL_6, linkData);

        long result = mSQLiteDatabase.insert(TABLE_NOTIFICATION, null, contentValues);
        return result != -1;
    }

    /**
     * Takes no server id because this table has none; each call adds a new row, so calling it
     * twice with the same values stores duplicates.
     */
    public boolean insertFunction(String title, String image, String color1, String color2, String url, String multiUser, String type, String data, String textColor) {
        SQLiteDatabase mSQLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_FUNCTION_COL_1, title);
        contentValues.put(TABLE_FUNCTION_COL_2, image);
        contentValues.put(TABLE_FUNCTION_COL_3, color1);
        contentValues.put(TABLE_FUNCTION_COL_4, color2);
        contentValues.put(TABLE_FUNCTION_COL_5, url);
        contentValues.put(TABLE_FUNCTION_COL_6, multiUser);
        contentValues.put(TABLE_FUNCTION_COL_7, type);
        contentValues.put(TABLE_FUNCTION_COL_8, data);
        contentValues.put(TABLE_FUNCTION_COL_9, textColor);

        long result = mSQLiteDatabase.insert(TABLE_FUNCTION, null, contentValues);
        return result != -1;
    }

    /**
     * Same success rule as the other inserts: true for any row id, false only for -1.
     */
    public boolean insertGallery(int id_server, String title , String image) {
        SQLiteDatabase mSQLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_GALLERY_COL_1, id_server);
        contentValues.put(TABLE_GALLERY_COL_2, title);
        contentValues.put(TABLE_GALLERY_COL_3, image);

        long result = mSQLiteDatabase.insert(TABLE_GALLERY, null, contentValues);
        return result != -1;
    }

    /**
     * Sets a single column to a string value on every row matching whereClause, with ?
     * placeholders bound from argsArray in order. A null whereClause updates every row. The
     * affected-row count from update is discarded, so callers cannot tell whether anything
     * matched.
     */
    public void updateData(String table, String whereClause, String[] argsArray, String updatedColumn, String value) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(updatedColumn, value);
        database.update(table, values, whereClause, argsArray);
    }

    /**
     * Deletes the rows whose id_server equals value and returns how many were removed; 0 means no
     * row matched. The table must have an id_server column: feed, notification or gallery.
     */
    public Integer deleteData(String table, String value) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        return sqLiteDatabase.delete(table, "id_server=?", new String[]{value});
    }

    /**
     * whereClause is appended after a single space, so it must carry its own WHERE keyword. For
     * example, "WHERE id_server=?" with whereArgs {"7"} on table_feed runs "SELECT * FROM
     * table_feed WHERE id_server=?" bound to 7, and an empty string returns every row. The caller
     * owns the cursor and must close it.
     */
    public Cursor getAllData(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase mSQLiteDatabase = this.getWritableDatabase();
        return mSQLiteDatabase.rawQuery("SELECT * FROM " + tableName + " " + whereClause, whereArgs);
    }

    /**
     * The value "allDB" clears all five tables; any other value is treated as a single table name.
     */
    public void deleteAll(String table) {
        SQLiteDatabase mSQLiteDatabase = this.getWritableDatabase();
        if (!table.equals("allDB")) {
            mSQLiteDatabase.execSQL("DELETE FROM " + table);
            // Resetting SEQ in sqlite_sequence makes the next insert get id 1 again; without it,
            // AUTOINCREMENT would continue after the highest id ever used. If the table has never
            // held a row, it has no sequence entry, and this UPDATE changes nothing.
            mSQLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME= '" + table + "'");
        } else {
            mSQLiteDatabase.execSQL("DELETE FROM " + TABLE_FEED);
            mSQLiteDatabase.execSQL("DELETE FROM " + TABLE_CHILD);
            mSQLiteDatabase.execSQL("DELETE FROM " + TABLE_NOTIFICATION);
            mSQLiteDatabase.execSQL("DELETE FROM " + TABLE_FUNCTION);
            mSQLiteDatabase.execSQL("DELETE FROM " + TABLE_GALLERY);
            mSQLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME= '" + TABLE_FEED + "'");
            mSQLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME= '" + TABLE_CHILD + "'");
            mSQLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME= '" + TABLE_NOTIFICATION + "'");
            mSQLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME= '" + TABLE_FUNCTION + "'");
            mSQLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME= '" + TABLE_GALLERY + "'");
            // VACUUM rebuilds the database file so that pages freed by the deletes are returned to
            // the file system; SQLite refuses to run it inside an open transaction.
            mSQLiteDatabase.execSQL("VACUUM");
        }
    }

    /**
     * Looks the name up in sqlite_master, binding it as a parameter. The try-with-resources block
     * closes the cursor on both return paths.
     */
    public boolean tableExists(String tableName) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // DISTINCT is needed because a table's indexes also appear in sqlite_master with the same
        // tbl_name; without it one table could yield several rows.
        try (Cursor cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName})) {
            // A count above zero means at least one schema entry names this table, so the method
            // reports true.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Debug dump to logcat under the tag "values :", covering the child, feed and notification
     * tables. Each row is printed as column name and value, one line per column, followed by a
     * separator line.
     */
    public void displayValues() {
        // child table
        Cursor cursorChild = getAllData(TABLE_CHILD, "", null);
        Log.d("values :", "*********CHILDREN TABLE***********");
        while (cursorChild.moveToNext()) {
            // Columns are read by position, so indexes 0 to 7 depend on the column order in
            // onCreate. getString returns integer columns as their text form, and a NULL value is
            // concatenated as the text "null".
            Log.d("values :", cursorChild.getColumnName(0) + ":" + cursorChild.getString(0));
            Log.d("values :", cursorChild.getColumnName(1) + ":" + cursorChild.getString(1));
            Log.d("values :", cursorChild.getColumnName(2) + ":" + cursorChild.getString(2));
            Log.d("values :", cursorChild.getColumnName(3) + ":" + cursorChild.getString(3));
            Log.d("values :", cursorChild.getColumnName(4) + ":" + cursorChild.getString(4));
            Log.d("values :", cursorChild.getColumnName(5) + ":" + cursorChild.getString(5));
            Log.d("values :", cursorChild.getColumnName(6) + ":" + cursorChild.getString(6));
            Log.d("values :", cursorChild.getColumnName(7) + ":" + cursorChild.getString(7));
            Log.d("values :", "-------------------------------");
        }
        // Each cursor is closed as soon as its table has been logged, before the next query opens
        // another.
        cursorChild.close();

        // feed table
        Cursor cursorFeed = getAllData(TABLE_FEED, "", null);
        Log.d("values :", "*********FEED TABLE***********");
        while (cursorFeed.moveToNext()) {
            Log.d("values :", cursorFeed.getColumnName(0) + ":" + cursorFeed.getString(0));
            Log.d("values :", cursorFeed.getColumnName(1) + ":" + cursorFeed.getString(1));
            Log.d("values :", cursorFeed.getColumnName(2) + ":" + cursorFeed.getString(2));
            Log.d("values :", cursorFeed.getColumnName(3) + ":" + cursorFeed.getString(3));
            Log.d("values :", cursorFeed.getColumnName(4) + ":" + cursorFeed.getString(4));
            Log.d("values :", cursorFeed.getColumnName(5) + ":" + cursorFeed.getString(5));
            Log.d("values :", cursorFeed.getColumnName(6) + ":" + cursorFeed.getString(6));
            Log.d("values :", cursorFeed.getColumnName(7) + ":" + cursorFeed.getString(7));
            Log.d("values :", cursorFeed.getColumnName(8) + ":" + cursorFeed.getString(8));
            Log.d("values :", cursorFeed.getColumnName(9) + ":" + cursorFeed.getString(9));
            Log.d("values :", cursorFeed.getColumnName(10) + ":" + cursorFeed.getString(10));
            Log.d("values :", cursorFeed.getColumnName(11) + ":" + cursorFeed.getString(11));
            Log.d("values :", cursorFeed.getColumnName(12) + ":" + cursorFeed.getString(12));
            Log.d("values :", "-------------------------------");
        }
        // The feed cursor is closed here, after all 13 of its columns, indexes 0 through 12, have
        // been printed for every row.
        cursorFeed.close();

        // notification table
        Cursor cursorNotification = getAllData(TABLE_NOTIFICATION, "", null);
        Log.d("values :", "*********NOTIFICATION TABLE***********");
        while (cursorNotification.moveToNext()) {
            Log.d("values :", cursorNotification.getColumnName(0) + ":" + cursorNotification.getString(0));
            Log.d("values :", cursorNotification.getColumnName(1) + ":" + cursorNotification.getString(1));
            Log.d("values :", cursorNotification.getColumnName(2) + ":" + cursorNotification.getString(2));
            Log.d("values :", cursorNotification.getColumnName(3) + ":" + cursorNotification.getString(3));
            Log.d("values :", cursorNotification.getColumnName(4) + ":" + cursorNotification.getString(4));
            Log.d("values :", cursorNotification.getColumnName(5) + ":" + cursorNotification.getString(5));
            Log.d("values :", cursorNotification.getColumnName(6) + ":" + cursorNotification.getString(6));
            Log.d("values :", "-------------------------------");
        }
        // The last cursor is closed; the method opens no other cursors and returns nothing.
        cursorNotification.close();

    }

}
