package cn.dradeno.like3phone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.like3phone.bean.DeviceInfo;

import java.util.HashMap;
import java.util.List;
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

    private static DbHelper db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    private static <T> List<T> list(String sql, String[] args, final RowReader<T> reader) {
        CursorMapper<T> mapper = new CursorMapper<T>() {
            @Override
            public Object mapRow(Cursor cursor) {
                items.add(reader.read(cursor));
                return null;
            }
        };
        DbTool.rawQuery(db(), sql, args, mapper);
        return mapper.getItems();
    }

    private static <T> T first(String sql, String[] args, RowReader<T> reader) {
        List<T> rows = list(sql, args, reader);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static boolean exists(String sql, String[] args) {
        return first(sql, args, new RowReader<Integer>() {
            @Override
            public Integer read(Cursor cursor) {
                return 1;
            }
        }) != null;
    }

    private interface RowReader<T> {
        T read(Cursor cursor);
    }

    /**
     * A staff member as the app passes one around: hostname = staff id, serial = name, model =
     * staff number ("0" is the shop's owner).
     */
    private static final RowReader<DeviceInfo> STAFF = new RowReader<DeviceInfo>() {
        @Override
        public DeviceInfo read(Cursor cursor) {
            DeviceInfo staff = new DeviceInfo();
            staff.setHostname(cursor.getString(0));
            staff.setSerial(cursor.getString(1));
            staff.setModel(cursor.getString(2));
            return staff;
        }
    };

    public static DeviceInfo loadStaffByNum(String number, int shopId) {
        return first("SELECT id, name, number FROM staff WHERE number = ? AND shop_id = ? AND deleted = 0",
                new String[]{number, String.valueOf(shopId)}, STAFF);
    }

    public static DeviceInfo loadStaffLogin(String number, String passwordHash) {
        return first("SELECT id, name, number FROM staff WHERE number = ? AND password = ? AND deleted = 0",
                new String[]{number, passwordHash}, STAFF);
    }

    public static boolean allowsMobile(String staffId) {
        return exists("SELECT id FROM staff WHERE id = ? AND allow_mobile = 1 AND deleted = 0", new String[]{staffId});
    }

    public static boolean hasRefundRight(String staffId) {
        return exists("SELECT id FROM staff_right WHERE staff_id = ? AND right_id = ? AND deleted = 0",
                new String[]{staffId, "LK3_FT_REFUND"});
    }

    /**
     * The newest schema statement the replica has run, 0 before the first schema sync.
     */
    public static int queryMaxSchemaId(DbHelper helper) {
        Cursor cursor = helper.rawQuery("SELECT MAX(id) FROM like_schema", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
