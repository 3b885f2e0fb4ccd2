/*
 * Resolves a shop configuration value by first querying the shop_config table through a DbHelper.
 * When no live row matches, it falls back to an in-memory map of defaults keyed as namespace|key.
 * loadConfig does the lookup and returns a ShopConfig, and the two named loaders fix the namespace
 * and key for sold-out resume time and combined dishes. The map is filled once in the static
 * initializer and is only read afterwards. A lookup that finds neither a row nor a default throws
 * RuntimeException, so a returned value is never null.
 */
package cn.dradeno.like3phone.shopconfig;

import cn.dradeno.db.api.DbHelper;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * 商店默认配置内存常量数据集
 * 原始数据格式 ${namespace}|${key} => ${value}
 */
public class ShopConfigDefaults {

    /**
     * 49 is only the initial capacity; the map grows to hold every entry put below.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>(49);

    static {
        DEFAULTS.put("business_slot|close_time", "22:00");
        DEFAULTS.put("business_slot|open_time", "10:00");
        DEFAULTS.put("cashier_config|collect_money_at_once", "0");
        DEFAULTS.put("cashier_config|modify_unit_price", "0");
        DEFAULTS.put("cashier_config|modify_unit_price_and_save", "0");
        DEFAULTS.put("cashier_config|cashbox_password", "");
        DEFAULTS.put("cashier_config|no_right_cashier", "1");
        DEFAULTS.put("cashier_config|use_default_pay_type", "1");
        DEFAULTS.put("cashier_config|use_shift", "0");
        DEFAULTS.put("cashier_config|ack_at_once", "0");
        DEFAULTS.put("cashier_config|allow_score_consume", "0");
        DEFAULTS.put("cashier_config|score_consume_ratio", "100");
        DEFAULTS.put("cashier_config|max_score_consume", "");
        DEFAULTS.put("cashier_config|once_score_consume", "100");
        DEFAULTS.put("cashier_config|set_scale", "0");
        DEFAULTS.put("cashier_config|have_account", "0");
        DEFAULTS.put("cashier_config|serial_num", "2");
        DEFAULTS.put("cashier_config|input_heads", "0");
        DEFAULTS.put("cashier_config|mini_order_column", "4");
        DEFAULTS.put("cashier_config|order_column", "7");
        DEFAULTS.put("cashier_config|mini_board_column", "4");
        DEFAULTS.put("cashier_config|board_column", "7");
        DEFAULTS.put("cashier_config|allow_discount", "0");
        DEFAULTS.put("cashier_config|order_flow", "13");
        // Second put for cashier_config|collect_money_at_once; HashMap keeps this later value, so
        // the default is "1", not the "0" put earlier.
        DEFAULTS.put("cashier_config|collect_money_at_once", "1");
        DEFAULTS.put("cashier_config|allow_exchange_table", "1");
        DEFAULTS.put("cashier_config|weighing_goods_to_be_ack", "0");
        DEFAULTS.put("cashier_config|print_serve_on_call", "1");
        DEFAULTS.put("cashier_config|allow_create_goods", "1");
        DEFAULTS.put("cashier_config|allow_fast_add_goods", "1");
        DEFAULTS.put("cashier_config|allow_quick_return_in_retail", "0");
        DEFAULTS.put("cashier_config|auto_unpack_on_order", "0");
        DEFAULTS.put("cashier_config|barcode_length", "30");
        DEFAULTS.put("cashier_config|barcode_signal", "");
        DEFAULTS.put("cashier_config|barcode_code", "3,8");
        DEFAULTS.put("cashier_config|barcode_price", "9,13");
        DEFAULTS.put("cashier_config|barcode_weight", "14,18");
        DEFAULTS.put("cashier_config|broadcast_after_order", "0");
        DEFAULTS.put("cashier_config|broadcast_after_cashier", "0");
        DEFAULTS.put("cashier_config|order_combined_dishes", "1");
        DEFAULTS.put("delivery_config|need_delivery_platform", "");
        DEFAULTS.put("delivery_config|call_mode", "2");
        DEFAULTS.put("delivery_config|cls_rule", "1");
        DEFAULTS.put("delivery_config|cls_rule_before", "2");
        DEFAULTS.put("delivery_config|auto_cls_platform", "");
        DEFAULTS.put("delivery_config|mapping_items", "0");
        DEFAULTS.put("delivery_config|auto_confirm_from_open", "");
        DEFAULTS.put("sku_config|barcode_length", "");
        DEFAULTS.put("sku_config|default_spec_type", "-");
        DEFAULTS.put("sku_config|new_spec_trace_sku", "0");
        DEFAULTS.put("sku_config|sold_resume_time", "04:00");
        DEFAULTS.put("sku_config|unsalable_goods", "30,30");
        DEFAULTS.put("sku_config|salable_goods", "30,60");
        DEFAULTS.put("sku_config|smart_purchase_term", "7");
        DEFAULTS.put("sku_config|warning_purchase_term", "90");
        DEFAULTS.put("sku_config|warning_purchase_multiple", "3");
        DEFAULTS.put("sku_config|auto_submit_purchase", "0");
        DEFAULTS.put("sku_config|auto_submit_delivery", "0");
        DEFAULTS.put("sku_config|auto_submit_transfer", "0");
        DEFAULTS.put("sku_config|auto_submit_return", "0");
        DEFAULTS.put("slot|afternoon", "15:00");
        DEFAULTS.put("slot|afternoon_switch", "0");
        DEFAULTS.put("slot|dawn", "06:00");
        DEFAULTS.put("slot|dawn_switch", "0");
        DEFAULTS.put("slot|evening", "17:00");
        DEFAULTS.put("slot|evening_switch", "0");
        DEFAULTS.put("slot|morning", "09:00");
        DEFAULTS.put("slot|morning_switch", "0");
        DEFAULTS.put("slot|night", "22:00");
        DEFAULTS.put("slot|night_switch", "0");
        DEFAULTS.put("slot|noon", "11:00");
        DEFAULTS.put("slot|noon_switch", "0");
        DEFAULTS.put("pay_account|pay_account_id", "");
        DEFAULTS.put("common_config|auto_login_with_admin","0");
    }

    /**
     * 读取商店配置 优先读取本地DB 本地不存在则使用默认值
     */
    public static ShopConfig loadConfig(DbHelper dbHelper, int shopId, String namespace, String key) {
        // Stays null until either a database row or a default value is found.
        ShopConfig shopConfig = null;
        Cursor cursor = null;
        try {
            // Parameters bind in order as key, namespace, then shopId as a string. deleted=0 skips
            // soft-deleted rows, and ORDER BY id LIMIT 1 picks the lowest id when several live
            // rows match.
            cursor = dbHelper.rawQuery("SELECT id, shop_id, namespace, cfg_key, cfg_value FROM shop_config WHERE cfg_key=? AND namespace=? AND shop_id=? AND deleted=0 ORDER BY id LIMIT 1;",
                    new String[]{key, namespace, String.valueOf(shopId)});
            // Returns false on an empty result, leaving shopConfig null so the default lookup
            // runs.
            if (cursor.moveToFirst()) {
                shopConfig = new ShopConfig(cursor.getString(0), cursor.getInt(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4));
            }
        } finally {
            // Cursor is still null if rawQuery threw before assignment; the finally block closes
            // it on both the normal and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (shopConfig == null) {
            // For namespace sku_config and key sold_resume_time, the lookup key is
            // "sku_config|sold_resume_time", which maps to "04:00".
            String value = DEFAULTS.get(String.format("%s|%s", namespace, key));
            // Only a missing key gives null; an entry stored as an empty string still counts as
            // present and is returned.
            if (value != null) {
                shopConfig = new ShopConfig();
                shopConfig.setShopId(shopId);
                shopConfig.setNamespace(namespace);
                shopConfig.setKey(key);
                shopConfig.setValue(value);
            }
        }
        // Reached when neither the table nor the map has the pair; for example, namespace slot
        // with key lunch throws here.
        if (shopConfig == null) {
            throw new RuntimeException("Cannot load default ShopConfig by namespace=" + namespace + " key=" + key);
        }
        return shopConfig;
    }

    /**
     * 读取 商品配置 => 售罄恢复时间
     */
    public static ShopConfig loadSoldResumeTime(DbHelper dbHelper, int shopId) {
        // Returns the stored row if one exists, otherwise the default "04:00".
        return loadConfig(dbHelper, shopId, "sku_config", "sold_resume_time");
    }

    /**
     * 读取 收银配置 => 合并点菜
     */
    public static ShopConfig loadOrderCombinedDishes(DbHelper dbHelper, int shopId) {
        // Returns the stored row if one exists, otherwise the default "1" from the later of the
        // two puts.
        return loadConfig(dbHelper, shopId, "cashier_config", "order_combined_dishes");
    }

}
