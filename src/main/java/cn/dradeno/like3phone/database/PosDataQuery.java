package cn.dradeno.like3phone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.like3phone.bean.Credentials;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.KeyValuePair;
import cn.dradeno.like3phone.bean.PrintOptions;
import cn.dradeno.like3phone.bean.ScanSettings;
import cn.dradeno.like3phone.print.PrintCellInfo;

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

    // ---- printing ----

    /**
     * The client id the master gave this device when it was bound (facility_binding.c_id), "" when
     * the device is not bound.
     */
    public static String loadBindingFacilityId() {
        Object cId = loadFacilityBinding(DatabaseHelper.getInstance().getWritableDatabase()).get("cId");
        return cId == null ? "" : cId.toString();
    }

    /**
     * This device's pos_owner row, found by its serial (posid): username = the pos_owner id, under
     * which its own printer is configured ("内置打印机@" + id). Empty, never null, when the shop
     * does not know the device.
     */
    public static Credentials loadPosOwner(int shopId) {
        Credentials owner = first("SELECT id FROM pos_owner WHERE shop_id = ? AND posid = ? AND deleted = 0",
                new String[]{String.valueOf(shopId), Build.SERIAL}, new RowReader<Credentials>() {
                    @Override
                    public Credentials read(Cursor cursor) {
                        Credentials credentials = new Credentials();
                        credentials.setUsername(text(cursor, 0));
                        return credentials;
                    }
                });
        return owner == null ? new Credentials() : owner;
    }

    /**
     * The board's devices (shop_config namespace "device_list2@" + boardId): key = printer name,
     * value = THERMAL_PRINTER or LABEL_PRINTER.
     */
    public static List<KeyValuePair> loadDevices(int shopId, String boardId) {
        return list("SELECT cfg_key, cfg_value FROM shop_config WHERE shop_id = ? AND namespace = ? AND deleted = 0 ORDER BY id",
                new String[]{String.valueOf(shopId), "device_list2@" + boardId}, new RowReader<KeyValuePair>() {
                    @Override
                    public KeyValuePair read(Cursor cursor) {
                        KeyValuePair pair = new KeyValuePair();
                        pair.setKey(text(cursor, 0));
                        pair.setValue(text(cursor, 1));
                        return pair;
                    }
                });
    }

    /**
     * The printer of that name if it takes cmd, otherwise empty options (title "": not
     * configured); never null.
     */
    public static PrintOptions loadPrinter(int shopId, String cmd, String name) {
        PrintOptions printer = first("SELECT " + PRINTER_COLUMNS + " FROM printer_config WHERE shop_id = ? AND device_name = ? AND deleted = 0 AND "
                        + listed("cmds") + " ORDER BY id",
                args(new String[]{String.valueOf(shopId), name}, listedArgs(cmd)), PRINTER);
        return printer == null ? new PrintOptions() : printer;
    }

    /**
     * The shop's printers that the master reaches itself: every printer but the board's devices
     * (its device lists) and the handhelds' own printers.
     */
    public static List<PrintOptions> loadPrinterList(int shopId) {
        return list("SELECT " + PRINTER_COLUMNS + " FROM printer_config WHERE " + SHOP_PRINTERS + " ORDER BY id",
                shopPrinterArgs(shopId), PRINTER);
    }

    /**
     * Those of loadPrinterList's printers that take cmd and serve the area (areas "" = all).
     */
    public static List<PrintOptions> loadPrintersOfShop(int shopId, String cmd, String area) {
        return list("SELECT " + PRINTER_COLUMNS + " FROM printer_config WHERE " + SHOP_PRINTERS + " AND " + listed("cmds")
                        + " AND (areas = '' OR areas IS NULL OR " + listed("areas") + ") ORDER BY id",
                args(shopPrinterArgs(shopId), listedArgs(cmd), listedArgs(area)), PRINTER);
    }

    /**
     * The goods printer rules: text = goods id (Item.getSpec()), extra = printer name.
     */
    public static List<PrintCellInfo> loadGoodsPrinters(int shopId) {
        return list("SELECT goods_id, printer_name FROM goods_printer WHERE shop_id = ? AND deleted = 0 ORDER BY id",
                new String[]{String.valueOf(shopId)}, new RowReader<PrintCellInfo>() {
                    @Override
                    public PrintCellInfo read(Cursor cursor) {
                        PrintCellInfo rule = new PrintCellInfo();
                        rule.setText(text(cursor, 0));
                        rule.setExtra(text(cursor, 1));
                        return rule;
                    }
                });
    }

    /**
     * cashier_config print_serve_on_call: 1 prints held (serve-on-call) dishes on the kitchen
     * tickets too; 0 when unset.
     */
    public static int loadPrintServeOnCall() {
        String value = first("SELECT cfg_value FROM shop_config WHERE namespace = ? AND cfg_key = ? AND deleted = 0",
                new String[]{"cashier_config", "print_serve_on_call"}, new RowReader<String>() {
                    @Override
                    public String read(Cursor cursor) {
                        return text(cursor, 0);
                    }
                });
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static List<ScanSettings> loadAllPrintTemplates(int shopId) {
        return list("SELECT " + TEMPLATE_COLUMNS + " FROM print_template WHERE shop_id = ? AND deleted = 0 ORDER BY types, id",
                new String[]{String.valueOf(shopId)}, TEMPLATE);
    }

    public static List<ScanSettings> loadPrintTemplates() {
        return list("SELECT " + TEMPLATE_COLUMNS + " FROM print_template WHERE deleted = 0 ORDER BY types, id", null, TEMPLATE);
    }

    /**
     * The name of the area the order's table is in, "" when the order has no table.
     */
    public static String loadPositionArea(String orderId, int shopId) {
        String area = first("SELECT a.name FROM order_position op JOIN room_table rt ON rt.id = op.position_id"
                        + " JOIN area a ON a.id = rt.area_id WHERE op.orders_id = ? AND op.shop_id = ? AND op.deleted = 0 ORDER BY op.sequences",
                new String[]{orderId, String.valueOf(shopId)}, new RowReader<String>() {
                    @Override
                    public String read(Cursor cursor) {
                        return text(cursor, 0);
                    }
                });
        return area == null ? "" : area;
    }

    /**
     * The printer this POS device is tied to (pos_owner_config "printer" of the pos_owner id
     * user), which prints every table change and merge slip; "" when none.
     */
    public static String loadPositionNames(String user, int shopId) {
        String printer = first("SELECT cfg_value FROM pos_owner_config WHERE pos_owner_id = ? AND shop_id = ? AND cfg_key = ? AND deleted = 0",
                new String[]{user, String.valueOf(shopId), "printer"}, new RowReader<String>() {
                    @Override
                    public String read(Cursor cursor) {
                        return text(cursor, 0);
                    }
                });
        return printer == null ? "" : printer;
    }

    /**
     * Whether the printer name is configured (a titled printer_config row) and its device, the
     * part before "@", is on the board's device list (shop_config namespace).
     */
    public static boolean hasPrinterConfig(int shopId, String name, String namespace) {
        int at = name.indexOf('@');
        String device = at < 0 ? name : name.substring(0, at);
        return exists("SELECT id FROM printer_config WHERE shop_id = ? AND device_name = ? AND title <> '' AND deleted = 0",
                new String[]{String.valueOf(shopId), name})
                && exists("SELECT id FROM shop_config WHERE shop_id = ? AND namespace = ? AND cfg_key = ? AND deleted = 0",
                new String[]{String.valueOf(shopId), namespace, device});
    }

    /**
     * The goods made at a kitchen device (printer_config types 2) rather than on a printer.
     */
    public static List<String> loadGoodsPrinterIds() {
        return list("SELECT DISTINCT gp.goods_id FROM goods_printer gp JOIN printer_config pc ON pc.device_name = gp.printer_name"
                        + " AND pc.shop_id = gp.shop_id WHERE pc.types = ? AND gp.deleted = 0 AND pc.deleted = 0",
                new String[]{"2"}, new RowReader<String>() {
                    @Override
                    public String read(Cursor cursor) {
                        return text(cursor, 0);
                    }
                });
    }

    private static final String PRINTER_COLUMNS =
            "device_name, title, model, paper, areas, templates, cut_mode, beep, bottom_margin";

    /**
     * A printer_config row as PrintManager reads it: subtitle = name, title = configured when not
     * empty, margin = paper code, duplex = areas, footer = {"template id": copies}, copies = cut
     * mode, colorMode = beep ("true"/"false"), quality = bottom margin.
     */
    private static final RowReader<PrintOptions> PRINTER = new RowReader<PrintOptions>() {
        @Override
        public PrintOptions read(Cursor cursor) {
            PrintOptions printer = new PrintOptions();
            printer.setSubtitle(text(cursor, 0));
            printer.setTitle(text(cursor, 1));
            printer.setPrinterModel(text(cursor, 2));
            printer.setMargin(cursor.getInt(3));
            printer.setDuplex(text(cursor, 4));
            printer.setFooter(text(cursor, 5));
            printer.setCopies(cursor.getInt(6));
            printer.setColorMode(cursor.getInt(7) == 1 ? "true" : "false");
            printer.setQuality(String.valueOf(cursor.getInt(8)));
            return printer;
        }
    };

    private static final String SHOP_PRINTERS = "shop_id = ? AND deleted = 0 AND device_name NOT LIKE ?"
            + " AND device_name NOT IN (SELECT cfg_key FROM shop_config WHERE shop_id = ? AND namespace LIKE ? AND deleted = 0)";

    private static String[] shopPrinterArgs(int shopId) {
        return new String[]{String.valueOf(shopId), "内置打印机@%", String.valueOf(shopId), "device_list2@%"};
    }

    private static final String TEMPLATE_COLUMNS = "id, types, title, paper_width, send_mode, content";

    /**
     * A print_template row as PrintManager reads it: name = id (the key in a printer's
     * templates), timeout = type, location = document title, description = {"paper width": 1},
     * port = paper width, retryCount = send mode, protocol = the template JSON.
     */
    private static final RowReader<ScanSettings> TEMPLATE = new RowReader<ScanSettings>() {
        @Override
        public ScanSettings read(Cursor cursor) {
            ScanSettings template = new ScanSettings();
            template.setName(text(cursor, 0));
            template.setTimeout(cursor.getInt(1));
            template.setLocation(text(cursor, 2));
            template.setPort(cursor.getInt(3));
            template.setDescription("{\"" + cursor.getInt(3) + "\":1}");
            template.setRetryCount(cursor.getInt(4));
            template.setProtocol(text(cursor, 5));
            return template;
        }
    };

    private static String text(Cursor cursor, int column) {
        String value = cursor.getString(column);
        return value == null ? "" : value;
    }

    /**
     * A condition that the comma-separated list in column holds one value; listedArgs gives its
     * four arguments.
     */
    private static String listed(String column) {
        return "(" + column + " = ? OR " + column + " LIKE ? OR " + column + " LIKE ? OR " + column + " LIKE ?)";
    }

    private static String[] listedArgs(String value) {
        return new String[]{value, value + ",%", "%," + value, "%," + value + ",%"};
    }

    private static String[] args(String[]... parts) {
        int size = 0;
        for (String[] part : parts) {
            size += part.length;
        }
        String[] all = new String[size];
        int i = 0;
        for (String[] part : parts) {
            System.arraycopy(part, 0, all, i, part.length);
            i += part.length;
        }
        return all;
    }
}
