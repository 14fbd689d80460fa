package com.zebra.bluetoothconnector.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Single shared SQLite helper for a capped message log; each entry is stored twice, once in
 * English and once in the device language.
 */
public class LogDbHelper extends SQLiteOpenHelper {
    public static class LogEntry implements BaseColumns {
        public static final String TABLE_NAME = "logentrytable";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_MESSAGE_ENGLISH = "english";
        public static final String COLUMN_NAME_MESSAGE_LOCALE = "locale";
    }
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "LogReader.db";

    /**
     * Only the newest 1000 rows by _id survive; trimming runs after every insert.
     */
    private static final int MAX_ENTRIES_ALLOWED = 1000;

    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + LogEntry.TABLE_NAME + " (" +
            LogEntry._ID + " INTEGER PRIMARY KEY," +
            LogEntry.COLUMN_NAME_TIMESTAMP + " INTEGER," +
            LogEntry.COLUMN_NAME_MESSAGE_ENGLISH + " TEXT," +
            LogEntry.COLUMN_NAME_MESSAGE_LOCALE + " TEXT)";

    private static final String SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS " + LogEntry.TABLE_NAME;

    @SuppressLint("StaticFieldLeak")
    private static LogDbHelper instance = null;    // preserve state & don't reinitialize db
    private Context initializingContext = null;

    private LogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized LogDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogDbHelper(context);
            // Only the first caller's context is kept; contexts passed on later calls are ignored,
            // and all string lookups use this one.
            instance.initializingContext = context;
        }
        return instance;
    }

    /**
     * Throws unless getInstance(Context) has already run once in this process.
     */
    public static synchronized LogDbHelper getExistingInstance() {
        if (instance == null) throw new RuntimeException("No context with which to instantiate LogDbHelper");
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * A downgrade also drops and recreates the table, so every stored entry is lost.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Both columns get the same "tag: " prefix; only the message text differs by language.
     */
    public void insert(String tag, int string_id) {
        writeMsgToDb(String.format("%s: %s", tag, getEnglishString(string_id)),
            String.format("%s: %s",tag, initializingContext.getString(string_id)));
    }

    public void insert(int string_id) {
        writeMsgToDb(getEnglishString(string_id), initializingContext.getString(string_id));
    }

    /**
     * After the insert, OFFSET 1000 with LIMIT -1 (no limit in SQLite) selects every row past the
     * newest 1000. For example, 1001 rows delete the single lowest _id.
     */
    private void writeMsgToDb(String english, String locale) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Epoch milliseconds; getLog formats this column as a date, so it must stay a long.
        values.put(LogEntry.COLUMN_NAME_TIMESTAMP, System.currentTimeMillis());
        values.put(LogEntry.COLUMN_NAME_MESSAGE_ENGLISH, english);
        values.put(LogEntry.COLUMN_NAME_MESSAGE_LOCALE, locale);

        // Insert the new row
        db.insert(LogEntry.TABLE_NAME, null, values);

        // Maintain history size by deleting the oldest records
        db.execSQL("DELETE FROM logentrytable WHERE _id IN (SELECT _id FROM logentrytable ORDER BY _id DESC LIMIT -1 OFFSET " + MAX_ENTRIES_ALLOWED + ")");
    }

    public String getLogLocale() {
        return getLog(LogEntry.COLUMN_NAME_TIMESTAMP, LogEntry.COLUMN_NAME_MESSAGE_LOCALE);
    }
    public String getLogEnglish() {
        return getLog(LogEntry.COLUMN_NAME_TIMESTAMP, LogEntry.COLUMN_NAME_MESSAGE_ENGLISH);
    }

    /**
     * col1 must hold millis timestamps. Rows come newest first, and an empty table yields an empty
     * string.
     */
    private String getLog(String col1, String col2) {
        SQLiteDatabase db = getReadableDatabase();

        // The columns to return
        String[] projection = {
                col1,
                col2
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = col1 + " DESC";

        // Execute the query
        Cursor cursor = db.query(
                LogEntry.TABLE_NAME,        // The table to query
                projection,                 // The array of columns to return
                null,                       // The columns for the WHERE clause
                null,                       // The values for the WHERE clause
                null,                       // don't group the rows
                null,                       // don't filter by row groups
                sortOrder                   // sort order
        );

        // Interpret the results into a string for the user.
        int col1_Index = cursor.getColumnIndexOrThrow(col1);
        int col2_Index = cursor.getColumnIndexOrThrow(col2);

        StringBuilder retVal = new StringBuilder();

        while (cursor.moveToNext()) {
            // Formatted with the device's default locale and time zone, even for the English log.
            retVal.append(SimpleDateFormat.getDateTimeInstance().format(cursor.getLong(col1_Index)));
            retVal.append("\n");
            retVal.append(cursor.getString(col2_Index));
            retVal.append("\n----------\n");
        }
        cursor.close();
        return retVal.toString();
    }

    // Resolves the string resource with an English locale, regardless of the device locale
    @NonNull
    protected String getEnglishString(int stringId) {
        Configuration configuration = getEnglishConfiguration();
        // Builds a new context on every call; the app's own resources keep their locale.
        Context localizedContext = initializingContext.createConfigurationContext(configuration);  // context with custom configuration
        return localizedContext.getResources().getString(stringId);
    }

    @NonNull
    private Configuration getEnglishConfiguration() {
        // Copies the current configuration so that changing the locale does not touch the shared
        // one.
        Configuration configuration = new Configuration(initializingContext.getResources().getConfiguration());
        configuration.setLocale(new Locale("en"));
        return configuration;
    }
}
