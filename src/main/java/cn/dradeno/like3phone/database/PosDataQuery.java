package cn.dradeno.like3phone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's reads of the shop's data: the binding from the device's own database, everything
 * else from DatabaseManager's database (the local replica in mode 1, the master's MySQL in mode
 * 2), so each query is written in SQL that both take.
 */
public final class PosDataQuery {

    private PosDataQuery() {
    }

    /**
     * The shop this device is bound to, under shopName, shopId, ip and cId; empty when the device
     * is not bound.
     */
    public static Map<String, Object> loadFacilityBinding(SQLiteDatabase database) {
        Map<String, Object> binding = new HashMap<>();
        Cursor cursor = database.rawQuery("SELECT shop_id, shop_name, ip, c_id FROM facility_binding LIMIT 1", null);
        try {
            if (cursor.moveToFirst()) {
                binding.put("shopId", cursor.getInt(0));
                binding.put("shopName", cursor.getString(1));
                binding.put("ip", cursor.getString(2));
                binding.put("cId", cursor.getString(3) == null ? "" : cursor.getString(3));
            }
        } finally {
            cursor.close();
        }
        return binding;
    }
}
