package cn.dradeno.like3phone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.like3phone.bean.AppSettings;
import cn.dradeno.like3phone.bean.Credentials;
import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.KeyValuePair;
import cn.dradeno.like3phone.bean.Option;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.PrintOptions;
import cn.dradeno.like3phone.bean.PrinterConfig;
import cn.dradeno.like3phone.bean.PrinterStatus;
import cn.dradeno.like3phone.bean.ScanSettings;
import cn.dradeno.like3phone.bean.Surcharge;
import cn.dradeno.like3phone.bean.UserSession;
import cn.dradeno.like3phone.bean.book.BookDetail;
import cn.dradeno.like3phone.bean.book.BookOrder;
import cn.dradeno.like3phone.bean.book.ComboItem;
import cn.dradeno.like3phone.bean.book.EmptyItem;
import cn.dradeno.like3phone.bean.book.GoodsBase;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.book.Section;
import cn.dradeno.like3phone.bean.book.ShelfGroup;
import cn.dradeno.like3phone.bean.printBean.ShopData;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.PriceRange;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Variant;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.print.PrintCellInfo;
import cn.dradeno.like3phone.shopconfig.ConfigItem;
import cn.dradeno.like3phone.shopconfig.ShopConfigDefaults;
import cn.dradeno.like3phone.slot.SlotStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        // Only the first binding row counts. This reads the device's own SQLite, not
        // DatabaseManager's database.
        Cursor cursor = database.rawQuery("SELECT shop_id, shop_name, ip, c_id FROM facility_binding LIMIT 1", null);
        try {
            if (cursor.moveToFirst()) {
                binding.put("shopId", cursor.getInt(0));
                binding.put("shopName", cursor.getString(1));
                binding.put("ip", cursor.getString(2));
                // A NULL c_id is stored as "", so a bound device never has a null cId.
                binding.put("cId", cursor.getString(3) == null ? "" : cursor.getString(3));
            }
        } finally {
            // Closed in finally, so a failing getter does not leak the cursor.
            cursor.close();
        }
        return binding;
    }

    /**
     * Everything except the binding goes through this database. loadFacilityBinding reads the
     * device's own SQLite instead.
     */
    private static DbHelper db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    /**
     * Each row's reader result goes into the mapper's items, which getItems returns, so mapRow
     * itself returns null. Readers typed Void fill outside maps and leave a list of nulls.
     */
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

    /**
     * Every row the query returns is read and mapped, but only the first is kept. Which row wins
     * therefore depends on the query's ORDER BY.
     */
    private static <T> T first(String sql, String[] args, RowReader<T> reader) {
        List<T> rows = list(sql, args, reader);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The reader ignores the columns and returns 1, so a matching row counts even when its
     * selected column is NULL.
     */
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

    /**
     * There is no shop condition: a staff of any shop in the database with this number and
     * password hash is found.
     */
    public static DeviceInfo loadStaffLogin(String number, String passwordHash) {
        return first("SELECT id, name, number FROM staff WHERE number = ? AND password = ? AND deleted = 0",
                new String[]{number, passwordHash}, STAFF);
    }

    public static boolean allowsMobile(String staffId) {
        return exists("SELECT id FROM staff WHERE id = ? AND allow_mobile = 1 AND deleted = 0", new String[]{staffId});
    }

    /**
     * The refund right is one fixed right_id, checked per staff id.
     */
    public static boolean hasRefundRight(String staffId) {
        return exists("SELECT id FROM staff_right WHERE staff_id = ? AND right_id = ? AND deleted = 0",
                new String[]{staffId, "LK3_FT_REFUND"});
    }

    /**
     * The newest schema statement the replica has run, 0 before the first schema sync.
     */
    public static int queryMaxSchemaId(DbHelper helper) {
        // MAX on an empty table still returns one row holding NULL, so moveToFirst succeeds and
        // the 0 comes from getInt on that NULL. This reads the helper passed in, not db().
        Cursor cursor = helper.rawQuery("SELECT MAX(id) FROM like_schema", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // ---- shop, tables and orders ----

    /**
     * The shop this device is bound to; the queries without a shop parameter read that shop.
     */
    private static int boundShopId() {
        // Re-reads facility_binding on every call, so each config or menu read costs an extra
        // query. Returns 0 when the device is not bound. The cast holds because
        // loadFacilityBinding stores shopId from getInt.
        Object shopId = loadFacilityBinding(DatabaseHelper.getInstance().getWritableDatabase()).get("shopId");
        return shopId == null ? 0 : (Integer) shopId;
    }

    private static String config(String namespace, String key) {
        return ShopConfigDefaults.loadConfig(db(), boundShopId(), namespace, key).getValue();
    }

    private static int intConfig(String namespace, String key) {
        try {
            // trim lets " 1" parse. Empty or non-numeric values give 0.
            return Integer.parseInt(config(namespace, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "?, ?, ?" for n values.
     */
    private static String placeholders(int n) {
        // Example: n = 3 gives "?, ?, ?". n = 0 gives "", which would build "IN ()", so every
        // caller returns early on an empty list.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    public static boolean allowsExchangeTable() {
        // Only the exact text "1" enables it; " 1" or "true" do not.
        return "1".equals(config("cashier_config", "allow_exchange_table"));
    }

    public static int loadOrderFlow() {
        return intConfig("cashier_config", "order_flow");
    }

    public static int loadAckAtOnce() {
        return intConfig("cashier_config", "ack_at_once");
    }

    public static int loadCloseAfterAccount() {
        return intConfig("cashier_config", "collect_money_at_once");
    }

    public static int loadSetScale() {
        return intConfig("cashier_config", "set_scale");
    }

    private static List<AppSettings> loadPresetReasons(int type) {
        // The reason text lands in language. Reasons come in sort order, with ties broken by id.
        return list("SELECT content FROM reason WHERE shop_id = ? AND types = ? AND deleted = 0 ORDER BY sort, id",
                new String[]{String.valueOf(boundShopId()), String.valueOf(type)}, new RowReader<AppSettings>() {
                    @Override
                    public AppSettings read(Cursor cursor) {
                        AppSettings reason = new AppSettings();
                        reason.setLanguage(cursor.getString(0));
                        return reason;
                    }
                });
    }

    /**
     * The preset remarks of an order.
     */
    public static List<AppSettings> loadPresetReasonsOfType6() {
        return loadPresetReasons(6);
    }

    /**
     * The preset reasons for refusing an order.
     */
    public static List<AppSettings> loadPresetReasonsOfType0() {
        return loadPresetReasons(0);
    }

    /**
     * The preset reasons for returning a dish.
     */
    public static List<AppSettings> loadPresetReasonsOfType1() {
        return loadPresetReasons(1);
    }

    public static ShopData getShop(int shopId) {
        return first("SELECT name FROM shop WHERE id = ? AND deleted = 0", new String[]{String.valueOf(shopId)},
                new RowReader<ShopData>() {
                    @Override
                    public ShopData read(Cursor cursor) {
                        ShopData shop = new ShopData();
                        shop.setName(cursor.getString(0));
                        return shop;
                    }
                });
    }

    /**
     * The shop's payment methods; serialNumber holds the name, which picks the icon.
     */
    public static List<PrinterStatus> loadPaymentMethods(int shopId) {
        return list("SELECT id, name, types FROM payment_method WHERE shop_id = ? AND deleted = 0 ORDER BY sort, id",
                new String[]{String.valueOf(shopId)}, new RowReader<PrinterStatus>() {
                    @Override
                    public PrinterStatus read(Cursor cursor) {
                        PrinterStatus method = new PrinterStatus();
                        method.setModel(cursor.getString(0));
                        method.setSerialNumber(cursor.getString(1));
                        method.setStatus(cursor.getInt(2));
                        return method;
                    }
                });
    }

    /**
     * The order tag groups with their preset tags: group name = id, type = label, level = kind (0
     * pick any, 1 pick one, 2 text, 3 number, 4 date).
     */
    public static List<ShelfGroup> loadTagGroups(int shopId) {
        final Map<String, ShelfGroup> groups = new LinkedHashMap<>();
        // A LinkedHashMap keyed by group id keeps the groups in sort order for the returned list.
        for (ShelfGroup group : list("SELECT id, name, types FROM tag_group WHERE shop_id = ? AND target_type = 2 AND deleted = 0 ORDER BY sort, id",
                new String[]{String.valueOf(shopId)}, new RowReader<ShelfGroup>() {
                    @Override
                    public ShelfGroup read(Cursor cursor) {
                        ShelfGroup group = new ShelfGroup();
                        group.setName(cursor.getString(0));
                        group.setType(cursor.getString(1));
                        group.setLevel(cursor.getInt(2));
                        return group;
                    }
                })) {
            groups.put(group.getName(), group);
        }
        // Returning here keeps the next query from being built with an empty IN list.
        if (groups.isEmpty()) {
            return new ArrayList<>(groups.values());
        }
        List<String> args = new ArrayList<>(groups.keySet());
        // Only pick-any and pick-one groups (types 0 and 1) get preset tags, so text, number and
        // date groups come back with no entries. description and url both carry the tag text, and
        // order carries the group's kind.
        list("SELECT t.id, t.tag_group_id, t.value_text, g.types FROM tag t JOIN tag_group g ON g.id = t.tag_group_id"
                        + " WHERE t.deleted = 0 AND g.types IN (0, 1) AND t.tag_group_id IN (" + placeholders(args.size()) + ") ORDER BY t.id",
                args.toArray(new String[0]), new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        Section tag = new Section();
                        tag.setName(cursor.getString(0));
                        tag.setSlug(cursor.getString(1));
                        tag.setDescription(cursor.getString(2));
                        tag.setUrl(cursor.getString(2));
                        tag.setOrder(cursor.getInt(3));
                        // Never null, because the IN list is exactly the map's keys.
                        groups.get(cursor.getString(1)).getEntries().add(tag);
                        return null;
                    }
                });
        return new ArrayList<>(groups.values());
    }

    /**
     * Each staff's rights (LK3_FT_*), by staff id.
     */
    public static Map<String, List<String>> loadStaffRights() {
        // A staff member with no rights is absent from the map rather than mapped to an empty
        // list.
        final Map<String, List<String>> rights = new HashMap<>();
        list("SELECT staff_id, right_id FROM staff_right WHERE shop_id = ? AND deleted = 0",
                new String[]{String.valueOf(boundShopId())}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        List<String> staffRights = rights.get(cursor.getString(0));
                        if (staffRights == null) {
                            staffRights = new ArrayList<>();
                            rights.put(cursor.getString(0), staffRights);
                        }
                        staffRights.add(cursor.getString(1));
                        return null;
                    }
                });
        return rights;
    }

    /**
     * The areas of the shop: name = area id (Order.getAreaName), path = the name shown, priority
     * = the number of its tables.
     */
    public static void loadAreas(int shopId, List<DeviceConfig> out) {
        // The table count is a subquery per area and leaves out deleted tables.
        out.addAll(list("SELECT a.id, a.name, (SELECT COUNT(*) FROM room_table t WHERE t.area_id = a.id AND t.deleted = 0)"
                        + " FROM area a WHERE a.shop_id = ? AND a.deleted = 0 ORDER BY a.sort, a.id",
                new String[]{String.valueOf(shopId)}, new RowReader<DeviceConfig>() {
                    @Override
                    public DeviceConfig read(Cursor cursor) {
                        DeviceConfig area = new DeviceConfig();
                        area.setName(cursor.getString(0));
                        area.setPath(cursor.getString(1));
                        area.setPriority(cursor.getInt(2));
                        return area;
                    }
                }));
    }

    /**
     * readOrder reads these 20 columns by offset, so their order here and its setters must change
     * together. loadPositions places them after 6 position columns.
     */
    private static final String ORDER_COLUMNS = "o.id, o.shop_id, o.order_num, o.order_type, o.order_src, o.order_sub_src,"
            + " o.heads, o.create_time, o.order_date, o.service_time_slot, o.cust_name, o.mobile, o.remark, o.status,"
            + " o.total, o.amount, o.book_time, o.close_time, o.ext_order_num, o.member_id";

    /**
     * An order row read with ORDER_COLUMNS starting at column from.
     */
    private static BookDetail readOrder(Cursor cursor, int from) {
        BookDetail order = new BookDetail();
        order.setSummary(cursor.getString(from));
        order.setRank(cursor.getInt(from + 1));
        order.setNote(cursor.getString(from + 2));
        order.setTotal(cursor.getInt(from + 3));
        order.setDepth(cursor.getInt(from + 4));
        order.setSubtitle(cursor.getString(from + 5));
        order.setYear(cursor.getInt(from + 6));
        order.setVolume(cursor.getInt(from + 7));
        order.setHeight(cursor.getInt(from + 8));
        order.setCopies(cursor.getInt(from + 9));
        order.setAuthor(cursor.getString(from + 10));
        order.setPublisher(cursor.getString(from + 11));
        order.setCode(cursor.getString(from + 12));
        order.setPageCount(cursor.getInt(from + 13));
        order.setRating(cursor.getDouble(from + 14));
        order.setPrice(cursor.getDouble(from + 15));
        order.setWeight(cursor.getInt(from + 16));
        order.setWidth(cursor.getInt(from + 17));
        order.setTitle(cursor.getString(from + 18));
        order.setLanguage(cursor.getString(from + 19));
        return order;
    }

    /**
     * Adds the sub-orders (one_order rows, oldest first) of the given orders as their chapters.
     */
    private static void loadChapters(final Map<String, BookDetail> orders) {
        // Guards the IN list, since with no orders there is nothing to attach.
        if (orders.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>(orders.keySet());
        list("SELECT id, shop_id, order_id, total, receivable, status, create_time, order_src FROM one_order"
                        + " WHERE deleted = 0 AND order_id IN (" + placeholders(ids.size()) + ") ORDER BY create_time, id",
                ids.toArray(new String[0]), new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        GoodsBase chapter = new GoodsBase();
                        chapter.setName(cursor.getString(0));
                        chapter.setRank(cursor.getInt(1));
                        chapter.setNote(cursor.getString(2));
                        chapter.setPrice(cursor.getDouble(3));
                        chapter.setCost(cursor.getDouble(4));
                        chapter.setCount(cursor.getInt(5));
                        chapter.setStock(cursor.getInt(6));
                        chapter.setSize(cursor.getInt(7));
                        // The IN list holds exactly the map's keys, so the lookup always finds the
                        // order.
                        orders.get(cursor.getString(2)).getChapters().add(chapter);
                        return null;
                    }
                });
    }

    /**
     * The orders that stand on tables now: not deleted and not closed or used up (status 99),
     * each with the position (table) it stands at.
     */
    private static List<BookOrder> loadPositions(String where, String[] args) {
        // An order spanning several tables is read from its first row only. Its later rows reuse
        // that object, so every position of the order points at the same BookDetail.
        final Map<String, BookDetail> orders = new HashMap<>();
        // Position columns 0 to 5 come first, which is why readOrder starts at 6.
        List<BookOrder> positions = list("SELECT p.id, p.orders_id, p.shop_id, p.position_name, p.position_id, p.sequences, " + ORDER_COLUMNS
                        + " FROM order_position p JOIN orders o ON o.id = p.orders_id"
                        + " WHERE p.deleted = 0 AND o.deleted = 0 AND o.status <> 99 AND " + where + " ORDER BY p.sequences, p.id",
                args, new RowReader<BookOrder>() {
                    @Override
                    public BookOrder read(Cursor cursor) {
                        BookOrder position = new BookOrder();
                        position.setName(cursor.getString(0));
                        position.setCode(cursor.getString(1));
                        position.setCount(cursor.getInt(2));
                        position.setDetail(cursor.getString(3));
                        position.setLabel(cursor.getString(4));
                        position.setQuantity(cursor.getInt(5));
                        BookDetail order = orders.get(position.getCode());
                        if (order == null) {
                            order = readOrder(cursor, 6);
                            orders.put(order.getSummary(), order);
                        }
                        // Every position of one order shares one BookDetail, so edition ends up as
                        // the table of whichever of its positions this query returned last.
                        order.setEdition(position.getLabel());
                        position.setOption(order);
                        return position;
                    }
                });
        // Chapters are read in one query after all positions, once per order.
        loadChapters(orders);
        return positions;
    }

    /**
     * The shop's tables with what stands on them. cap: 0 free, 1 locked, 2 booked, 3 one order,
     * 4 one order over several tables, 5 several orders, 6 several orders one of which covers
     * several tables; level = the number of orders on it, sequence = the most tables one of them
     * covers. Bookings count once their time is within the current slot.
     */
    public static void loadRoomTables(int shopId, SlotStatus slot, List<Order> out, FileLogger logger) {
        List<Order> tables = list("SELECT id, name, area_id, types, status FROM room_table WHERE shop_id = ? AND deleted = 0 ORDER BY sort, id",
                new String[]{String.valueOf(shopId)}, new RowReader<Order>() {
                    @Override
                    public Order read(Cursor cursor) {
                        Order table = new Order();
                        table.setLabel(cursor.getString(0));
                        table.setRemark(cursor.getString(1));
                        table.setAreaName(cursor.getString(2));
                        table.setLimit(cursor.getInt(3));
                        // Only room_table status 1 starts a table as locked; every other status
                        // starts it at 0.
                        table.setCap(cursor.getInt(4) == 1 ? 1 : 0);
                        return table;
                    }
                });
        // A lock row marks its table locked too. Lock rows for tables not in the list change
        // nothing.
        for (String locked : list("SELECT room_table_id FROM room_table_locked WHERE shop_id = ? AND deleted = 0",
                new String[]{String.valueOf(shopId)}, STRING)) {
            for (Order table : tables) {
                if (table.getLabel().equals(locked)) {
                    table.setCap(1);
                }
            }
        }
        List<BookOrder> positions = loadPositions("p.shop_id = ?", new String[]{String.valueOf(shopId)});
        // This is counted over the whole shop's positions before the per-table pass. So span is
        // the number of positions the order has anywhere, not only at this table.
        Map<String, Integer> tablesOfOrder = new HashMap<>();
        for (BookOrder position : positions) {
            Integer n = tablesOfOrder.get(position.getCode());
            tablesOfOrder.put(position.getCode(), n == null ? 1 : n + 1);
        }
        for (Order table : tables) {
            int orders = 0;
            int span = 0;
            boolean booked = false;
            for (BookOrder position : positions) {
                if (!position.getLabel().equals(table.getLabel())) {
                    continue;
                }
                BookDetail order = position.getOption();
                // Order type 10 is a booking. It shows on the table once its book time is before
                // the slot's current time, and always when slot is null. It never counts toward
                // level, sequence or the occupied caps.
                if (order.getTotal() == 10) {
                    if (slot == null || order.getWeight() < slot.getCurrentTime()) {
                        booked = true;
                        table.getItems().add(position);
                    }
                    continue;
                }
                table.getItems().add(position);
                orders++;
                span = Math.max(span, tablesOfOrder.get(position.getCode()));
            }
            table.setLevel(orders);
            table.setSequence(span);
            // The occupied caps override a lock from room_table or room_table_locked. A booking
            // sets 2 only on a table that is neither locked nor occupied. Example: two orders, one
            // covering 3 tables, give level 2, sequence 3, cap 6.
            if (orders == 1) {
                table.setCap(span > 1 ? 4 : 3);
            } else if (orders > 1) {
                table.setCap(span > 1 ? 6 : 5);
            } else if (booked && table.getCap() == 0) {
                table.setCap(2);
            }
        }
        logger.appendLine("loadRoomTables: " + tables.size() + " tables, " + positions.size() + " positions");
        // out is replaced only after every read has succeeded, so a failing query leaves the
        // caller's list as it was.
        out.clear();
        out.addAll(tables);
    }

    public static Order loadRoomTable(String tableId, int shopId) {
        List<Order> tables = new ArrayList<>();
        // Reads every table of the shop to find one, and passes no slot, so every booking at the
        // table shows regardless of its time.
        loadRoomTables(shopId, null, tables, new FileLogger("LikePhone.PosDataQuery"));
        for (Order table : tables) {
            if (table.getLabel().equals(tableId)) {
                return table;
            }
        }
        return null;
    }

    /**
     * An order with its sub-orders and tags, whatever its state; null when there is none.
     */
    public static BookDetail loadOrder(String orderId) {
        BookDetail order = first("SELECT " + ORDER_COLUMNS + " FROM orders o WHERE o.id = ? AND o.deleted = 0",
                new String[]{orderId}, new RowReader<BookDetail>() {
                    @Override
                    public BookDetail read(Cursor cursor) {
                        return readOrder(cursor, 0);
                    }
                });
        if (order == null) {
            return null;
        }
        // loadChapters only reads the map, so an immutable single-entry map is enough.
        loadChapters(Collections.singletonMap(orderId, order));
        final List<Section> tags = new ArrayList<>();
        // Unlike loadTagGroups, tags of every group kind are read here, ordered by the group's
        // sort.
        list("SELECT t.id, g.id, t.value_text, t.value_number, t.value_date, g.types, x.id FROM tagging x"
                        + " JOIN tag t ON t.id = x.tag_id JOIN tag_group g ON g.id = t.tag_group_id"
                        + " WHERE x.target_id = ? AND x.target_type = 2 AND x.deleted = 0 ORDER BY g.sort, t.id",
                new String[]{orderId}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        Section tag = new Section();
                        tag.setName(cursor.getString(0));
                        tag.setSlug(cursor.getString(1));
                        tag.setDescription(cursor.getString(2));
                        tag.setUrl(cursor.getString(2));
                        tag.setDistance(cursor.getDouble(3));
                        String date = cursor.getString(4);
                        // The dashes are removed and the rest is parsed, so a yyyy-MM-dd value
                        // becomes the number yyyyMMdd. Any other non-digit makes parseInt throw.
                        tag.setMinutes(date == null || date.isEmpty() ? 0 : Integer.parseInt(date.replace("-", "")));
                        tag.setOrder(cursor.getInt(5));
                        // hint carries the tagging row id, separate from the tag id kept in name.
                        tag.setHint(cursor.getString(6));
                        tag.setEnabled(true);
                        tags.add(tag);
                        return null;
                    }
                });
        order.setReviews(tags);
        return order;
    }

    /**
     * Whether an order (not a booking) stands at the table.
     */
    public static boolean hasOrderAtPosition(String tableId) {
        // Loads full positions with their orders and chapters just to test the table. A booking
        // alone gives false.
        for (BookOrder position : loadPositions("p.position_id = ?", new String[]{tableId})) {
            if (position.getOption().getTotal() != 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * How many orders (not bookings) stand at the table.
     */
    public static int countPositionOrders(String tableId) {
        int count = 0;
        for (BookOrder position : loadPositions("p.position_id = ?", new String[]{tableId})) {
            if (position.getOption().getTotal() != 10) {
                count++;
            }
        }
        return count;
    }

    /**
     * The names of the tables the order stands at.
     */
    public static List<String> loadOrderPositionNames(String orderId) {
        return list("SELECT position_name FROM order_position WHERE orders_id = ? AND deleted = 0 ORDER BY sequences, id",
                new String[]{orderId}, STRING);
    }

    /**
     * The tables the order stands at: username = position id, token = table name.
     */
    public static List<UserSession> loadPositionNames(String orderId) {
        return list("SELECT id, position_name FROM order_position WHERE orders_id = ? AND deleted = 0 ORDER BY sequences, id",
                new String[]{orderId}, new RowReader<UserSession>() {
                    @Override
                    public UserSession read(Cursor cursor) {
                        UserSession position = new UserSession();
                        position.setUsername(cursor.getString(0));
                        position.setToken(cursor.getString(1));
                        return position;
                    }
                });
    }

    /**
     * Used only inside method bodies, so declaring it after them does not matter for static
     * initialization; the same holds for PRINTER and TEMPLATE.
     */
    private static final RowReader<String> STRING = new RowReader<String>() {
        @Override
        public String read(Cursor cursor) {
            return cursor.getString(0);
        }
    };

    // ---- order items ----

    private static final String ITEM_COLUMNS = "id, shop_id, parent_id, one_order_id, types, item_id, item_name, category_name,"
            + " code, cost, price, display_price, final_price, surcharge_price, unit, division_id, counts, serve_on_call,"
            + " remark, data, core_item_id";

    /**
     * Reads ITEM_COLUMNS' 21 columns by index, so a change to that list must shift the indexes
     * here in step.
     */
    private static final RowReader<Item> ITEM = new RowReader<Item>() {
        @Override
        public Item read(Cursor cursor) {
            // combo lines and their entries are GoodsItem, separators EmptyItem, goods lines and
            // options ComboItem, as the order screens build them
            int types = cursor.getInt(4);
            // Types 30 and 41 build a GoodsItem, type 1 an EmptyItem, and every other type a
            // ComboItem. level keeps the raw type.
            Item item = types == 30 || types == 41 ? new GoodsItem() : types == 1 ? new EmptyItem() : new ComboItem();
            item.setKey(cursor.getString(0));
            item.setRank(cursor.getInt(1));
            // Parent id, remark and core item id turn NULL into "", while memo, note and printName
            // keep NULL.
            item.setComment(cursor.getString(2) == null ? "" : cursor.getString(2));
            item.setMemo(cursor.getString(3));
            item.setLevel(cursor.getInt(4));
            item.setName(cursor.getString(5));
            item.setCaption(cursor.getString(6));
            item.setExtra(cursor.getString(7));
            item.setTitle(cursor.getString(8));
            item.setWeight(cursor.getDouble(9));
            item.setLength(cursor.getDouble(10));
            item.setHeight(cursor.getDouble(11));
            item.setWidth(cursor.getDouble(12));
            item.setOffset(cursor.getDouble(13));
            item.setPriority(cursor.getInt(14));
            item.setNote(cursor.getString(15));
            item.setScale(cursor.getDouble(16));
            item.setQuantity(cursor.getInt(17));
            item.setDetail(cursor.getString(18) == null ? "" : cursor.getString(18));
            item.setPrintName(cursor.getString(19));
            item.setRemark(cursor.getString(20) == null ? "" : cursor.getString(20));
            return item;
        }
    };

    /**
     * The lines of the sub-orders: the top lines and the gift marks (96), not their parts.
     */
    public static List<Item> loadOrderItems(List<String> chapterIds) {
        if (chapterIds.isEmpty()) {
            return new ArrayList<>();
        }
        // A top line has a NULL or empty parent. Gift marks (96) come along even though they have
        // a parent, and ORDER BY group_seq keeps the lines of one placing together.
        return list("SELECT " + ITEM_COLUMNS + " FROM order_item WHERE deleted = 0 AND one_order_id IN ("
                        + placeholders(chapterIds.size()) + ") AND (parent_id IS NULL OR parent_id = '' OR types = 96)"
                        + " ORDER BY group_seq, id",
                chapterIds.toArray(new String[0]), ITEM);
    }

    /**
     * The parts (combo sections, options) of the given lines.
     */
    public static List<Item> loadChildOrderItems(List<String> parentIds) {
        if (parentIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Excluding 96 keeps the gift marks, already returned by loadOrderItems, from coming back
        // as parts.
        return list("SELECT " + ITEM_COLUMNS + " FROM order_item WHERE deleted = 0 AND types <> 96 AND parent_id IN ("
                        + placeholders(parentIds.size()) + ") ORDER BY group_seq, id",
                parentIds.toArray(new String[0]), ITEM);
    }

    /**
     * Who did what to the sub-orders and lines, by the sub-order or line id: port = type (21
     * placed, 24 cashed …), ipAddress = that id, location = the staff's name, timeout = when.
     */
    public static Map<String, List<PrinterConfig>> loadStaffPerformance(List<String> chapterIds, List<String> itemIds) {
        final Map<String, List<PrinterConfig>> records = new HashMap<>();
        // Sub-order and line ids share one IN list and one map, so records of both kinds land
        // under their object_id side by side.
        List<String> ids = new ArrayList<>(chapterIds);
        ids.addAll(itemIds);
        if (ids.isEmpty()) {
            return records;
        }
        list("SELECT type, object_id, staff_name, op_time FROM staff_performance WHERE deleted = 0 AND object_id IN ("
                        + placeholders(ids.size()) + ") ORDER BY op_time, id",
                ids.toArray(new String[0]), new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        PrinterConfig record = new PrinterConfig();
                        record.setPort(cursor.getInt(0));
                        record.setIpAddress(cursor.getString(1));
                        record.setLocation(cursor.getString(2));
                        record.setTimeout(cursor.getInt(3));
                        List<PrinterConfig> list = records.get(record.getIpAddress());
                        if (list == null) {
                            list = new ArrayList<>();
                            records.put(record.getIpAddress(), list);
                        }
                        list.add(record);
                        return null;
                    }
                });
        return records;
    }

    /**
     * The highest group sequence of the order's lines, 0 before the first.
     */
    public static int maxGroupSeq(String orderId) {
        // MAX over no matching lines still yields one row holding NULL, which getInt reads as 0
        // here. The null branch covers first finding no row at all.
        Integer max = first("SELECT MAX(i.group_seq) FROM order_item i JOIN one_order c ON c.id = i.one_order_id"
                        + " WHERE c.order_id = ? AND i.deleted = 0",
                new String[]{orderId}, new RowReader<Integer>() {
                    @Override
                    public Integer read(Cursor cursor) {
                        return cursor.getInt(0);
                    }
                });
        return max == null ? 0 : max;
    }

    // ---- stock of the order lines ----

    /**
     * Sku id to the id of its row in table, for the given skus (and, for sku_soldout, of the
     * business day starting at dayStart).
     */
    private static Map<String, String> rowIdsBySku(String table, List<String> skuIds, String extraWhere, String... extraArgs) {
        // Sku ids come first, then extraArgs, matching the IN list followed by extraWhere. A sku
        // with several rows keeps whichever row the query returns last.
        final Map<String, String> ids = new HashMap<>();
        if (skuIds.isEmpty()) {
            return ids;
        }
        List<String> args = new ArrayList<>(skuIds);
        Collections.addAll(args, extraArgs);
        list("SELECT sku_id, id FROM " + table + " WHERE deleted = 0 AND sku_id IN (" + placeholders(skuIds.size()) + ")"
                + extraWhere, args.toArray(new String[0]), new RowReader<Void>() {
            @Override
            public Void read(Cursor cursor) {
                ids.put(cursor.getString(0), cursor.getString(1));
                return null;
            }
        });
        return ids;
    }

    /**
     * The stock row of each sku that keeps one.
     */
    public static Map<String, String> queryStockIds(List<String> skuIds) {
        return rowIdsBySku("sku_stock", skuIds, "");
    }

    /**
     * The sold-out countdown row of each sku, for the business day that starts at dayStart
     * (seconds).
     */
    public static Map<String, String> querySoldoutIds(List<String> skuIds, int dayStart) {
        // extraWhere needs its own leading space, as it is appended right after the IN list.
        return rowIdsBySku("sku_soldout", skuIds, " AND sold_time >= ?", String.valueOf(dayStart));
    }

    /**
     * What limits each sku: featured = its stock is traced, stockQty = the stock left and
     * minPrice = the quantity sold off it (0, as placing takes it off the stock), size = what is
     * left before it is sold out today (Integer.MIN_VALUE without a countdown).
     */
    public static Map<String, Listing> loadSkuStocksAndSoldOut(List<String> skuIds, int dayStart) {
        final Map<String, Listing> skus = new HashMap<>();
        if (skuIds.isEmpty()) {
            return skus;
        }
        // One placeholder string serves both queries, since both take the same sku ids first.
        String in = placeholders(skuIds.size());
        list("SELECT v.sku_id, v.trace_stock, (SELECT MIN(s.stock) FROM sku_stock s WHERE s.sku_id = v.sku_id AND s.deleted = 0)"
                        + " FROM v_product v WHERE v.sku_id IN (" + in + ")",
                skuIds.toArray(new String[0]), new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        Listing sku = new Listing();
                        sku.setName2(cursor.getString(0));
                        sku.setFeatured(cursor.getInt(1) == 1);
                        // Stock is set only when the sku traces stock and has a live sku_stock
                        // row. MIN takes the lowest when there are several.
                        if (sku.getFeatured() && !cursor.isNull(2)) {
                            sku.setStockQty(cursor.getDouble(2));
                            sku.setMinPrice(0.0);
                        }
                        skus.put(sku.getName2(), sku);
                        return null;
                    }
                });
        List<String> args = new ArrayList<>(skuIds);
        args.add(String.valueOf(dayStart));
        list("SELECT sku_id, soldout_countdown FROM sku_soldout WHERE deleted = 0 AND sku_id IN (" + in + ") AND sold_time >= ?",
                args.toArray(new String[0]), new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        Listing sku = skus.get(cursor.getString(0));
                        // Countdowns of skus with no v_product row are dropped. Several countdown
                        // rows of one sku leave the last one read.
                        if (sku != null) {
                            sku.setSize(cursor.getInt(1));
                        }
                        return null;
                    }
                });
        return skus;
    }

    /**
     * The type (10, 20, 30, …) of each goods.
     */
    public static Map<String, Integer> loadGoodsTypes(List<String> goodsIds) {
        final Map<String, Integer> types = new HashMap<>();
        if (goodsIds.isEmpty()) {
            return types;
        }
        // There is no deleted filter, so deleted goods still report their type.
        list("SELECT id, types FROM goods WHERE id IN (" + placeholders(goodsIds.size()) + ")",
                goodsIds.toArray(new String[0]), new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        types.put(cursor.getString(0), cursor.getInt(1));
                        return null;
                    }
                });
        return types;
    }

    /**
     * condition is spliced into the SQL and takes no arguments of its own; the ids fill the IN
     * list.
     */
    private static List<String> lineIds(List<String> ids, String condition) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return list("SELECT id FROM order_item WHERE deleted = 0 AND " + condition + " AND id IN (" + placeholders(ids.size()) + ")",
                ids.toArray(new String[0]), STRING);
    }

    /**
     * Of the given order lines, those the kitchen takes now: stored and not held.
     */
    public static List<String> queryAllowedItemIds(List<String> lineIds) {
        return lineIds(lineIds, "serve_on_call = 0");
    }

    /**
     * Of the given order lines, those held back (served on call).
     */
    public static List<String> queryExcludedItemIds(List<String> lineIds) {
        return lineIds(lineIds, "serve_on_call = 1");
    }

    /**
     * The stored order lines of the given skus, each with the captions of its options as labels;
     * a part's remark names the line it belongs to.
     */
    public static List<ComboItem> queryItemsByNames(List<String> skuIds) {
        if (skuIds.isEmpty()) {
            return new ArrayList<>();
        }
        final Map<String, ComboItem> lines = new LinkedHashMap<>();
        // Gift marks (96) are left out. A part keeps its parent id in remark, and a top line keeps
        // "".
        for (ComboItem line : list("SELECT id, item_id, counts, parent_id FROM order_item WHERE deleted = 0 AND types <> 96"
                        + " AND item_id IN (" + placeholders(skuIds.size()) + ") ORDER BY id",
                skuIds.toArray(new String[0]), new RowReader<ComboItem>() {
                    @Override
                    public ComboItem read(Cursor cursor) {
                        ComboItem line = new ComboItem();
                        line.setKey(cursor.getString(0));
                        line.setName(cursor.getString(1));
                        line.setScale(cursor.getDouble(2));
                        line.setRemark(cursor.getString(3) == null ? "" : cursor.getString(3));
                        return line;
                    }
                })) {
            lines.put(line.getKey(), line);
        }
        if (lines.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>(lines.keySet());
        // Option rows (type 42) become the labels of the line they hang on. The IN list is the
        // map's keys, so the lookup always finds the line.
        list("SELECT parent_id, item_name FROM order_item WHERE deleted = 0 AND types = 42 AND parent_id IN ("
                + placeholders(ids.size()) + ")", ids.toArray(new String[0]), new RowReader<Void>() {
            @Override
            public Void read(Cursor cursor) {
                lines.get(cursor.getString(0)).getLabels().add(cursor.getString(1));
                return null;
            }
        });
        return new ArrayList<>(lines.values());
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
        // Never null: a device the shop does not list gets an empty Credentials.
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
        // The arguments are shop, device name, then cmd's four for listed. Of several matching
        // rows, the lowest id wins.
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
        // The arguments follow the SQL: the four of SHOP_PRINTERS, then four for cmd, then four
        // for area.
        return list("SELECT " + PRINTER_COLUMNS + " FROM printer_config WHERE " + SHOP_PRINTERS + " AND " + listed("cmds")
                        + " AND (areas = '' OR areas IS NULL OR " + listed("areas") + ") ORDER BY id",
                args(shopPrinterArgs(shopId), listedArgs(cmd), listedArgs(area)), PRINTER);
    }

    /**
     * The goods printer rules: text = goods id (Item.getOwner()), extra = printer name.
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
        String value = first("SELECT cfg_value FROM shop_config WHERE shop_id = ? AND namespace = ? AND cfg_key = ? AND deleted = 0",
                new String[]{String.valueOf(boundShopId()), "cashier_config", "print_serve_on_call"}, new RowReader<String>() {
                    @Override
                    public String read(Cursor cursor) {
                        return text(cursor, 0);
                    }
                });
        try {
            // A missing row gives 0. A NULL value becomes "" via text and, like any non-numeric
            // value, also falls to 0.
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
        // There is no shop condition, so this returns the templates of every shop in the database.
        return list("SELECT " + TEMPLATE_COLUMNS + " FROM print_template WHERE deleted = 0 ORDER BY types, id", null, TEMPLATE);
    }

    /**
     * The name of the area the order's table is in, "" when the order has no table.
     */
    public static String loadPositionArea(String orderId, int shopId) {
        // With several tables, the first by sequences gives the area. A table or area no longer
        // present makes the join drop that row.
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
        // user is the pos_owner id, as loadPosOwner puts it in username.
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
        // Example: "p1@x" gives the device "p1"; a name without "@" is its own device.
        String device = at < 0 ? name : name.substring(0, at);
        // title <> '' also rules out a NULL title, since the comparison is then not true.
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
            // Only 1 turns the beep on; 0, any other value and NULL read as "false".
            printer.setColorMode(cursor.getInt(7) == 1 ? "true" : "false");
            printer.setQuality(String.valueOf(cursor.getInt(8)));
            return printer;
        }
    };

    private static final String SHOP_PRINTERS = "shop_id = ? AND deleted = 0 AND device_name NOT LIKE ?"
            + " AND device_name NOT IN (SELECT cfg_key FROM shop_config WHERE shop_id = ? AND namespace LIKE ? AND deleted = 0)";

    private static String[] shopPrinterArgs(int shopId) {
        // The order matches SHOP_PRINTERS' placeholders. The trailing % makes NOT LIKE drop every
        // handheld's own printer, and makes the namespace LIKE cover every board's device list.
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
            // Example: paper width 80 gives {"80":1}.
            template.setDescription("{\"" + cursor.getInt(3) + "\":1}");
            template.setRetryCount(cursor.getInt(4));
            template.setProtocol(text(cursor, 5));
            return template;
        }
    };

    /**
     * Turns NULL into "", so the beans filled by these readers get no null strings.
     */
    private static String text(Cursor cursor, int column) {
        String value = cursor.getString(column);
        return value == null ? "" : value;
    }

    /**
     * A condition that the comma-separated list in column holds one value; listedArgs gives its
     * four arguments.
     */
    private static String listed(String column) {
        // Example for value "k": "k", "k,x", "x,k" and "x,k,y" match. "kk" does not, nor "x, k",
        // so entries must have no spaces around the commas.
        return "(" + column + " = ? OR " + column + " LIKE ? OR " + column + " LIKE ? OR " + column + " LIKE ?)";
    }

    private static String[] listedArgs(String value) {
        return new String[]{value, value + ",%", "%," + value, "%," + value + ",%"};
    }

    /**
     * Concatenates in argument order, so callers must pass the parts in the order their
     * placeholders appear in the SQL.
     */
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

    // ---- menu ----

    /**
     * The shop this device is bound to, for the menu reads that take no shop.
     */
    /**
     * A menu entry with the category it sits in: a single goods (Bundle2: code = goods id, limit =
     * quantity = goods type 10/20) or a combo (Product: limit 30, price = its main SKU's price).
     * description is the goods id too (the key time slots hide) and thumbnail the category name.
     */
    private static final class MenuGoods {
        String categoryId;
        Listable goods;
    }

    private static final RowReader<MenuGoods> MENU_GOODS = new RowReader<MenuGoods>() {
        @Override
        public MenuGoods read(Cursor cursor) {
            MenuGoods row = new MenuGoods();
            row.categoryId = cursor.getString(1);
            int type = cursor.getInt(3);
            // Type 30 is a combo, priced from column 5, the highest price among its live main SKUs
            // (spec_type 1). Every other type is a single goods.
            if (type == 30) {
                Product combo = new Product();
                combo.setPrice(cursor.getDouble(5));
                row.goods = combo;
            } else {
                Bundle2 goods = new Bundle2();
                goods.setQuantity(type);
                row.goods = goods;
            }
            row.goods.setCode(cursor.getString(0));
            row.goods.setDescription(cursor.getString(0));
            row.goods.setTitle(cursor.getString(2));
            row.goods.setLimit(type);
            // Null when the LEFT JOIN finds no live category; loadFirstCategory picks those goods
            // out by that null.
            row.goods.setThumbnail(cursor.getString(4));
            return row;
        }
    };

    /**
     * Every live goods in menu order; the category name is null when its category is gone.
     */
    private static List<MenuGoods> loadMenuGoods(String shopId) {
        // The LEFT JOIN keeps goods whose category is deleted or missing.
        return list("SELECT g.id, g.category_id, g.name, g.types, c.name,"
                        + " (SELECT MAX(s.price) FROM sku s WHERE s.goods_id = g.id AND s.spec_type = 1 AND s.deleted = 0)"
                        + " FROM goods g LEFT JOIN category c ON c.id = g.category_id AND c.deleted = 0"
                        + " WHERE g.shop_id = ? AND g.deleted = 0 ORDER BY g.sort, g.id",
                new String[]{shopId}, MENU_GOODS);
    }

    /**
     * Fills the sections of the combos: a section (Variant) has its name and how many of its items
     * are chosen (0: all are included); each item (CartLine) has code = combo_item id, size and
     * note = its SKU id, position = units, unitPrice = surcharge, and the goods it is (a Bundle2
     * whose SKUs CategoryGoodsLoader links by that SKU id).
     */
    private static void loadComboSections(String shopId, List<MenuGoods> goods) {
        final Map<String, Product> combos = new HashMap<>();
        for (MenuGoods row : goods) {
            // Sections and items are attached in place to these Product objects, the same ones the
            // caller then puts in categories.
            if (row.goods instanceof Product) {
                combos.put(row.goods.getCode(), (Product) row.goods);
            }
        }
        final Map<String, Variant> sections = new HashMap<>();
        list("SELECT id, goods_id, name, choose_count FROM combo_section WHERE shop_id = ? AND deleted = 0 ORDER BY sort, id",
                new String[]{shopId}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        // Sections of goods that are not live combos are skipped. So are their
                        // items, as those sections never enter the map.
                        Product combo = combos.get(cursor.getString(1));
                        if (combo != null) {
                            Variant section = new Variant();
                            section.setSize(cursor.getString(2));
                            section.setStock(cursor.getInt(3));
                            combo.getVariants().add(section);
                            sections.put(cursor.getString(0), section);
                        }
                        return null;
                    }
                });
        // The inner join on goods drops items whose goods is deleted.
        list("SELECT ci.id, ci.section_id, ci.sku_id, ci.counts, ci.surcharge_price, g.id, g.name, g.types, c.name"
                        + " FROM combo_item ci JOIN goods g ON g.id = ci.goods_id AND g.deleted = 0"
                        + " LEFT JOIN category c ON c.id = g.category_id AND c.deleted = 0"
                        + " WHERE ci.shop_id = ? AND ci.deleted = 0 ORDER BY ci.sort, ci.id",
                new String[]{shopId}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        Variant section = sections.get(cursor.getString(1));
                        if (section != null) {
                            Bundle2 goods = new Bundle2();
                            goods.setCode(cursor.getString(5));
                            goods.setDescription(cursor.getString(5));
                            goods.setTitle(cursor.getString(6));
                            goods.setLimit(cursor.getInt(7));
                            // limit and quantity both carry the goods type, as for a single goods
                            // in MENU_GOODS.
                            goods.setQuantity(cursor.getInt(7));
                            goods.setThumbnail(cursor.getString(8));
                            CartLine item = new CartLine();
                            item.setCode(cursor.getString(0));
                            item.setSize(cursor.getString(2));
                            item.setNote(cursor.getString(2));
                            item.setComment("");
                            item.setPosition(cursor.getInt(3));
                            item.setUnitPrice(cursor.getDouble(4));
                            item.setBundle(goods);
                            section.getAttributes().add(item);
                        }
                        return null;
                    }
                });
    }

    /**
     * The menu categories (key = id, label = name, mode = category type: 10 goods, 30 combos) in
     * order, each with its goods.
     */
    public static List<Filter> loadCategories() {
        String shopId = String.valueOf(boundShopId());
        List<Filter> categories = list("SELECT id, name, types FROM category WHERE shop_id = ? AND deleted = 0 ORDER BY sort, id",
                new String[]{shopId}, new RowReader<Filter>() {
                    @Override
                    public Filter read(Cursor cursor) {
                        Filter category = new Filter();
                        category.setKey(cursor.getString(0));
                        category.setLabel(cursor.getString(1));
                        category.setMode(cursor.getInt(2));
                        return category;
                    }
                });
        Map<String, Filter> byId = new HashMap<>();
        for (Filter category : categories) {
            byId.put(category.getKey(), category);
        }
        List<MenuGoods> goods = loadMenuGoods(shopId);
        loadComboSections(shopId, goods);
        for (MenuGoods row : goods) {
            // Goods whose category is not among the live ones go nowhere here. loadFirstCategory
            // gathers the single goods among them, and such combos stay out of the menu.
            Filter category = byId.get(row.categoryId);
            if (category != null) {
                category.getOptions().add(row.goods);
            }
        }
        return categories;
    }

    /**
     * The single goods that sit in no live category, as one category "其他" (mode 10) shown first;
     * it has no options when every goods has its category.
     */
    public static Filter loadFirstCategory() {
        Filter other = new Filter();
        other.setKey("");
        other.setLabel("其他");
        other.setMode(10);
        // A fresh read, so these are different objects from those in loadCategories.
        for (MenuGoods row : loadMenuGoods(String.valueOf(boundShopId()))) {
            if (row.goods.getThumbnail() == null && row.goods instanceof Bundle2) {
                row.goods.setThumbnail(other.getLabel());
                other.getOptions().add(row.goods);
            }
        }
        return other;
    }

    /**
     * The menu groups (goods_group) shown ahead of the categories: key = id, label = name, mode 90
     * (a group repeats goods of the categories and takes no order items itself), values = the goods
     * ids it lists; the caller puts the goods in.
     */
    public static List<Filter> loadCategoriesWithItems() {
        return list("SELECT id, name, goods_ids FROM goods_group WHERE shop_id = ? AND deleted = 0 ORDER BY sort, id",
                new String[]{String.valueOf(boundShopId())}, new RowReader<Filter>() {
                    @Override
                    public Filter read(Cursor cursor) {
                        Filter group = new Filter();
                        group.setKey(cursor.getString(0));
                        group.setLabel(cursor.getString(1));
                        group.setMode(90);
                        String ids = cursor.getString(2);
                        // Example: "a, ,b" gives [a, b]; NULL or "" gives no values.
                        for (String id : (ids == null ? "" : ids).split(",")) {
                            if (!id.trim().isEmpty()) {
                                group.getValues().add(id.trim());
                            }
                        }
                        return group;
                    }
                });
    }

    /**
     * Adds the live SKUs (v_product) of goodsId, or of every goods when goodsId is null, to
     * products: name2 = SKU id, summary = goods id, caption = spec id (the key of its options),
     * name = spec name, rating = price, category = SKU code, origin = mnemonic.
     */
    public static void loadProducts(List<Listing> products, String goodsId) {
        String sql = "SELECT sku_id, goods_id, spec_id, spec_name, spec_type, code, mnemonic, price, cost, trace_stock, stop_sale"
                + " FROM v_product WHERE shop_id = ? AND deleted = 0";
        String[] args = {String.valueOf(boundShopId())};
        if (goodsId != null) {
            sql += " AND goods_id = ?";
            // The goods id is appended after the shop id to match the placeholder added to the
            // SQL.
            args = new String[]{args[0], goodsId};
        }
        products.addAll(list(sql + " ORDER BY sort, sku_id", args, new RowReader<Listing>() {
            @Override
            public Listing read(Cursor cursor) {
                Listing sku = new Listing();
                sku.setName2(cursor.getString(0));
                sku.setSummary(cursor.getString(1));
                sku.setCaption(cursor.getString(2) == null ? "" : cursor.getString(2));
                sku.setName(cursor.getString(3));
                sku.setSpecType(cursor.getInt(4));
                sku.setCategory(cursor.getString(5));
                sku.setOrigin(cursor.getString(6));
                sku.setRating(cursor.getDouble(7));
                sku.setCost(cursor.getDouble(8));
                sku.setFeatured(cursor.getInt(9) == 1);
                sku.setStopSold(cursor.getInt(10) == 1);
                return sku;
            }
        }));
    }

    /**
     * The options of each of the given specs: symbol = option id, source = name, bid = its charge
     * with that spec, currency = its group when the group is pick-one (else ""), volume 1 = chosen
     * by default.
     */
    public static Map<String, List<Quote>> loadSpecOptions(List<String> specIds) {
        final Set<String> wanted = new HashSet<>(specIds);
        final Map<String, List<Quote>> options = new HashMap<>();
        // Reads every spec option of the shop and filters in Java, so the cost follows the shop's
        // size, not the number of specIds.
        list("SELECT so.spec_id, so.option_id, go.name, so.price, og.id, og.choice_type, so.is_default"
                        + " FROM spec_option so JOIN goods_option go ON go.id = so.option_id AND go.deleted = 0"
                        + " LEFT JOIN option_group og ON og.id = go.option_group_id AND og.deleted = 0"
                        + " WHERE so.shop_id = ? AND so.deleted = 0 ORDER BY so.sort, so.id",
                new String[]{String.valueOf(boundShopId())}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        String specId = cursor.getString(0);
                        if (wanted.contains(specId)) {
                            Quote option = new Quote();
                            option.setSymbol(cursor.getString(1));
                            option.setSource(cursor.getString(2));
                            option.setBid(cursor.getDouble(3));
                            // Only pick-one groups (choice_type 1) give a group id. An option
                            // outside any live group gets "".
                            option.setCurrency(cursor.getInt(5) == 1 && cursor.getString(4) != null ? cursor.getString(4) : "");
                            option.setVolume(cursor.getInt(6));
                            if (!options.containsKey(specId)) {
                                options.put(specId, new ArrayList<Quote>());
                            }
                            options.get(specId).add(option);
                        }
                        return null;
                    }
                });
        return options;
    }

    /**
     * The current flags of the given SKUs, by SKU id: featured = stock traced, enabled = stop-sold.
     */
    public static Map<String, Listing> loadSkuTraceFlags(List<String> skuIds) {
        final Set<String> wanted = new HashSet<>(skuIds);
        final Map<String, Listing> flags = new HashMap<>();
        // Reads all of the shop's SKUs and keeps only the wanted ones.
        list("SELECT id, trace_stock, stop_sale FROM sku WHERE shop_id = ? AND deleted = 0",
                new String[]{String.valueOf(boundShopId())}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        if (wanted.contains(cursor.getString(0))) {
                            Listing sku = new Listing();
                            sku.setName2(cursor.getString(0));
                            sku.setFeatured(cursor.getInt(1) == 1);
                            sku.setStopSold(cursor.getInt(2) == 1);
                            flags.put(sku.getName2(), sku);
                        }
                        return null;
                    }
                });
        return flags;
    }

    /**
     * The sell-out countdowns set since the business day began (epoch seconds), by SKU id: name =
     * SKU id, count = how many may still be sold (0 = sold out); the latest row of a SKU counts.
     */
    public static Map<String, Option> loadSoldOutSkus(int dayStartSec) {
        Map<String, Option> soldOut = new LinkedHashMap<>();
        // Rows come oldest first and put replaces the earlier value. So the latest countdown of a
        // SKU wins, while the map keeps the place of that SKU's first row.
        for (Option sku : list("SELECT sku_id, soldout_countdown FROM sku_soldout WHERE shop_id = ? AND deleted = 0 AND sold_time >= ?"
                        + " ORDER BY sold_time, id",
                new String[]{String.valueOf(boundShopId()), String.valueOf(dayStartSec)}, new RowReader<Option>() {
                    @Override
                    public Option read(Cursor cursor) {
                        Option sku = new Option();
                        sku.setName(cursor.getString(0));
                        // The countdown is read as a double and truncated, so 2.7 gives 2.
                        sku.setCount((int) cursor.getDouble(1));
                        return sku;
                    }
                })) {
            soldOut.put(sku.getName(), sku);
        }
        return soldOut;
    }

    /**
     * The stock left of the given SKUs that trace it, by SKU id: name = SKU id, price = the stock.
     */
    public static Map<String, Surcharge> loadSkuStockInfo(List<String> skuIds) {
        final Set<String> wanted = new HashSet<>(skuIds);
        final Map<String, Surcharge> stocks = new HashMap<>();
        // Covers only SKUs that trace stock. A SKU with several stock rows keeps the last one
        // read, with its stock truncated to int.
        list("SELECT st.sku_id, st.stock FROM sku_stock st JOIN sku s ON s.id = st.sku_id AND s.trace_stock = 1 AND s.deleted = 0"
                        + " WHERE st.shop_id = ? AND st.deleted = 0",
                new String[]{String.valueOf(boundShopId())}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        if (wanted.contains(cursor.getString(0))) {
                            Surcharge stock = new Surcharge();
                            stock.setName(cursor.getString(0));
                            stock.setPrice((int) cursor.getDouble(1));
                            stocks.put(stock.getName(), stock);
                        }
                        return null;
                    }
                });
        return stocks;
    }

    /**
     * The position fees added to a new order: currency = SKU id, amount = units (per guest when
     * loadPositionFeeMethod is 0).
     */
    public static List<PriceRange> loadSpecialSkus() {
        return list("SELECT sku_id, counts FROM position_fee WHERE shop_id = ? AND deleted = 0 ORDER BY id",
                new String[]{String.valueOf(boundShopId())}, new RowReader<PriceRange>() {
                    @Override
                    public PriceRange read(Cursor cursor) {
                        PriceRange fee = new PriceRange();
                        fee.setCurrency(cursor.getString(0));
                        fee.setAmount(cursor.getDouble(1));
                        return fee;
                    }
                });
    }

    /**
     * cashier_config position_fee_method: 0 charges the position fee per guest, 1 once per order;
     * 0 when the shop has not set it.
     */
    public static int loadPositionFeeMethod() {
        // ORDER BY id makes the oldest matching row count.
        String method = first("SELECT cfg_value FROM shop_config WHERE shop_id = ? AND namespace = ? AND cfg_key = ? AND deleted = 0 ORDER BY id",
                new String[]{String.valueOf(boundShopId()), "cashier_config", "position_fee_method"}, new RowReader<String>() {
                    @Override
                    public String read(Cursor cursor) {
                        return cursor.getString(0);
                    }
                });
        try {
            return method == null ? 0 : Integer.parseInt(method.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * What the menu hides by time slot (slot_hidden): text = the category or goods id, priority =
     * the slot id (10 dawn ... 60 night), note = the weekdays it applies on ("1" Monday ... "7").
     */
    public static List<ConfigItem> loadTimeSlots(int shopId) {
        return list("SELECT target_id, slot_id, weekdays FROM slot_hidden WHERE shop_id = ? AND deleted = 0 ORDER BY id",
                new String[]{String.valueOf(shopId)}, new RowReader<ConfigItem>() {
                    @Override
                    public ConfigItem read(Cursor cursor) {
                        ConfigItem slot = new ConfigItem();
                        slot.setText(cursor.getString(0));
                        slot.setPriority(cursor.getInt(1));
                        // A NULL weekdays becomes "".
                        slot.setNote(cursor.getString(2) == null ? "" : cursor.getString(2));
                        return slot;
                    }
                });
    }
}
