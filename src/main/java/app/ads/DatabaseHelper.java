/*
 * Manages the app's single SQLite file, data.sqlite, which ships prebuilt in the assets.
 * initDatabaseFromAssets copies it into the database directory on first run and must come before
 * the first getDatabase call. Otherwise the open helper creates an empty file, onCreate adds no
 * tables, and the copy is then skipped because the file exists. getDatabase caches one writable
 * connection in a static field that vacuumDatabase and other callers share, and onUpgrade patches
 * two known older schema versions.
 */
package app.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static int databaseVersion = 1;
    /**
     * Shared by all callers; getDatabase reopens it whenever it is null or has been closed.
     */
    private static SQLiteDatabase sharedDatabase;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static void vacuumDatabase(Context context) {
        try {
            getDatabase(context).execSQL("VACUUM");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("MyDBHelper", ex.getMessage());
        }
    }

    /**
     * Compares names case-insensitively and returns the first match; for columns ["ID","Name"],
     * "name" gives 1. A missing name gives 0, which cannot be told apart from the first column.
     * Any exception, such as from a null cursor, gives -1.
     */
    public static int getColumnIndex(Cursor cursor, String columnName) {
        try {
            String[] columnNames = cursor.getColumnNames();
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equalsIgnoreCase(columnName)) {
                    return i;
                }
            }
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No-op: schema is expected to exist in the provided database
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.beginTransaction();
            boolean successful = false;
            // Each known old version gets its own step with no fall-through, so from 98 only
            // sys_data is created and from 99 only the two t1 columns are added. Any other old
            // version runs nothing and ends the transaction without marking it successful.
            switch (oldVersion) {
                case 98:
                    db.execSQL("CREATE TABLE sys_data (sys_id TEXT, sys_value TEXT, update_time TEXT)");
                    successful = true;
                    break;
                case 99:
                    db.execSQL("ALTER TABLE t1 ADD COLUMN reminder integer DEFAULT 0");
                    db.execSQL("ALTER TABLE t1 ADD COLUMN type VARCHAR");
                    successful = true;
                    break;
                default:
                    break;
            }
            if (successful) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        } else {
            onCreate(db);
        }
    }

    public static SQLiteDatabase getDatabase(Context context) {
        // Opens with the static databaseVersion, so raising that value before the first open is
        // what triggers onUpgrade on an existing file.
        if (sharedDatabase == null || !sharedDatabase.isOpen()) {
            sharedDatabase = new DatabaseHelper(context, "data.sqlite", null, databaseVersion).getWritableDatabase();
        }
        return sharedDatabase;
    }

    public static void initDatabaseFromAssets(String packageName, Context context) {
        String path = context.getDatabasePath("data.sqlite").getParent() + "/";
        File file = new File(path + "data.sqlite");
        // The copy happens only when the file is absent, so an existing database is never replaced
        // by the asset. dir.mkdir creates only the last directory level.
        if (!file.exists()) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            try (InputStream assetStream = context.getAssets().open("data.sqlite");
                 OutputStream os = new FileOutputStream(path + "data.sqlite")) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
                // bytes is written as soon as it is read.
                while ((length = assetStream.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path + "data.sqlite", null);
        // Opens the file directly rather than through the shared connection and reads the table
        // named by AppConfig.dataTag, printing the first column of the first row as an int. Both
        // the cursor and this connection are closed afterwards.
        Cursor cursor = db.rawQuery("select * from " + AppConfig.dataTag, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            try {
                System.out.println(cursor.getInt(0));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
        db.close();
    }
}
