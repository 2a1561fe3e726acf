package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The sys_data table: sys_id, sys_value and update_time are a Setting's key, value and extra.
 */
public class SysDataDao {
    private final Context context;

    /**
     * The database is opened at the first query, so a screen that only builds the DAO leaves no
     * empty database file behind for the launcher's asset copy to skip.
     */
    public SysDataDao(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getDatabase(context);
    }

    /**
     * Returns null when no row has this key.
     */
    public Setting findById(String key) {
        List<Setting> list = query("sys_id = ?", new String[]{key});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Setting> findAll() {
        return query(null, null);
    }

    /**
     * Updates the row with the setting's key, or inserts one when there is none.
     */
    public void save(Setting setting) {
        ContentValues values = new ContentValues();
        values.put("sys_value", setting.value);
        values.put("update_time", setting.extra);
        if (db().update("sys_data", values, "sys_id = ?", new String[]{setting.key}) == 0) {
            values.put("sys_id", setting.key);
            db().insert("sys_data", null, values);
        }
    }

    private List<Setting> query(String where, String[] args) {
        List<Setting> list = new ArrayList<Setting>();
        Cursor cursor = db().query("sys_data", null, where, args, null, null, null);
        while (cursor.moveToNext()) {
            Setting setting = new Setting();
            setting.key = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "sys_id"));
            setting.value = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "sys_value"));
            setting.extra = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "update_time"));
            list.add(setting);
        }
        cursor.close();
        return list;
    }
}
