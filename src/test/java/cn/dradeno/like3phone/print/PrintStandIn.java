/*
 * Helpers shared by the print tests. They open the app's database in either mode, write rows on
 * the master, and read spooled jobs and templates back. openDatabase must run before write or
 * seat, since both use the database held by DatabaseManager. on, order and itemNames pick apart
 * job maps through MasterStandIn.printData, and template reads a template's content from the
 * master.
 */
package cn.dradeno.like3phone.print;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.object.DBProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the print tests need from the master stand-in: the shop's data where the app reads it, and
 * the jobs lan.print wrote to the spool.
 */
final class PrintStandIn {

    /** The tables the print area reads, synced into the replica in mode 1. */
    private static final String[] TABLES = {"shop_config", "area", "room_table", "staff", "goods", "sku",
            "printer_config", "goods_printer", "print_template", "pos_owner", "pos_owner_config", "order_position",
            "order_item"};

    private PrintStandIn() {
    }

    /**
     * Mode 1: the replica, synced; mode 2: the master's MariaDB.
     */
    static DbHelper openDatabase(Context context, int mode) {
        // The mode is set on MasterStandIn before checkDBMode reads the properties back; a null
        // result fails the test here.
        MasterStandIn.setDbMode(mode);
        DBProperties props = MemberOper.checkDBMode();
        assertNotNull(props);
        // The properties are saved before DatabaseManager.init, which then opens the database that
        // getDatabase returns.
        DatabaseManager.saveProperties(context, props);
        DatabaseManager.init(context, MasterStandIn.IP);
        DbHelper db = DatabaseManager.getInstance().getDatabase();
        // Only mode 1 syncs: first the schema, from the highest schema id the local database
        // holds, then each table in TABLES; the assert message names any table that fails.
        if (mode == 1) {
            assertTrue(MemberOper.syncMasterSchema(db, PosDataQuery.queryMaxSchemaId(db), context));
            for (String table : TABLES) {
                NamedCount sync = new NamedCount();
                sync.setName(table);
                assertTrue(table, MemberOper.syncMasterSingleTable(context.getCacheDir(), db, sync));
            }
        }
        return db;
    }

    /**
     * Sends the single operation to the master through the current database and fails the test if
     * the call returns false.
     */
    static void write(DbOperation operation) {
        assertTrue(MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(),
                Collections.singletonList(operation)));
    }

    /**
     * The order sits at the table.
     */
    static void seat(String orderId, String tableId, String tableName) {
        // The row id joins the order and table ids, for example PO12345678 with T01 giving
        // PO12345678T01.
        write(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_position")
                .put("id", orderId + tableId).put("shop_id", MasterStandIn.SHOP_ID).put("orders_id", orderId)
                .put("position_id", tableId).put("position_name", tableName).build());
    }

    /**
     * Keeps the jobs in spool order; returns an empty list when none match, so callers' get(0)
     * then throws.
     */
    static List<Map<String, Object>> on(List<Map<String, Object>> jobs, String printer) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> job : jobs) {
            if (printer.equals(job.get("printer"))) {
                found.add(job);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> order(Map<String, Object> job) {
        // The "order" map inside the job's print data holds header fields such as room_table and
        // return_food.
        return (Map<String, Object>) MasterStandIn.printData(job).get("order");
    }

    @SuppressWarnings("unchecked")
    static List<String> itemNames(Map<String, Object> job) {
        List<String> names = new ArrayList<>();
        // Names of the order_item entries, in the order the job lists them.
        for (Map<String, Object> item : (List<Map<String, Object>>) MasterStandIn.printData(job).get("order_item")) {
            names.add((String) item.get("name"));
        }
        return names;
    }

    static String template(String id) {
        // get(0) throws if no template has this id.
        return MasterStandIn.query("SELECT content FROM print_template WHERE id = ?", id).get(0).get("content");
    }
}
