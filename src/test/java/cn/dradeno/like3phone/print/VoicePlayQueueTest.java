/*
 * Queues a voice message for an urged dish and checks the single row that lands in
 * voice_play_queue on the master. An order_item row for SKU K002 is written first, and the queue
 * row is then found by that item's id.
 */
package cn.dradeno.like3phone.print;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.helper.VoicePlayQueueHelper;
import cn.dradeno.like3phone.member.MemberOper;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An urged dish is announced by the voice boxes (pos_owner BOX...) that announce the kitchen device
 * making it: 水煮鱼 (G002) is made at 出品屏 (PC03), announced by PO02.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePlayQueueTest {

    /**
     * Restores mode 1 after the test.
     */
    @After
    public void tearDown() {
        MasterStandIn.setDbMode(1);
    }

    @Test
    public void urgedDishIsQueuedForTheVoiceBoxOfItsKitchenDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // MemberOper is initialised before openDatabase; mode 1 syncs the replica, including
        // pos_owner and goods_printer.
        MemberOper.init(context, MasterStandIn.SHOP_ID, MasterStandIn.IP);
        PrintStandIn.openDatabase(context, 1);
        // A fresh item id keeps the obj_id query to this test's row, so exactly 1 row is expected.
        String itemId = "VI" + System.nanoTime() % 100000000L;
        PrintStandIn.write(new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("order_item")
                .put("id", itemId).put("shop_id", MasterStandIn.SHOP_ID).put("types", 10).put("item_id", "K002")
                .put("item_name", "水煮鱼").put("counts", 1).build());

        // PushorHangFoodActivity, urging a dish with no staff on it
        VoicePlayQueueHelper.insertVoicePlayQueue("A1，水煮鱼，催菜，正在优先派工", 4, 12, itemId, MasterStandIn.SHOP_ID);

        // 4 is read back as filter_type and 12 as type, while obj_id_type is expected as 3
        // although it is never passed in; the columns come back as strings.
        List<Map<String, String>> rows = MasterStandIn.query(
                "SELECT pos_owner_id, type, filter_type, obj_id_type, voice_msg FROM voice_play_queue WHERE obj_id = ?", itemId);
        assertEquals(1, rows.size());
        assertEquals("PO02", rows.get(0).get("pos_owner_id"));
        assertEquals("12", rows.get(0).get("type"));
        assertEquals("4", rows.get(0).get("filter_type"));
        assertEquals("3", rows.get(0).get("obj_id_type"));
        assertEquals("A1，水煮鱼，催菜，正在优先派工", rows.get(0).get("voice_msg"));
    }
}
