/*
 * Loads the bundled list-of-values file assets/sys_lov.json into a Hashtable of UpdownRule objects
 * keyed by type and id. The file is read whole and parsed with org.json, and each element of its
 * "sys_lov" array becomes one rule. Any read or parse failure returns null instead of a partial
 * table.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LovLoader {

    /**
     * 從 assets/sys_lov.json 讀取清單，並組成 key 為 "obj_type_obj_id"
     * 值為 UpdownRule 物件的 Hashtable。
     */
    public static Hashtable loadLovTable(Context context) {
        try {
            Hashtable lovTable = new Hashtable();

            // 1. 讀檔
            InputStream is = context.getAssets().open("sys_lov.json");
            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // 2. 轉字串
            String json = new String(buffer, "UTF-8");

            // 3. 解析
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.getJSONArray("sys_lov");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj == null) continue;

                // obj_type becomes name, obj_id rate, obj_name unit, obj_order sequence, obj_key
                // description and update_time remark. A missing field throws, and the whole load
                // returns null.
                String name = obj.getString("obj_type");
                String rate = obj.getString("obj_id");
                String unit = obj.getString("obj_name");
                Integer sequence = obj.getInt("obj_order");
                String description = obj.getString("obj_key");
                String remark = obj.getString("update_time");

                // 4. 建立 UpdownRule 物件
                UpdownRule lov = new UpdownRule();
                lov.setName(name);
                lov.setRate(rate);
                lov.setUnit(unit);
                lov.setSequence(sequence);
                lov.setDescription(description);
                lov.setRemark(remark);

                // 5. 以 name_rate 為 key
                String key = name + "_" + rate;

                // For obj_type "A" and obj_id "3" the key is "A_3"; a later element with the same
                // pair replaces the earlier one.
                lovTable.put(key, lov);
            }

            return lovTable;

        } catch (Exception ex) {
            Log.d("Sync_Data", ex.getMessage());
            return null;
        }
    }
}
