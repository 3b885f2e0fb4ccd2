package cn.dradeno.like3phone.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.AppSession;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.MainActivity;
import cn.dradeno.like3phone.bean.Order;
import cn.dradeno.like3phone.bean.TagBundle;
import cn.dradeno.like3phone.bean.TagBundleTemplate;
import cn.dradeno.like3phone.member.MemberOper;
import cn.dradeno.like3phone.member.ZMQContextHolder;
import cn.dradeno.like3phone.service.MemberService;
import cn.dradeno.like3phone.worker.SyncManager;
import cn.dradeno.rpc.model.Request2;
import cn.dradeno.rpc.util.MessagePackHelper;
import cn.dradeno.rpc.util.RpcClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The master's pushes on 5556 through MemberService, started as LoginActivity starts it:
 * table-updated syncs the written table into the replica; sys-notify from another handheld
 * reaches MainActivity, which reloads its map, while the device's own is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * The action of the broadcast that carries a passed-on sys-notify; notifications() picks these
     * out of all the app's broadcasts.
     */
    private static final String NOTIFY = "cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED";

    private Application app;
    private ServiceController<MemberService> service;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        AppSession.connect(1);
        // SyncManager keeps the context and database of its first use for the life of the
        // process; this test JVM hosts many app processes in turn.
        ReflectionHelpers.setStaticField(SyncManager.class, "appContext", null);
        ReflectionHelpers.setStaticField(SyncManager.class, "config", null);
        // the host's part of LoginActivity's startService
        Intent intent = new Intent(app, MemberService.class).putExtra("EXTRA_NETWORK_IPADD", MasterStandIn.IP);
        // Flags 0 and start id 1, as for the first start of the service.
        service = Robolectric.buildService(MemberService.class, intent).create().startCommand(0, 1);
        // a subscriber gets only what is published after it has joined
        Thread.sleep(1500);
    }

    @After
    public void tearDown() {
        // Each test starts its own MemberService in setUp; this ends it whether the test passed or
        // failed.
        service.destroy();
    }

    /** status 1: the table is locked, closed to guests. */
    private static DbOperation tableStatus(String id, int status) {
        return new DbOperation.Builder(DbOperation.OpType.UPDATE).setTable("room_table").put("status", status).addTarget(id).build();
    }

    @Test
    public void aWriteOnTheMasterReachesTheReplica() {
        // A new id each run, e.g. FD12345678, so rows left on the same master by earlier runs do
        // not clash with it.
        String id = "FD" + System.nanoTime() % 100000000;
        // db.exec only: the replica learns of it through the feed alone
        assertTrue(MemberOper.execDBOpersOnMaster(Collections.singletonList(new DbOperation.Builder(DbOperation.OpType.INSERT)
                .setTable("reason").put("id", id).put("shop_id", MasterStandIn.SHOP_ID).put("types", 9)
                .put("content", "推送同步").build())));

        AppSession.await(() -> "推送同步".equals(Replica.value("SELECT content FROM reason WHERE id = ?", id)));
        // Read only once the row is in the replica, so the insert's modified value is already
        // counted in MAX.
        String mark = MasterStandIn.query("SELECT MAX(modified) AS mark FROM reason").get(0).get("mark");
        // The sync mark must also move to the master's newest change; the row arriving is not
        // enough.
        AppSession.await(() -> mark.equals(Replica.synced("reason")));
    }

    /** The state the map shows the table in: 0 free, 1 locked, more for orders. */
    private static int tableState(MainActivity main, String id) {
        ListAdapter tables = ((GridView) main.findViewById(R.id.gv_main)).getAdapter();
        for (int i = 0; i < tables.getCount(); i++) {
            Order table = (Order) tables.getItem(i);
            if (id.equals(table.getLabel())) {
                return table.getCap();
            }
        }
        // -1: no tile carries that label, and no table state has that value.
        return -1;
    }

    private List<Intent> notifications() {
        List<Intent> notifications = new ArrayList<>();
        // Robolectric keeps every broadcast sent during this test, so the list only grows.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (NOTIFY.equals(intent.getAction())) {
                notifications.add(intent);
            }
        }
        return notifications;
    }

    /** sys.notify as another handheld of the shop sends it. */
    private static void notifyFromAnotherHandheld(String title) {
        TagBundle bundle = new TagBundle();
        bundle.setTitle(title);
        Request2 request = new Request2();
        request.setService("sys.notify");
        request.setTimeout(MasterStandIn.SHOP_ID);
        // The sender's token: a handheld other than this one.
        request.setToken("POS-0002");
        request.setPayload(MessagePackHelper.pack(Collections.singletonList(bundle), Templates.tList(new TagBundleTemplate())));
        // errno 0: the master took the notice.
        assertEquals(0, RpcClient.call(ZMQContextHolder.getInstance().getZMQContext(),
                "tcp://" + MasterStandIn.IP + ":5570", 5, request).getErrno());
    }

    @Test
    public void anotherHandheldsNoticeReloadsTheMapAndTheDevicesOwnIsSkipped() {
        MainActivity main = AppSession.startMain("1002");
        assertEquals(0, tableState(main, "T05"));
        try {
            // written from this handheld: the feed syncs it, and the map waits for a notice
            assertTrue(MemberOper.execDBOpersOnMaster(Collections.singletonList(tableStatus("T05", 1))));
            AppSession.await(() -> "1".equals(Replica.value("SELECT status FROM room_table WHERE id = ?", "T05")));
            TagBundle own = new TagBundle();
            own.setTitle("room_table");
            // Sent before the other handheld's notice, so if it were not skipped it would be among
            // the broadcasts counted below.
            assertTrue(MemberOper.sendSysNotify(own));
            notifyFromAnotherHandheld("room_table");

            AppSession.await(() -> !notifications().isEmpty());
            List<Intent> notifications = notifications();
            // Exactly one, and it is the other handheld's.
            assertEquals(1, notifications.size());
            List<TagBundle> titles = MessagePackHelper.unpack(new MessagePack(), notifications.get(0).getByteArrayExtra("data"),
                    Templates.tList(new TagBundleTemplate()));
            assertEquals("room_table", titles.get(0).getTitle());
            // The replica already holds status 1, yet the map shows it only after the reload the
            // notice starts.
            assertEquals(0, tableState(main, "T05"));
            AppSession.await(() -> tableState(main, "T05") == 1);
        } finally {
            // Frees T05 again and waits until the replica has it, so later tests find the table
            // free.
            MemberOper.execDBOpersOnMaster(Collections.singletonList(tableStatus("T05", 0)));
            AppSession.await(() -> "0".equals(Replica.value("SELECT status FROM room_table WHERE id = ?", "T05")));
        }
    }
}
