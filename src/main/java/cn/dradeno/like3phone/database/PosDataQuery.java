package cn.dradeno.like3phone.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.Option;
import cn.dradeno.like3phone.bean.Surcharge;
import cn.dradeno.like3phone.bean.shop.Bundle2;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.PriceRange;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Variant;
import cn.dradeno.like3phone.shopconfig.ConfigItem;

import java.util.ArrayList;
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

    // ---- menu ----

    /**
     * The shop this device is bound to, for the menu reads that take no shop.
     */
    private static String menuShopId() {
        Object shopId = loadFacilityBinding(DatabaseHelper.getInstance().getWritableDatabase()).get("shopId");
        return String.valueOf(shopId == null ? 0 : shopId);
    }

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
            row.goods.setThumbnail(cursor.getString(4));
            return row;
        }
    };

    /**
     * Every live goods in menu order; the category name is null when its category is gone.
     */
    private static List<MenuGoods> loadMenuGoods(String shopId) {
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
            if (row.goods instanceof Product) {
                combos.put(row.goods.getCode(), (Product) row.goods);
            }
        }
        final Map<String, Variant> sections = new HashMap<>();
        list("SELECT id, goods_id, name, choose_count FROM combo_section WHERE shop_id = ? AND deleted = 0 ORDER BY sort, id",
                new String[]{shopId}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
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
        String shopId = menuShopId();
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
        for (MenuGoods row : loadMenuGoods(menuShopId())) {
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
                new String[]{menuShopId()}, new RowReader<Filter>() {
                    @Override
                    public Filter read(Cursor cursor) {
                        Filter group = new Filter();
                        group.setKey(cursor.getString(0));
                        group.setLabel(cursor.getString(1));
                        group.setMode(90);
                        String ids = cursor.getString(2);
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
        String[] args = {menuShopId()};
        if (goodsId != null) {
            sql += " AND goods_id = ?";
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
                sku.setEnabled(cursor.getInt(10) == 1);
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
        list("SELECT so.spec_id, so.option_id, go.name, so.price, og.id, og.choice_type, so.is_default"
                        + " FROM spec_option so JOIN goods_option go ON go.id = so.option_id AND go.deleted = 0"
                        + " LEFT JOIN option_group og ON og.id = go.option_group_id AND og.deleted = 0"
                        + " WHERE so.shop_id = ? AND so.deleted = 0 ORDER BY so.sort, so.id",
                new String[]{menuShopId()}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        String specId = cursor.getString(0);
                        if (wanted.contains(specId)) {
                            Quote option = new Quote();
                            option.setSymbol(cursor.getString(1));
                            option.setSource(cursor.getString(2));
                            option.setBid(cursor.getDouble(3));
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
        list("SELECT id, trace_stock, stop_sale FROM sku WHERE shop_id = ? AND deleted = 0",
                new String[]{menuShopId()}, new RowReader<Void>() {
                    @Override
                    public Void read(Cursor cursor) {
                        if (wanted.contains(cursor.getString(0))) {
                            Listing sku = new Listing();
                            sku.setName2(cursor.getString(0));
                            sku.setFeatured(cursor.getInt(1) == 1);
                            sku.setEnabled(cursor.getInt(2) == 1);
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
        for (Option sku : list("SELECT sku_id, soldout_countdown FROM sku_soldout WHERE shop_id = ? AND deleted = 0 AND sold_time >= ?"
                        + " ORDER BY sold_time, id",
                new String[]{menuShopId(), String.valueOf(dayStartSec)}, new RowReader<Option>() {
                    @Override
                    public Option read(Cursor cursor) {
                        Option sku = new Option();
                        sku.setName(cursor.getString(0));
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
        list("SELECT st.sku_id, st.stock FROM sku_stock st JOIN sku s ON s.id = st.sku_id AND s.trace_stock = 1 AND s.deleted = 0"
                        + " WHERE st.shop_id = ? AND st.deleted = 0",
                new String[]{menuShopId()}, new RowReader<Void>() {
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
                new String[]{menuShopId()}, new RowReader<PriceRange>() {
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
        String method = first("SELECT cfg_value FROM shop_config WHERE shop_id = ? AND namespace = ? AND cfg_key = ? AND deleted = 0 ORDER BY id",
                new String[]{menuShopId(), "cashier_config", "position_fee_method"}, new RowReader<String>() {
                    @Override
                    public String read(Cursor cursor) {
                        return cursor.getString(0);
                    }
                });
        return method == null ? 0 : Integer.parseInt(method.trim());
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
                        slot.setNote(cursor.getString(2) == null ? "" : cursor.getString(2));
                        return slot;
                    }
                });
    }
}
