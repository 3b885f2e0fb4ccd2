package cn.dradeno.like3phone.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.shop.Filter;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.database.DatabaseHelper;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.object.DBProperties;
import cn.dradeno.like3phone.shopconfig.ShopConfigDefaults;
import cn.dradeno.like3phone.slot.SlotConfigLoader;
import cn.dradeno.like3phone.state.AppState;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What the menu tests start from: a device bound to the stand-in's shop, logged in as the app does
 * (db.mode, DatabaseManager, the replica synced table by table in mode 1), and AppState loaded as
 * MainActivity loads it before the menu opens. The clock's zone is set so that it is noon here,
 * in the shop's noon slot (switched on in the seed) and some hours after the sold-out reset.
 */
final class MenuSession {

    private static TimeZone zone;

    private MenuSession() {
    }

    static void noon() {
        zone = TimeZone.getDefault();
        long day = 24 * 3600 * 1000L;
        long offset = ((12 * 3600 * 1000L - System.currentTimeMillis() % day) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "noon"));
    }

    static void restoreZone() {
        if (zone != null) {
            TimeZone.setDefault(zone);
        }
    }

    static void login(Context context, int mode) {
        AppState.reset();
        SQLiteDatabase device = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues binding = new ContentValues();
        binding.put("shop_id", MasterStandIn.SHOP_ID);
        binding.put("shop_name", "德拉小馆");
        binding.put("ip", MasterStandIn.IP);
        binding.put("c_id", "");
        device.delete("facility_binding", null, null);
        device.insert("facility_binding", null, binding);

        MemberOper.init(context, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        MasterStandIn.setDbMode(mode);
        DBProperties props = MemberOper.checkDBMode();
        assertNotNull(props);
        DatabaseManager.saveProperties(context, props);
        DatabaseManager.init(context, MasterStandIn.IP);
        DbHelper db = DatabaseManager.getInstance().getDatabase();
        assertEquals(mode, DatabaseManager.getInstance().getMode());
        if (mode == 1) {
            assertTrue(MemberOper.syncMasterSchema(db, PosDataQuery.queryMaxSchemaId(db), context));
            for (String table : context.getResources().getStringArray(R.array.sync_tables)) {
                NamedCount sync = new NamedCount();
                sync.setName(table);
                assertTrue(table, MemberOper.syncMasterSingleTable(context.getCacheDir(), db, sync));
            }
        }
        loadMenu(MasterStandIn.SHOP_ID, "1002");
    }

    /**
     * The menu part of MainActivity.initData (MainActivity does not compile yet), as it is there.
     */
    private static void loadMenu(int area_id, String card_num) {
        List<Filter> categories = PosDataQuery.loadCategories();

        Filter all = PosDataQuery.loadFirstCategory();
        if (!all.getOptions().isEmpty()) {
            categories.add(0, all);
        }

        List<Filter> groups = PosDataQuery.loadCategoriesWithItems();

        if (!groups.isEmpty()) {

            List<Listable> data = new ArrayList<>();
            for (Filter group : categories) {
                data.addAll(group.getOptions());
            }

            for (Filter group : groups) {

                for (String name : group.getValues()) {

                    for (Listable item : data) {
                        if (name.equals(item.getCode())) {
                            group.getOptions().add(item);
                        }
                    }
                }
            }

            categories.addAll(0, groups);
        }
        AppState.getInstance().setCategories(categories);

        List<Listing> specs = new ArrayList<>();

        PosDataQuery.loadProducts(specs, null);
        AppState.getInstance().setSpecs(specs);

        List<String> names = new ArrayList<>();

        for (Listing spec : specs) {
            names.add(spec.getCaption());
        }
        AppState.getInstance().setOptions(PosDataQuery.loadSpecOptions(names));

        AppState.getInstance().setStaff(PosDataQuery.loadStaffByNum(card_num, area_id));

        AppState.getInstance().setSpecialSkus(PosDataQuery.loadSpecialSkus());

        DbHelper db = DatabaseManager.getInstance().getDatabase();
        AppState.getInstance().setTimeSlots(SlotConfigLoader.loadSchedule(db, area_id));
        AppState.getInstance().setSoldoutResumeTime(ShopConfigDefaults.loadSoldResumeTime(db, area_id));
        AppState.getInstance().setTimeSlotList(PosDataQuery.loadTimeSlots(area_id));
        AppState.getInstance().setPositionFeeMethod(PosDataQuery.loadPositionFeeMethod());
    }

    /**
     * Runs the main looper until the condition holds, for screens that load on a worker thread.
     */
    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition {
        boolean holds();
    }

    static Filter category(List<Filter> categories, String label) {
        for (Filter category : categories) {
            if (label.equals(category.getLabel())) {
                return category;
            }
        }
        throw new AssertionError("no category " + label);
    }

    static Listable goods(Filter category, String title) {
        for (Listable goods : category.getOptions()) {
            if (title.equals(goods.getTitle())) {
                return goods;
            }
        }
        return null;
    }
}
