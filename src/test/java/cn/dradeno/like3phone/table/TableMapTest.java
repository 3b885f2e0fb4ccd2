/*
 * Robolectric tests of MainActivity's table map. Each test lays out orders, bookings and shares
 * through Tables, opens the map with AppSession.startMain and compares the tile texts that map or
 * tile read back. setUp calls AppSession.noon and connect, then empties Tables, before each test;
 * tearDown calls AppSession.restoreZone. The tests cover the tiles shown for each area tab, the
 * per-minute redraw driven by the main looper, and a reload started by a broadcast notice. That
 * reload reads on a worker and applies its result on the main thread.
 */
package cn.dradeno.like3phone.table;

import static cn.dradeno.like3phone.table.Tables.awaitTile;
import static cn.dradeno.like3phone.table.Tables.map;
import static cn.dradeno.like3phone.table.Tables.now;
import static cn.dradeno.like3phone.table.Tables.tile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.bean.TagBundle;
import cn.dradeno.like3phone.bean.TagBundleTemplate;
import cn.dradeno.rpc.util.MessagePackHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The table map (MainActivity) as login opens it, over what stands on the shop's tables.
 */
@RunWith(RobolectricTestRunner.class)
public class TableMapTest {

    @Before
    public void setUp() {
        AppSession.noon();
        AppSession.connect(1);
        Tables.clear();
    }

    @After
    public void tearDown() {
        AppSession.restoreZone();
    }

    /**
     * Reads the name text of each tab the area adapter holds, in adapter order.
     */
    private static List<String> tabs(MainActivity main) {
        RecyclerView areas = main.findViewById(R.id.rec_main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < areas.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Tables.tab(areas, i).itemView.findViewById(R.id.tv_area_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void theMapShowsTheTablesOfTheChosenAreaWithWhatStandsOnThem() {
        long now = now();
        // The middle number is the order's age in seconds: 25*60+30 = 1530 s shows as 25 minutes,
        // so a part minute is dropped. Table T02 shows as tile A2.
        Tables.order(4, 25 * 60 + 30, "T02");
        Tables.booking("T03", "王先生", "13800000009", 6, now, "");
        // a booking taken without a name
        Tables.booking("T04", "", "13900000000", 2, now, "");
        // a booking for tomorrow leaves the table free today
        Tables.booking("T01", "赵女士", "13700000000", 4, now + 86400, "");
        Tables.order(2, 60, "T05");
        // The order of 2 and the share of 3 on T05 show together as 5 guests on A5.
        Tables.share(3, "T05");
        // One order spanning two tables shows on both tiles with the same 8 guests, and 330 s
        // shows as 5 minutes.
        Tables.order(8, 5 * 60 + 30, "T11", "T12");

        MainActivity main = AppSession.startMain("1002");

        // Booking times are in seconds, so now is multiplied by 1000 before it is formatted in the
        // default locale and zone.
        String arrival = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now * 1000));
        assertEquals(Arrays.asList("大厅", "包间", "外卖"), tabs(main));
        assertEquals(Arrays.asList(
                "A1",
                "A2 4人 25分钟 已开台",
                "A3 6人 " + arrival + "到店 预订:王 13800000009",
                "A4 2人 " + arrival + "到店 预订: 13900000000",
                "A5 5人 并2",
                "A6 锁台"), map(main));

        RecyclerView areas = main.findViewById(R.id.rec_main);
        Tables.tab(areas, 1).itemView.performClick();
        // Tables.idle after each click lets the tab switch finish before the map is read.
        Tables.idle();
        // The tables T11 and T12 belong to the second area tab.
        assertEquals(Arrays.asList("牡丹厅 8人 拼2 5分钟 已开台", "玫瑰厅 8人 拼2 5分钟 已开台"), map(main));
        Tables.tab(areas, 2).itemView.performClick();
        Tables.idle();
        assertEquals(Arrays.asList("外卖"), map(main));
    }

    @Test
    public void theMapIsRedrawnEveryMinute() {
        // the order turns ten minutes old a few seconds after the map shows it
        long tenMinutes = now() + 6;
        Tables.order(2, 600 - 6, "T02");
        MainActivity main = AppSession.startMain("1002");
        GridView grid = main.findViewById(R.id.gv_main);
        assertEquals("A2 2人 9分钟 已开台", tile(grid.getChildAt(1)));

        // Sleeps in real time until just past the ten-minute point. The tile still reads 9 minutes
        // because nothing redraws until the main looper runs its timer.
        Tables.sleep(Math.max(0, (tenMinutes - now() + 1) * 1000));
        assertEquals("A2 2人 9分钟 已开台", tile(grid.getChildAt(1)));
        // Advancing the paused main looper by 60 s lets the minute redraw run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("A2 2人 10分钟 已开台", tile(grid.getChildAt(1)));
    }

    @Test
    public void aNoticeOfChangedOrdersReloadsTheMap() {
        MainActivity main = AppSession.startMain("1002");
        assertEquals("A1", tile(main, "A1"));

        // another handheld opens A1; the master's notice names the tables it wrote
        Tables.order(3, 90, "T01");
        // The notice is a list of TagBundles whose titles name the changed tables, packed with
        // MessagePack into the broadcast's data extra.
        List<TagBundle> notice = new ArrayList<>();
        for (String title : new String[]{"orders", "order_position"}) {
            TagBundle bundle = new TagBundle();
            bundle.setTitle(title);
            notice.add(bundle);
        }
        byte[] data = MessagePackHelper.pack(new MessagePack(), notice, Templates.tList(new TagBundleTemplate()));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED").putExtra("data", data));
        Tables.idle();
        // Straight after the broadcast the tile is unchanged, because the read has not reached the
        // main thread yet.
        assertEquals("A1", tile(main, "A1"));

        // the reload reads on a worker; the map takes what it read only on the main thread
        long deadline = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the worker to post its result, which makes the main looper
        // non-idle.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Tables.sleep(50);
        }
        // The text is still old while the posted result waits to run on the main looper.
        assertEquals("A1", tile(main, "A1"));
        awaitTile(main, "A1 3人 1分钟 已开台");
        // A2 is not in the new order, so it keeps its free text.
        assertEquals("A2", tile(main, "A2"));
    }
}
