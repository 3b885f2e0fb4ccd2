/*
 * Loads the shop's areas into configs when that list is empty and enables one of them. On every
 * call it then loads room tables into orders for the current work-time status, logging a timestamp
 * around each step.
 */
package cn.dradeno.like3phone.helper;

import cn.dradeno.like3phone.bean.DeviceConfig;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.state.AppState;
import cn.dradeno.like3phone.slot.SlotStatus;

import java.util.List;

public class ShopConfigLoader {
    public ShopConfigLoader() {
    }

    public static void loadShopConfigs(List<Order> orders, List<DeviceConfig> configs, int shopId, FileLogger logger) {
        logger.appendLine("load loadShopConfigs " + System.currentTimeMillis());
        SlotStatus workStatus = AppState.getInstance().getWorkTime().getCurrentStatus();
        // Areas are loaded only when the caller has none; a filled list is left as it is and only
        // the tables are reloaded.
        if(configs == null || configs.isEmpty()) {
            String name = "";

            if(configs != null) {
                for(DeviceConfig config : configs) {
                    if(config.isEnabled()) {
                        name = config.getName();
                        break;
                    }
                }
            }

            if(configs != null) {
                configs.clear();
            }

            PosDataQuery.loadAreas(shopId, configs);
            // When a remembered name is set, only the areas with that name end up enabled.
            for(DeviceConfig config : configs) {
                if(!name.isEmpty()) {
                    if(config.getName().equals(name)) {
                        config.setEnabled(true);
                    } else {
                        config.setEnabled(false);
                    }
                }
            }

            // Without a remembered name, the first loaded area is enabled.
            if(name.isEmpty() && !configs.isEmpty()) {
                configs.get(0).setEnabled(true);
            }
            logger.appendLine("load loadAreas " + System.currentTimeMillis());
        }
        PosDataQuery.loadRoomTables(shopId, workStatus, orders, logger);
        return;
    }
}
