package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The stock_close table of imported closing prices; its columns hold StockRow's fields in order.
 * db is the shared connection, so a caller's transaction on it covers deleteAll and insert.
 */
public class StockCloseDao {
    private static final String[] COLUMNS = {"stock_id", "stock_name", "open", "high", "low", "close",
            "volume", "turnover", "change", "ratio", "limit_value", "bid", "ask", "offer", "market", "note"};
    public SQLiteDatabase db;

    public StockCloseDao(Context context) {
        db = DatabaseHelper.getDatabase(context);
    }

    public void deleteAll() {
        db.delete("stock_close", null, null);
    }

    public void insert(StockRow row) {
        String[] fields = {row.code, row.name, row.open, row.high, row.low, row.close, row.volume, row.turnover,
                row.change, row.ratio, row.limit, row.bid, row.ask, row.offer, row.market, row.note};
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], fields[i]);
        }
        db.insertOrThrow("stock_close", null, values);
    }

    public List<StockRow> findAll() {
        return read(db.rawQuery("select * from stock_close order by stock_id asc", null));
    }

    /**
     * whereSql is the caller's own SQL condition, such as stock_id like '%50%'.
     */
    public List<StockRow> findWhere(String whereSql, String orderColumn, String direction) {
        return read(db.rawQuery("select * from stock_close where " + whereSql + " order by " + orderColumn + " " + direction, null));
    }

    private List<StockRow> read(Cursor cursor) {
        List<StockRow> list = new ArrayList<StockRow>();
        while (cursor.moveToNext()) {
            String[] fields = new String[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                fields[i] = cursor.getString(DatabaseHelper.getColumnIndex(cursor, COLUMNS[i]));
            }
            StockRow row = new StockRow();
            row.code = fields[0];
            row.name = fields[1];
            row.open = fields[2];
            row.high = fields[3];
            row.low = fields[4];
            row.close = fields[5];
            row.volume = fields[6];
            row.turnover = fields[7];
            row.change = fields[8];
            row.ratio = fields[9];
            row.limit = fields[10];
            row.bid = fields[11];
            row.ask = fields[12];
            row.offer = fields[13];
            row.market = fields[14];
            row.note = fields[15];
            list.add(row);
        }
        cursor.close();
        return list;
    }
}
