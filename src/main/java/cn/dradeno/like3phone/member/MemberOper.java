/*
 * Static client for a master device reached over ZeroMQ RPC. Each public method builds a Request2
 * with a service name, an optional method string and a MessagePack payload, sends it through
 * sendRequest, and turns the Response2 errno or data into a boolean, string, Response2 or decoded
 * list. Shared state sits in static fields: init or initMaster should set masterAddress and shopId
 * first, because most methods read masterAddress directly, and sendRequest skips the network when
 * it is null. Only pingMaster and LanPrint go through getMasterAddress, which can load the address
 * from a file. Some calls also write to the local database: syncMasterSchema replays schema SQL,
 * syncMasterSingleTable pages rows into files and then bulk-inserts them in one transaction, and
 * execDBOpersOnMaster2 mirrors operations locally in mode 1.
 */
package cn.dradeno.like3phone.member;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.api.DbStatement;
import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.db.codec.DbOperationTemplate;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.db.codec.NamedCountTemplate;
import cn.dradeno.db.codec.RowValues;
import cn.dradeno.db.codec.RowValuesTemplate;
import cn.dradeno.like3phone.application.SoftApplication;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.PrintDocument;
import cn.dradeno.like3phone.bean.PrintDocumentTemplate;
import cn.dradeno.like3phone.bean.PrintRecord;
import cn.dradeno.like3phone.bean.PrintRecordTemplate;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.TagBundle;
import cn.dradeno.like3phone.bean.TagBundleTemplate;
import cn.dradeno.like3phone.database.DatabaseManager;
import cn.dradeno.like3phone.database.DbTool;
import cn.dradeno.like3phone.helper.FileUtil;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.member.object.DBProperties;
import cn.dradeno.like3phone.member.object.DBPropertiesTemplate;
import cn.dradeno.like3phone.service.MemberService;
import cn.dradeno.rpc.model.Request2;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.MessagePackHelper;
import cn.dradeno.rpc.util.RpcClient;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.zeromq.ZMQ;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

public class MemberOper {

	/**
	 * Decodes text replies, such as the "pong" body in the ping checks and the profile and module
	 * strings.
	 */
	private final static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	// -------------------------------------------------------------------

	private static Context mContext;
	/**
	 * Written into every outgoing request by sendRequest, through Request2.setTimeout.
	 */
	private static int shopId;
	/**
	 * Kept from init; within this class init builds masterAddress from its parameter rather than
	 * from this field.
	 */
	private static String ip;
	private static String masterAddress;

	/**
	 * Only stored and returned here; no method in this class branches on it.
	 */
	private static boolean isMaster;

	// -------------------------------------------------------------------

	public static void init(Context context, int shopId, String ip) {
		MemberOper.mContext = context;
		MemberOper.shopId = shopId;
		MemberOper.ip = ip;
		StringBuffer sb = new StringBuffer();
		sb.append("tcp://").append(ip).append(":5570");
		masterAddress = String.format(Locale.CHINA, sb.toString());
	}

	// -------------------------------------------------------------------

	public static void initMaster(int shopId) {
		// Used when this device is the master itself: it points the client at loopback on the same
		// port and leaves ip and mContext as they were.
		MemberOper.shopId = shopId;
		masterAddress = "tcp://127.0.0.1:5570";
	}

	// -------------------------------------------------------------------

	public static boolean isMaster() {
		return isMaster;
	}

	public static void setIsMaster(boolean isMaster) {
		MemberOper.isMaster = isMaster;
	}

	// -------------------------------------------------------------------

	public static PingMasterResult pingMaster() {
		// Makes one attempt with a 5 second timeout. The errno is copied into the result even on
		// failure, and success needs errno 0 plus a body that decodes to exactly "pong". It uses
		// getMasterAddress, so it can still work when init was never called.
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		PingMasterResult result = new PingMasterResult();
		Request2 request = new Request2();
		request.setService("sys.ping");
		Response2 response = sendRequest(context, getMasterAddress(), 5, request);
		result.setErrorCode(response.getErrno());
		boolean success = response.getErrno() == 0 && response.getData() != null
				&& "pong".equals(new String(response.getData(), DEFAULT_CHARSET));
		result.setSuccess(success);
		return result;
	}

	// -------------------------------------------------------------------

	public static String getMasterAddress() {
		// The address is loaded lazily from ".masterAddress" in the app files dir and cached in
		// the static field, so later methods that read masterAddress directly see it too. A null
		// or empty read leaves the field unset, and the next call retries the file.
		if (Strings.isNullOrEmpty(masterAddress)) {
			masterAddress = FileUtil.readFileText(new File(SoftApplication.getAppContext().getFilesDir(), ".masterAddress"));
		}
		return masterAddress;
	}

	// -------------------------------------------------------------------

	public static boolean checkMasterServiceAvailable() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		// Tries up to five pings with a 5 second timeout each and returns at the first "pong", so
		// a dead master costs about five timeouts. It reads masterAddress directly, so the file
		// fallback only applies if getMasterAddress has already run.
		for (int i = 0; i < 5; i++) {
			Request2 request = new Request2();
			request.setService("sys.ping");
			Response2 response = sendRequest(context, masterAddress, 5, request);
			boolean success = response.getErrno() == 0 && response.getData() != null
					&& "pong".equals(new String(response.getData(), DEFAULT_CHARSET));
			if (success)
				return true;
		}
		return false;
	}

	// -------------------------------------------------------------------

	public static boolean checkMasterServiceAvailableTest() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		// Same check as checkMasterServiceAvailable, but with a single attempt, so it fails after
		// one timeout.
		for (int i = 0; i < 1; i++) {
			Request2 request = new Request2();
			request.setService("sys.ping");
			Response2 response = sendRequest(context, masterAddress, 5, request);
			boolean success = response.getErrno() == 0 && response.getData() != null
					&& "pong".equals(new String(response.getData(), DEFAULT_CHARSET));
			if (success)
				return true;
		}
		return false;
	}

	// -------------------------------------------------------------------

	public static boolean initMasterService() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("sys.initial");
		// Passes -1 as the timeout to RpcClient.call, which decides how a negative value is
		// handled. Success is errno 0.
		return sendRequest(context, masterAddress, -1, request).getErrno() == 0;
	}

	// -------------------------------------------------------------------

	public static boolean syncMasterSchema(DbHelper dbhelper, int offset, Context context) {
		// Asks the master for schema rows from the given offset, passed as the method string. A
		// reply that does not decode gives false, and an empty list gives true without opening a
		// transaction.
		ZMQ.Context zctx = ZMQContextHolder.getInstance().getZMQContext();
		Request2 req = new Request2();
		req.setService("schema.sync");
		req.setMethod(String.valueOf(offset));
		Response2 rsp = sendRequest(zctx, masterAddress, 30, req);
		MessagePack messagePack = new MessagePack();
		byte[] data = rsp.getData();
		List<RowValues> rowValuesList = MessagePackHelper.unpack(messagePack, data, Templates.tList(new RowValuesTemplate()));
		if (rowValuesList == null) {
			return false;
		}
		if (rowValuesList.isEmpty()) {
			return true;
		}

		dbhelper.beginTransaction();
		try {
			// 合并到数据库
			for (RowValues rowValues : rowValuesList) {
				dbhelper.execSQL(rowValues.get("sql"));
			}
			for (RowValues rowValues : rowValuesList) {
				dbhelper.execSQLWithArgs(
						"INSERT INTO like_schema ( id, sql, tbl, created ) VALUES ( ?, ?, ?, ? );",
						new String[] { rowValues.get("id"), rowValues.get("sql"), rowValues.get("tbl"), rowValues.get("created") });
			}

			// Reached only if every statement and insert succeeded; the finally block's
			// endTransaction commits only when this mark is set.
			dbhelper.setTransactionSuccessful();

			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			dbhelper.endTransaction();
		}
	}

	// -------------------------------------------------------------------

	public static boolean execSQLOnMaster(List<String> sql) {
		// Sends the raw SQL strings packed as a list. The result is only the master's errno, and
		// nothing is applied locally.
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("db.exec_sql");
		request.setPayload(MessagePackHelper.pack(sql));
		return sendRequest(context, masterAddress, 30, request).getErrno() == 0;
	}

	// -------------------------------------------------------------------
	@Deprecated
	public static boolean execDBOperOnMaster(DbOperation oper) {
		List<DbOperation> opers = new ArrayList<DbOperation>(1);
		opers.add(oper);
		return execDBOpersOnMaster(opers);
	}

	// -------------------------------------------------------------------
	@Deprecated
	public static boolean execDBOpersOnMaster(List<DbOperation> opers) {
		// Sends the operations without logging them and without the local mirror that
		// execDBOpersOnMaster2 performs.
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("db.exec");
		request.setPayload(MessagePackHelper.pack(opers, Templates.tList(new DbOperationTemplate())));
		return sendRequest(context, masterAddress, 30, request).getErrno() == 0;
	}

	// -------------------------------------------------------------------

	public static boolean execDBOperOnMaster2(DbHelper dbHelper, DbOperation oper) {
		// Wraps the single operation in a one-element list so it goes through the same logging,
		// send and mirror path.
		List<DbOperation> opers = new ArrayList<DbOperation>(1);
		opers.add(oper);
		return execDBOpersOnMaster2(dbHelper, opers);
	}

	// -------------------------------------------------------------------

	public static boolean execDBOpersOnMaster2(DbHelper dbHelper, List<DbOperation> opers) {
		// localMode false means no "--do-not-upload" flag is sent to the master.
		return execDBOpersOnMaster2(dbHelper, opers, false);
	}

	// -------------------------------------------------------------------
	private static void recordDbOper(List<DbOperation> opers, boolean localMode) {
		// Writes table, type, values and extra values for each operation to a file log. Since
		// writeLog is only called inside the non-empty branch, an empty list produces no log file.
		FileLogger fileLogger = new FileLogger("LikeShop.LikePhone.execDBOperOnMaster");
		fileLogger.appendLine("local = " + localMode);
		if (!opers.isEmpty()) {
			for (DbOperation dbOperation : opers) {
				fileLogger.appendLine("tables = " + dbOperation.getTable());
				fileLogger.appendLine("type = " + dbOperation.getType());
				fileLogger.appendLine("---------------------------------------");
				RowValues pairValues = dbOperation.getValues();
				RowValues deltasValues = dbOperation.getExtraValues();
				if (pairValues != null) {
					fileLogger.appendLine("pairValues = " + pairValues.toString());
				}
				if (deltasValues != null) {
					fileLogger.appendLine("deltasValues = " + deltasValues.toString());
				}
				fileLogger.appendLine("---------------------------------------");
			}

			fileLogger.writeLog();
		}

	}

	// -------------------------------------------------------------------

	public static boolean execDBOpersOnMaster2(DbHelper dbHelper, List<DbOperation> opers, boolean localMode) {

		// Logging happens before the send, so there is a record of the operations even when the
		// master call fails.
		recordDbOper(opers, localMode);

		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("db.exec");
		if (localMode) {
			// The flag travels in the method field, and the payload is the same either way.
			request.setMethod("--do-not-upload");
		}
		request.setPayload(MessagePackHelper.pack(opers, Templates.tList(new DbOperationTemplate())));
		boolean ret = sendRequest(context, masterAddress, 30, request).getErrno() == 0;
		// The local copy is changed only after the master reports errno 0 and only when the
		// database manager is in mode 1. On any failure or other mode the local database is left
		// untouched.
		if (ret && DatabaseManager.getInstance().getMode() == 1) {
			DbTool.applyChanges(dbHelper, opers);
		}
		return ret;
	}

	// -------------------------------------------------------------------

	public static String getMasterProfile() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("sys.profile");
		Response2 response = sendRequest(context, masterAddress, 30, request);
		// Returns an empty string whenever there is no body, and does not look at errno.
		return response.getData() != null ? new String(response.getData(), DEFAULT_CHARSET) : "";
	}

	// -------------------------------------------------------------------

	public static String getMasterModules() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("sys.modules");
		Response2 response = sendRequest(context, masterAddress, 30, request);
		// Same handling as getMasterProfile: an empty string when there is no body, whatever the
		// errno.
		return response.getData() != null ? new String(response.getData(), DEFAULT_CHARSET) : "";
	}

	// -------------------------------------------------------------------

	public static List<NamedCount> querySyncTimes() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("sync.times");
		// Uses a short 3 second timeout. Returns null on a non-zero errno or a missing body, and
		// otherwise returns what the NamedCount list decodes to, which may also be null.
		Response2 response = sendRequest(context, masterAddress, 3, request);
		return response.getErrno() == 0 && response.getData() != null ? MessagePackHelper.unpack(response.getData(), Templates
				.tList(new NamedCountTemplate())) : null;
	}

	// -------------------------------------------------------------------

	public static List<SyncMasterTime> queryMasterSyncTimes() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("sync.times2");
		// Same contract as querySyncTimes, but uses the sync.times2 service, a 5 second timeout
		// and SyncMasterTime entries.
		Response2 response = sendRequest(context, masterAddress, 5, request);
		return response.getErrno() == 0 && response.getData() != null ? MessagePackHelper.unpack(response.getData(), Templates
				.tList(new SyncMasterTimeTemplate())) : null;
	}

	// -------------------------------------------------------------------

	public static boolean syncMasterSingleTable(File baseDir, DbHelper dbHelper, NamedCount sync) {
		ZMQ.Context zctx = ZMQContextHolder.getInstance().getZMQContext();
		MessagePack mp = new MessagePack();
		NamedCountTemplate nctpl = new NamedCountTemplate();
		List<File> dataFiles = new ArrayList<File>();
		int synced = 0;
		boolean result = true;
		// Phase one pulls pages of up to 200 rows and writes each raw page to baseDir/0, baseDir/1
		// and so on. Offset grows by each page's size, and the loop stops at the first short page.
		// For 450 rows that means requests at offsets 0, 200 and 400 returning 200, 200 and 50
		// rows, with files 0, 1 and 2. For exactly 400 rows a third request at offset 400 is still
		// made. synced ends up holding the value from the last page received.
		for (int offset = 0, limit = 200, fno = 0; true; fno++) {
			Request2 req = new Request2();
			req.setService("sync.tables2");
			req.setMethod("--limit " + limit + " --offset " + offset);
			req.setPayload(MessagePackHelper.pack(mp, sync, nctpl));
			Response2 rsp = sendRequest(zctx, masterAddress, 30, req);
			SyncTableData data = MessagePackHelper.unpack(rsp.getData(), SyncTableData.class);
			// An undecodable reply or a failed file write returns false before the database is
			// touched. Page files already written are left in baseDir on this early return.
			if (data == null) {
				result = false;
				break;
			}
			offset += data.getSize();
			synced = data.getMax();
			File file = new File(baseDir, "" + fno);
			if (!FileUtil.writeBytes(file, data.getData())) {
				result = false;
				break;
			}
			dataFiles.add(file);
			if (data.getSize() < limit)
				break;
		}

		if (!result) {
			return false;
		}

		// 执行同步数据
		DbOperationTemplate template = new DbOperationTemplate();
		boolean doRealSync = false;
		try {
			// The reader turns each decoded DbOperation into one INSERT OR REPLACE row. Once
			// success becomes false it stays false, so every later row is skipped and endRead
			// reports failure.
			MessagePackHelper.ArrayReader<DbOperation> reader = new MessagePackHelper.ArrayReader<DbOperation>() {

				private DbStatement stmt = null;
				private Set<String> columnSet = null;
				private boolean success = true;

				@Override
				public void readOne(int i, int size, DbOperation elem) {
					// 最后一条会操作EndRead后关闭statement
					if (i == size && stmt != null) {
						stmt.close();
					}
					// 合并操作
					if (elem == null) {
						success = false;
					}
					if (!success)
						return;
					// The statement's column list comes from the first element's value keys, in
					// their iteration order. Columns id and name on table member give INSERT OR
					// REPLACE INTO member(`id`,`name`) VALUES (?,?). Columns are backquoted, but
					// the table name is inserted as is.
					if (i == 0) {
						// 第一条初始化stmt
						columnSet = elem.getValues().keys();
						StringBuilder sb = new StringBuilder();
						sb.append("INSERT OR REPLACE INTO ").append(sync.getName()).append('(');
						int index = 0;
						for (String column : columnSet) {
							sb.append(index > 0 ? "," : "").append("`").append(column).append("`");
							index++;
						}
						sb.append(')');
						sb.append(" VALUES (");
						int size2 = columnSet.size();
						for (int ii = 0; ii < size2; ii++) {
							sb.append(ii > 0 ? ",?" : "?");
						}
						sb.append(')');
						stmt = dbHelper.compileStatement(sb.toString());
					}
					if (stmt == null) {
						success = false;
						return;
					}
					int idx = 1;
					stmt.clearBindings();
					// Binds every later row in the same column order as the statement. A key the
					// row lacks is bound as NULL, and keys a row has beyond the first row's set
					// are never inserted.
					for (String column : columnSet) {
						String value = elem.getValues().get(column);
						if (value != null) {
							stmt.bindString(idx++, value);
						} else {
							stmt.bindNull(idx++);
						}
					}
					if (stmt.executeInsert() == -1) {
						success = false;
					}
				}

				@Override
				public boolean endRead() {
					return success;
				}
			};

			// doRealSync records that the transaction really began, so the finally block only ends
			// a transaction that exists.
			dbHelper.beginTransaction();
			doRealSync = true;
			for (File file : dataFiles) {
				// Files are replayed in page order through the same reader. The first file that
				// fails to unpack, or any row failure reported by endRead, stops the replay and
				// marks the whole sync failed.
				if (!MessagePackHelper.unpackFile(mp, file, template, reader)) {
					result = false;
					break;
				}
				if (!reader.endRead()) {
					result = false;
					break;
				}
			}

			// Page files are cleared whether or not the replay succeeded, but not when an
			// SQLException skips past this point.
			for (File file : dataFiles) {
				FileUtil.deleteContents(file);
			}

			if (result) {
				// 此时才更新本地表同步时间
				if (synced != 0) {
					ContentValues values = new ContentValues();
					values.put("table_name", sync.getName());
					values.put("synced", synced);
					dbHelper.replaceOrThrow("table_sync_master_time", null, values);
				}

				dbHelper.setTransactionSuccessful();
			}

		} catch (SQLException e) {
			// Any SQLException, including one from replaceOrThrow, makes the method return false.
			// The log records table name and count, and the transaction rolls back because
			// setTransactionSuccessful was not reached.
			result = false;
			FileLogger fileLogger = new FileLogger("LikePhone.MemberOper.SyncMasterSingleTable.caughtException");
			fileLogger.appendLine("Error on SyncMasterSingleTable: " + sync.getName() + ", " + sync.getCount());
			fileLogger.appendException(e);
			fileLogger.writeLog();
		} finally {
			if (doRealSync) {
				dbHelper.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Same two-phase flow as the DbHelper overload, but it drives an SQLiteDatabase and
	 * SQLiteStatement directly. A change to one body needs mirroring in the other to keep the two
	 * overloads behaving alike.
	 */
	public static boolean syncMasterSingleTable(File baseDir, SQLiteDatabase dbHelper, NamedCount sync) {
		ZMQ.Context zctx = ZMQContextHolder.getInstance().getZMQContext();
		MessagePack mp = new MessagePack();
		NamedCountTemplate nctpl = new NamedCountTemplate();
		List<File> dataFiles = new ArrayList<File>();
		int synced = 0;
		boolean result = true;
		for (int offset = 0, limit = 200, fno = 0; true; fno++) {
			Request2 req = new Request2();
			req.setService("sync.tables2");
			req.setMethod("--limit " + limit + " --offset " + offset);
			req.setPayload(MessagePackHelper.pack(mp, sync, nctpl));
			Response2 rsp = sendRequest(zctx, masterAddress, 30, req);
			SyncTableData data = MessagePackHelper.unpack(rsp.getData(), SyncTableData.class);
			if (data == null) {
				result = false;
				break;
			}
			offset += data.getSize();
			synced = data.getMax();
			File file = new File(baseDir, "" + fno);
			if (!FileUtil.writeBytes(file, data.getData())) {
				result = false;
				break;
			}
			dataFiles.add(file);
			if (data.getSize() < limit)
				break;
		}

		if (!result) {
			return false;
		}

		// 执行同步数据
		DbOperationTemplate template = new DbOperationTemplate();
		boolean doRealSync = false;
		try {
			MessagePackHelper.ArrayReader<DbOperation> reader = new MessagePackHelper.ArrayReader<DbOperation>() {

				private SQLiteStatement stmt = null;
				private Set<String> columnSet = null;
				private boolean success = true;

				@Override
				public void readOne(int i, int size, DbOperation elem) {
					// 最后一条会操作EndRead后关闭statement
					if (i == size && stmt != null) {
						stmt.close();
					}
					// 合并操作
					if (elem == null) {
						success = false;
					}
					if (!success)
						return;
					if (i == 0) {
						// 第一条初始化stmt
						columnSet = elem.getValues().keys();
						StringBuilder sb = new StringBuilder();
						sb.append("INSERT OR REPLACE INTO ").append(sync.getName()).append('(');
						int index = 0;
						for (String column : columnSet) {
							sb.append(index > 0 ? "," : "").append("`").append(column).append("`");
							index++;
						}
						sb.append(')');
						sb.append(" VALUES (");
						int size2 = columnSet.size();
						for (int ii = 0; ii < size2; ii++) {
							sb.append(ii > 0 ? ",?" : "?");
						}
						sb.append(')');
						stmt = dbHelper.compileStatement(sb.toString());
					}
					if (stmt == null) {
						success = false;
						return;
					}
					int idx = 1;
					stmt.clearBindings();
					for (String column : columnSet) {
						String value = elem.getValues().get(column);
						if (value != null) {
							stmt.bindString(idx++, value);
						} else {
							stmt.bindNull(idx++);
						}
					}
					// SQLiteStatement.executeInsert returns -1 when the row could not be written,
					// which marks the sync failed.
					if (stmt.executeInsert() == -1) {
						success = false;
					}
				}

				@Override
				public boolean endRead() {
					return success;
				}
			};

			dbHelper.beginTransaction();
			doRealSync = true;
			for (File file : dataFiles) {
				if (!MessagePackHelper.unpackFile(mp, file, template, reader)) {
					result = false;
					break;
				}
				if (!reader.endRead()) {
					result = false;
					break;
				}
			}

			for (File file : dataFiles) {
				FileUtil.deleteContents(file);
			}

			if (result) {
				// 此时才更新本地表同步时间
				if (synced != 0) {
					ContentValues values = new ContentValues();
					values.put("table_name", sync.getName());
					values.put("synced", synced);
					// replaceOrThrow throws SQLException on failure, which the catch below turns
					// into a rolled-back, false result.
					dbHelper.replaceOrThrow("table_sync_master_time", null, values);
				}
				dbHelper.setTransactionSuccessful();
			}
		} catch (SQLException e) {
			result = false;
			FileLogger fileLogger = new FileLogger("LikePhone.MemberOper.SyncMasterSingleTable.caughtException");
			fileLogger.appendLine("Error on SyncMasterSingleTable: " + sync.getName() + ", " + sync.getCount());
			fileLogger.appendException(e);
			fileLogger.writeLog();
		} finally {
			if (doRealSync) {
				dbHelper.endTransaction();
			}
		}
		return result;
	}

	// -------------------------------------------------------------------

	public static String applyForOrderNumber() {
		List<String> numbers = applyForOrderNumbers(1);
		// Null when the master returned no usable list or an empty one.
		return numbers != null && !numbers.isEmpty() ? numbers.get(0) : null;
	}

	// -------------------------------------------------------------------

	public static List<String> applyForOrderNumbers(int count) {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("order.numbers");
		// The count travels as a decimal string in the method field. Errno is not checked, so any
		// body that decodes is returned.
		request.setMethod(Integer.toString(count));
		Response2 response = sendRequest(context, masterAddress, 30, request);
		return response.getData() != null ? MessagePackHelper.unpack(response.getData(), Templates.tList(Templates.TString))
				: null;
	}

	// -------------------------------------------------------------------

	public static Response2 performLogin(PrintRecord rawData) {
		// A null record returns null without any network call. Otherwise the full Response2 is
		// handed back so the caller can read errno and data.
		if (rawData == null) {
			return null;
		}

		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("staff.login");
		byte[] payload = MessagePackHelper.pack(rawData, new PrintRecordTemplate());
		request.setPayload(payload);

		return sendRequest(context, masterAddress, 30, request);
	}

	// -------------------------------------------------------------------

	public static Response2 boardInfo() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("board.info");
		// The payload is a freshly created BoardInfo packed with SessionTemplate, and the raw
		// Response2 is returned to the caller.
		byte[] payload = MessagePackHelper.pack(new BoardInfo(), new SessionTemplate());
		request.setPayload(payload);

		return sendRequest(context, masterAddress, 30, request);
	}

	// -------------------------------------------------------------------
	public static boolean LanPrint(PrintDocument rawData, FileLogger fileLogger, int orderID) {
		boolean result = true;
		// A null document counts as success, with nothing sent or logged.
		if (rawData == null) {
			return result;
		}
		fileLogger.appendLine("time = " + orderID);
		fileLogger.appendLine("title = " + rawData.getPath());
		fileLogger.appendLine("--------------------------------");
		fileLogger.appendLine("printer = " + rawData.getTitle());
		fileLogger.appendLine("--------------------------------");
		fileLogger.appendLine("client = " + rawData.getAuthor());
		fileLogger.appendLine("--------------------------------");
		fileLogger.appendLine("template = " + rawData.getChecksum());
		fileLogger.appendLine("--------------------------------");
		fileLogger.appendLine("content = " + rawData.getDescription());
		fileLogger.appendLine("--------------------------------");
		fileLogger.appendLine("printData = " + rawData.getMimeType());
		fileLogger.appendLine("--------------------------------");

		// Lines are only appended to the caller's fileLogger and never written out here, so the
		// caller decides when to call writeLog. The send uses getMasterAddress, so the file
		// fallback applies.
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("lan.print");
		byte[] payload = MessagePackHelper.pack(rawData, new PrintDocumentTemplate());
		request.setPayload(payload);
		Response2 response = sendRequest(context, getMasterAddress(), 30, request);
		if (response.getErrno() != 0) {
			result = false;
		}
		fileLogger.appendLine("printResult = " + result);
		fileLogger.appendLine("printResult errno = " + response.getErrno() + ", errmsg = " + response.getErrmsg());
		fileLogger.appendLine("------------------------------------------------------------------------------------------------\n");

		return result;
	}

	// -------------------------------------------------------------------

	public static boolean sendSysNotify(TagBundle tagBundle) {
		List<TagBundle> tagBundles = new ArrayList<TagBundle>();
		tagBundles.add(tagBundle);
		return sendSysNotifies(tagBundles);
	}

	// -------------------------------------------------------------------

	public static boolean sendSysNotifies(List<TagBundle> tagBundles) {
		boolean result = true;
		// A null or empty list returns true without sending anything.
		if (tagBundles == null || tagBundles.isEmpty()) {
			return result;
		}
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("sys.notify");
		byte[] payload = MessagePackHelper.pack(tagBundles, Templates.tList(new TagBundleTemplate()));
		request.setPayload(payload);
		Response2 response = sendRequest(context, masterAddress, 30, request);
		if (response.getErrno() != 0) {
			result = false;
		}

		// On errno 0 the request id is passed to MemberService.markReceived; a failed send skips
		// this.
		if (result) {
			MemberService.markReceived(request.getId());
		}
		return result;
	}

	// -------------------------------------------------------------------

	private static Response2 sendRequest(ZMQ.Context context, String server, int seconds, final Request2 request) {
		// Every request is stamped with shopId through setTimeout and with Build.SERIAL as its
		// token. A null server gives an empty Response2 with no network call, and the callers then
		// read its errno and data as returned.
		request.setTimeout(shopId);
		request.setToken(Build.SERIAL);
		return server == null ? new Response2() : RpcClient.call(context, server, seconds, request);
	}

	// -------------------------------------------------------------------

	public static List<RowValues> queryMaster(String sql) {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("db.query");
		request.setMethod(sql);
		Response2 response = sendRequest(context, masterAddress, 30, request);
		List<RowValues> result = null;
		// Never returns null. An error, a missing body or a failed decode all yield
		// Collections.emptyList, which cannot be modified. The SQL text travels in the method
		// field.
		if (response.getErrno() == 0 && response.getData() != null) {
			result = MessagePackHelper.unpack(response.getData(), Templates.tList(new RowValuesTemplate()));
		}
		if (result == null)
			result = Collections.emptyList();
		return result;
	}

	// -------------------------------------------------------------------

	public static DBProperties checkDBMode() {
		ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
		Request2 request = new Request2();
		request.setService("db.mode");
		Response2 response = sendRequest(context, masterAddress, 30, request);
		// Returns null on a non-zero errno. Otherwise the body is decoded with
		// DBPropertiesTemplate using a fresh MessagePack.
		return response.getErrno() == 0 ? MessagePackHelper.unpack(new MessagePack(), response.getData(),
				new DBPropertiesTemplate()) : null;
	}

}
