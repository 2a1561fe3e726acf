/*
 * Stores and reads imported closing-price rows in the stock_close table through one SQLite
 * connection taken from DatabaseHelper when the DAO is built. insert writes sixteen StockRow
 * fields into COLUMNS by position, and read fills a new StockRow from a cursor by the same
 * positions, so a row comes back with each field where it went in. findAll and findWhere build
 * their queries differently but both hand the cursor to read, which closes it and returns the
 * list.
 */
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
    /**
     * Position i here pairs with position i of the fields array in both insert and read, so
     * reordering this list alone would move values between StockRow fields.
     */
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
        // By position, fields[2] (volume) goes into column open; read assigns that column back to
        // volume, so the round trip keeps every field.
        String[] fields = {row.code, row.name, row.volume, row.trades, row.turnover, row.open, row.high, row.low,
                row.close, row.sign, row.change, row.bidPrice, row.bidVolume, row.askPrice, row.askVolume, row.peRatio};
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], fields[i]);
        }
        // insertOrThrow throws on a failed insert instead of returning -1, so a surrounding
        // transaction sees the failure.
        db.insertOrThrow("stock_close", null, values);
    }

    public List<StockRow> findAll() {
        return read(db.rawQuery("select * from stock_close order by stock_id asc", null));
    }

    /**
     * whereSql is the caller's own SQL condition, such as stock_id like '%50%'.
     */
    public List<StockRow> findWhere(String whereSql, String orderColumn, String direction) {
        // The three strings are joined into the statement as given; orderColumn must name a column
        // and direction must be asc or desc for it to parse.
        return read(db.rawQuery("select * from stock_close where " + whereSql + " order by " + orderColumn + " " + direction, null));
    }

    private List<StockRow> read(Cursor cursor) {
        List<StockRow> list = new ArrayList<StockRow>();
        while (cursor.moveToNext()) {
            String[] fields = new String[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                // Each index is looked up by column name, so the column order that select *
                // returns does not matter.
                fields[i] = cursor.getString(DatabaseHelper.getColumnIndex(cursor, COLUMNS[i]));
            }
            StockRow row = new StockRow();
            row.code = fields[0];
            row.name = fields[1];
            row.volume = fields[2];
            row.trades = fields[3];
            row.turnover = fields[4];
            row.open = fields[5];
            row.high = fields[6];
            row.low = fields[7];
            row.close = fields[8];
            row.sign = fields[9];
            row.change = fields[10];
            row.bidPrice = fields[11];
            row.bidVolume = fields[12];
            row.askPrice = fields[13];
            row.askVolume = fields[14];
            row.peRatio = fields[15];
            list.add(row);
        }
        // An empty result gives an empty list, never null.
        cursor.close();
        return list;
    }
}
