/*
 * Queues a voice message for playback by inserting rows into voice_play_queue, one per target pos
 * owner. insertVoicePlayQueue finds the targets in three queries. The first gets printer_config
 * ids of type 2 printers assigned to the goods behind an order item. The second gets pos owners
 * whose config values contain any of those ids, and the third gets the shop's BOX owners. The ids
 * are de-duplicated through a map and written as one batch through
 * MemberOper.execDBOpersOnMaster2.
 */
package cn.dradeno.like3phone.helper;

import android.database.Cursor;
import android.text.TextUtils;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.database.CursorMapper;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.DbTool;
import cn.dradeno.like3phone.member.MemberOper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VoicePlayQueueHelper {
    /**
     * Builds one INSERT per non-empty map key; the Boolean values are ignored. Nothing is written
     * when the map is null or empty or the message is empty.
     */
    private static void insertQueueEntries(String message, int triggerMode, int type, String objectId, int macId, Map<String, Boolean> map) {
        if (map == null || map.isEmpty() || TextUtils.isEmpty(message)) {
            return;
        }

        // Every row of one call shares this create_time, in whole seconds since the epoch.
        int time = (int)(System.currentTimeMillis() / 1000.0d);
        String queueTable = "voice_play_queue";
        int objIdType = 0;
        List<DbOperation> operations = new ArrayList();
        for (Map.Entry<String, Boolean> record : map.entrySet()) {
            String id = (String) record.getKey();

            if (TextUtils.isEmpty(id)) {
                continue;
            }

            // obj_id and obj_id_type are written only when triggerMode is 4 and objectId is
            // non-empty; otherwise objIdType's initial 0 never reaches a row.
            String tmpId = null;
            if (triggerMode == 4) {
                tmpId = objectId;
                objIdType = 3;
            }

            DbOperation.Builder builder = new DbOperation.Builder(DbOperation.OpType.INSERT);
            builder.setTable(queueTable);
            // Each row gets a fresh 16-character random id.
            builder.putString("id", RandomStrings.randomString());
            builder.putInt("shop_id", macId);
            builder.putString("pos_owner_id", id);
            builder.putInt("type", type);
            builder.putInt("filter_type", triggerMode);
            if (tmpId != null && !tmpId.isEmpty()) {
                builder.putString("obj_id", tmpId);
                builder.putInt("obj_id_type", objIdType);
            }

            builder.putInt("create_time", time);
            // voice_msg is set on every row, since the guard at the top already rejected an empty
            // message.
            if (!TextUtils.isEmpty(message)) {
                builder.putString("voice_msg", message);
            }

            operations.add(builder.build());
        }

        // The list is empty when every key was empty, and then no database call is made.
        if (operations.size() > 0) {
            MemberOper.execDBOpersOnMaster2(DatabaseManager.getInstance().getDatabase(), operations, true);
        }
    }

    /**
     * Returns distinct printer_config ids of non-deleted type 2 printers. Each printer's
     * device_name must match a non-deleted goods_printer entry for the goods of the sku in the
     * order_item row whose id equals the argument.
     */
    private static List<String> queryOwnerIdsByOrder(String orderId) {
        String sql = "select distinct pc.id from goods_printer as gp join printer_config as pc on pc.device_name = gp.printer_name where pc.types = 2" +
                " and gp.goods_id in (" +
                "select goods_id from v_product where sku_id in (select item_id from order_item where id =?)";
        // This closing parenthesis ends the goods_id IN subquery opened above.
        sql = sql + ") and gp.deleted=0 and pc.deleted=0;";

        // mapRow adds each row's first column to the mapper's items list and returns null, so
        // results are read back through getItems, not from mapped values.
        CursorMapper<String> cursorMapper = new CursorMapper() {
            public String readOwnerId(Cursor cursor) {
                String id = cursor.getString(0);
                this.items.add(id);
                return null;
            }

            @Override
            public Object mapRow(Cursor cursor) {
                return readOwnerId(cursor);
            }
        };
        // String.valueOf binds a null orderId as the text "null".
        DbTool.rawQuery(DatabaseManager.getInstance().getDatabase(), sql, new String[]{String.valueOf(orderId)}, cursorMapper);
        return (List) cursorMapper.getItems();
    }

    /**
     * Joins one LIKE substring test per element with OR, doubling single quotes; null or empty
     * input gives "". Example: ["a", "b'c"] yields " cfg_value like '%a%' or  cfg_value like
     * '%b''c%'". A null element becomes the text "null".
     */
    private static String buildConfigLikeClause(List<String> list) {
        String condition = "";

        StringBuilder query = new StringBuilder();

        if (list != null && list.size() > 0) {
            boolean first = true;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                if (!first) {
                    query.append(" or ");
                }

                query.append(" cfg_value like ");
                // 单引号转义，避免破坏SQL语句
                query.append("'%" + String.valueOf(str).replace("'", "''") + "%'");
                first = false;
            }

            condition = query.toString();
        }

        return condition;
    }

    private static List<String> queryOwnerIdsByConfig(List<String> list) {
        List<String> ret;

        // The empty-list guard matters because an empty clause would leave the SQL ending in a
        // bare WHERE; the caller gets a new empty list instead.
        if (list != null && list.size() > 0) {
            // Matching is by substring, so an id contained anywhere in a longer cfg_value also
            // selects that owner.
            String sql = "select distinct pos_owner_id from pos_owner_config where " + buildConfigLikeClause(list);
            CursorMapper<String> cursorMapper = new CursorMapper() {
                public String readOwnerId(Cursor cursor) {
                    String id = cursor.getString(0);
                    this.items.add(id);
                    return null;
                }

                @Override
                public Object mapRow(Cursor cursor) {
                    return readOwnerId(cursor);
                }
            };
            DbTool.rawQuery(DatabaseManager.getInstance().getDatabase(), sql, null, cursorMapper);
            ret = cursorMapper.getItems();
        } else {
            ret = new ArrayList();
        }

        return ret;
    }

    /**
     * Ids of the shop's pos_owner rows whose posid starts with BOX, found without regard to the
     * order.
     */
    private static List<String> queryBoxOwnerIds(int shopId) {
        CursorMapper<String> cursorMapper = new CursorMapper() {
            public String readOwnerId(Cursor cursor) {
                String id = cursor.getString(0);
                this.items.add(id);
                return null;
            }

            @Override
            public Object mapRow(Cursor cursor) {
                return readOwnerId(cursor);
            }
        };
        DbTool.rawQuery(DatabaseManager.getInstance().getDatabase(), "select id from pos_owner where shop_id=? and posid like 'BOX%';", new String[]{String.valueOf(shopId)}, cursorMapper);
        return cursorMapper.getItems();
    }

    /**
     * objectId is used twice: as the order_item id for the printer lookup and, when mode is 4, as
     * obj_id on each row. BOX owners are added even when the order yields no printers.
     */
    public static void insertVoicePlayQueue(String message, int mode, int type, String objectId, int macId) {
        List<String> idList1 = queryOwnerIdsByOrder(objectId);
        List<String> idList2 = queryOwnerIdsByConfig(idList1);

        List<String> idList3 = queryBoxOwnerIds(macId);
        if (idList3 != null && idList3.size() > 0) {
            if (idList2 == null) {
                idList2 = new ArrayList();
            }
            idList2.addAll(idList3);
        }

        // idMap stays null when no non-null id was found, and then insertQueueEntries returns
        // without writing.
        Map<String, Boolean> idMap = null;
        if (idList2 != null) {
            for (int i = 0; i < idList2.size(); i++) {
                String id = idList2.get(i);
                if (id != null) {
                    if (idMap == null) {
                        idMap = new HashMap();
                    }

                    // Using ids as HashMap keys drops duplicates between the config and BOX lists;
                    // row order then follows the map, not the lists.
                    idMap.put(id, false);
                }
            }
        }

        insertQueueEntries(message, mode, type, objectId, macId, idMap);
    }
}
