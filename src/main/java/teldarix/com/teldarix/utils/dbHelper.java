/*
 * Supplies the SQLite database that holds magazine records, with the whole schema in one CREATE
 * statement that onCreate runs.
 */
package teldarix.com.teldarix.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "teldarix.sqlite" at version 1. The MAGAZINES table is created only when the database file
 * is first made.
 */
public class dbHelper extends SQLiteOpenHelper {

    private Context CONTEXT = null;
    private static final String DB_NAME = "teldarix.sqlite";
    private static final int DB_VERSION = 1;

    public dbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.CONTEXT = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTableStructure(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    private void createTableStructure(SQLiteDatabase sqLiteDatabase) {
        // Every column is NOT NULL, so an insert must supply all eleven. DOWNLOAD_ID and
        // CONTENT_SIZE are stored as text, and IF NOT EXISTS lets a repeated run succeed.
        String _magazinesTable = "CREATE TABLE IF NOT EXISTS MAGAZINES (ID INTEGER PRIMARY KEY NOT NULL, " +
                "NAME VARCHAR NOT NULL, " +
                "TITLE VARCHAR NOT NULL, " +
                "DESCRIPTION VARCHAR NOT NULL, " +
                "DATE VARCHAR NOT NULL, " +
                "COVER VARCHAR NOT NULL, " +
                "CONTENT VARCHAR NOT NULL, " +
                "TOTAL_PAGES INTEGER NOT NULL, " +
                "DOWNLOAD_ID VARCHAR NOT NULL, " +
                "DOWNLOAD_STATUS VARCHAR NOT NULL, " +
                "CONTENT_SIZE VARCHAR NOT NULL);";

        sqLiteDatabase.execSQL(_magazinesTable);
    }
}
