package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The sys_lov table, mapped to UpdownRule as LovLoader maps sys_lov.json: obj_type to name, obj_id
 * to rate, obj_name to unit, obj_order to sequence, obj_key to description, update_time to remark.
 * A row is keyed by obj_type and obj_id.
 */
public class SysLovDao {
    private final Context context;

    /**
     * The database is opened at the first query, so a screen that only builds the DAO leaves no
     * empty database file behind for the launcher's asset copy to skip.
     */
    public SysLovDao(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getDatabase(context);
    }

    /**
     * Rows of one type, in obj_order.
     */
    public List<UpdownRule> findByType(String type) {
        return query("obj_type = ?", new String[]{type});
    }

    /**
     * Returns null when there is no such row.
     */
    public UpdownRule findByKey(String name, String rate) {
        List<UpdownRule> list = query("obj_type = ? and obj_id = ?", new String[]{name, rate});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<UpdownRule> findAll() {
        return query(null, null);
    }

    public void insert(UpdownRule rule) {
        db().insert("sys_lov", null, toValues(rule));
    }

    public void update(UpdownRule rule) {
        db().update("sys_lov", toValues(rule), "obj_type = ? and obj_id = ?", new String[]{rule.name, rule.rate});
    }

    public void deleteByKey(String name, String rate) {
        db().delete("sys_lov", "obj_type = ? and obj_id = ?", new String[]{name, rate});
    }

    private ContentValues toValues(UpdownRule rule) {
        ContentValues values = new ContentValues();
        values.put("obj_type", rule.name);
        values.put("obj_id", rule.rate);
        values.put("obj_name", rule.unit);
        values.put("obj_order", rule.sequence);
        values.put("obj_key", rule.description);
        values.put("update_time", rule.remark);
        return values;
    }

    private List<UpdownRule> query(String where, String[] args) {
        List<UpdownRule> list = new ArrayList<UpdownRule>();
        Cursor cursor = db().query("sys_lov", null, where, args, null, null, "obj_order");
        while (cursor.moveToNext()) {
            UpdownRule rule = new UpdownRule();
            rule.name = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "obj_type"));
            rule.rate = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "obj_id"));
            rule.unit = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "obj_name"));
            rule.sequence = cursor.getInt(DatabaseHelper.getColumnIndex(cursor, "obj_order"));
            rule.description = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "obj_key"));
            rule.remark = cursor.getString(DatabaseHelper.getColumnIndex(cursor, "update_time"));
            list.add(rule);
        }
        cursor.close();
        return list;
    }
}
