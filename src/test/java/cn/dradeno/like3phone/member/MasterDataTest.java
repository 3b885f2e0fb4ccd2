/*
 * Robolectric tests of MemberOper and DatabaseManager against MasterStandIn: staff login by number
 * and MD5 password hash, reading the seeded staff in db mode 1 after syncing schema and table into
 * the local database, and in mode 2 without a sync. They also cover writing and soft-deleting a
 * row through execDBOpersOnMaster2 and the module list. Every test runs after setUp has
 * initialised MemberOper with MasterStandIn's shop id and IP. The database tests share
 * openDatabase, which sets the mode, has checkDBMode report it, saves the properties and
 * initialises DatabaseManager in that order.
 */
package cn.dradeno.like3phone.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.db.codec.RowValues;
import cn.dradeno.like3phone.MasterStandIn;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.bean.JobInfo;
import cn.dradeno.like3phone.bean.JobInfoTemplate;
import cn.dradeno.like3phone.bean.PrintRecord;
import cn.dradeno.like3phone.bean.sysModule.SysModules;
import cn.dradeno.like3phone.bean.sysModule.SysModulesApp;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.JsonUtil;
import cn.dradeno.like3phone.member.object.DBProperties;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so each MemberOper call below sees this shop and IP.
        MemberOper.init(context, MasterStandIn.SHOP_ID, MasterStandIn.IP);
    }

    @After
    public void tearDown() {
        // Tests switch MasterStandIn to mode 2; resetting to 1 keeps that from reaching the next
        // test.
        MasterStandIn.setDbMode(1);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, the form both the login and loadStaffLogin are given.
     */
    private static String md5(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }

    /**
     * The login request is a PrintRecord: pageCount carries the shop id, title the staff number
     * and message the MD5 of the password, never the plain text.
     */
    private static Response2 login(String number, String password) {
        PrintRecord record = new PrintRecord();
        record.setPageCount(MasterStandIn.SHOP_ID);
        record.setTitle(number);
        record.setMessage(md5(password));
        return MemberOper.performLogin(record);
    }

    /**
     * The mode is set before checkDBMode so the returned properties can be asserted to carry it,
     * and they are saved before DatabaseManager.init reads them.
     */
    private DbHelper openDatabase(int mode) {
        MasterStandIn.setDbMode(mode);
        DBProperties props = MemberOper.checkDBMode();
        assertNotNull(props);
        assertEquals(mode, props.getMode());
        DatabaseManager.saveProperties(context, props);
        DatabaseManager.init(context, MasterStandIn.IP);
        return DatabaseManager.getInstance().getDatabase();
    }

    @Test
    public void staffLoginChecksNumberAndPasswordHash() {
        Response2 ok = login("1002", "123456");
        // Errno 0 marks success; the data is MessagePack, unpacked with JobInfoTemplate.
        assertEquals(0, ok.getErrno());
        JobInfo job = MessagePackHelper.unpack(ok.getData(), new JobInfoTemplate());
        assertFalse(job.getTitle().isEmpty());
        assertTrue(job.getMessage().startsWith("http://127.0.0.1:"));

        // A wrong password and an unknown number each give a nonzero errno.
        assertNotEquals(0, login("1002", "654321").getErrno());
        assertNotEquals(0, login("9999", "123456").getErrno());
    }

    @Test
    public void modeOneReadsTheSeededStaffFromTheSyncedReplica() {
        DbHelper db = openDatabase(1);
        // The schema is synced from the local maximum schema id before any table sync.
        assertTrue(MemberOper.syncMasterSchema(db, PosDataQuery.queryMaxSchemaId(db), context));
        // A NamedCount whose name is staff selects the one table to copy, with the cache directory
        // as working space.
        NamedCount staff = new NamedCount();
        staff.setName("staff");
        assertTrue(MemberOper.syncMasterSingleTable(context.getCacheDir(), db, staff));

        DeviceInfo waiter = PosDataQuery.loadStaffByNum("1002", MasterStandIn.SHOP_ID);
        // DeviceInfo is reused for staff: hostname holds the staff id and serial the name.
        assertEquals("S1002", waiter.getHostname());
        assertEquals("李小二", waiter.getSerial());
        assertFalse(PosDataQuery.allowsMobile("S1003"));
        // A wrong hash yields null rather than a record.
        assertNull(PosDataQuery.loadStaffLogin("1002", md5("wrong")));
    }

    @Test
    public void modeTwoReadsTheSeededStaffFromTheMastersDatabase() {
        openDatabase(2);
        // No sync runs in mode 2; reads go to the master's database.
        assertEquals(2, DatabaseManager.getInstance().getMode());

        // Staff number 0 logs in with the same password hash as 1002.
        DeviceInfo owner = PosDataQuery.loadStaffLogin("0", md5("123456"));
        assertEquals("S0000", owner.getHostname());
        assertTrue(PosDataQuery.allowsMobile("S1002"));
    }

    @Test
    public void dbExecWritesRowsOnTheMasterAndTheReplica() {
        DbHelper db = openDatabase(1);
        assertTrue(MemberOper.syncMasterSchema(db, PosDataQuery.queryMaxSchemaId(db), context));
        // A per-run id keeps repeated runs apart; nanoTime 123456789012 gives T56789012.
        String id = "T" + System.nanoTime() % 100000000;
        DbOperation insert = new DbOperation.Builder(DbOperation.OpType.INSERT).setTable("reason")
                .put("id", id).put("shop_id", MasterStandIn.SHOP_ID).put("types", 6).put("content", "菜品太咸").build();
        DbOperation delete = new DbOperation.Builder(DbOperation.OpType.DELETE).setTable("reason").addTarget(id).build();

        assertTrue(MemberOper.execDBOpersOnMaster2(db, Collections.singletonList(insert)));
        String content = null;
        // Every reason row is scanned and matched by id in Java rather than filtered in SQL.
        for (RowValues row : MemberOper.queryMaster("SELECT id, content FROM reason")) {
            if (id.equals(row.get("id"))) {
                content = row.get("content");
            }
        }
        assertEquals("菜品太咸", content);

        assertTrue(MemberOper.execDBOpersOnMaster2(db, Collections.singletonList(delete)));
        // Delete is a soft delete: the row stays with deleted = 1 on the master.
        assertEquals("1", MasterStandIn.query("SELECT deleted FROM reason WHERE id = ?", id).get(0).get("deleted"));
        // The local replica row carries deleted = 1 as well; the cursor is closed once read.
        android.database.Cursor local = db.rawQuery("SELECT deleted FROM reason WHERE id = ?", new String[]{id});
        assertTrue(local.moveToFirst());
        assertEquals(1, local.getInt(0));
        local.close();
    }

    @Test
    public void sysModulesNeverListsThisAppsLicence() {
        // getMasterModules returns JSON that is parsed into SysModules.
        SysModules modules = JsonUtil.fromJson(MemberOper.getMasterModules(), SysModules.class);
        assertFalse(modules.getData().getUrlPrefix().isEmpty());
        // Every listed app is checked, so one entry with this id fails the test.
        for (SysModulesApp app : modules.getData().getApps()) {
            assertNotEquals("LK3_APP_POS_PLUS", app.getModuleId());
        }
    }
}
