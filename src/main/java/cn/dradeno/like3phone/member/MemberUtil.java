package cn.dradeno.like3phone.member;

import android.database.Cursor;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.NamedCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the replica's sync marks with the master's to find the tables to sync.
 */
public class MemberUtil {

	/**
	 * The replica's mark and row count of each table: saved is the master's change mark the
	 * table was last synced to, 0 when it never was.
	 */
	public static List<SyncMasterTime> getTableSyncMasterTimes(DbHelper db, List<String> tables) {
		// A table with no row in table_sync_master_time gets saved 0 below, so it counts as behind
		// any master mark above 0.
		Map<String, Integer> synced = new HashMap<String, Integer>();
		Cursor cursor = db.rawQuery("SELECT table_name, synced FROM table_sync_master_time", null);
		try {
			while (cursor.moveToNext()) {
				// If a table name appears twice in the query result, the later row's mark wins.
				synced.put(cursor.getString(0), cursor.getInt(1));
			}
		} finally {
			cursor.close();
		}
		List<SyncMasterTime> result = new ArrayList<SyncMasterTime>(tables.size());
		for (String table : tables) {
			SyncMasterTime time = new SyncMasterTime();
			time.table = table;
			// The containsKey check keeps a missing table from unboxing a null into the int field.
			time.saved = synced.containsKey(table) ? synced.get(table) : 0;
			time.count = countRows(db, table);
			result.add(time);
		}
		return result;
	}

	private static int countRows(DbHelper db, String table) {
		try {
			// The table name goes into the SQL text as it is, because SQLite cannot bind a table
			// name as an argument.
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
			try {
				// A query that returns no row reads as a count of 0.
				return cursor.moveToFirst() ? cursor.getInt(0) : 0;
			} finally {
				cursor.close();
			}
		} catch (RuntimeException e) {
			// The table is not in the replica yet.
			return 0;
		}
	}

	/**
	 * The tables, in the given order, whose newest row on the master is newer than the replica's
	 * mark, each with that mark: the payload of sync.tables2.
	 */
	public static List<NamedCount> compareSyncTimes(List<SyncMasterTime> local, List<SyncMasterTime> master,
			List<String> tables) {
		Map<String, SyncMasterTime> localByTable = new HashMap<String, SyncMasterTime>();
		for (SyncMasterTime time : local) {
			localByTable.put(time.getTable(), time);
		}
		Map<String, SyncMasterTime> masterByTable = new HashMap<String, SyncMasterTime>();
		for (SyncMasterTime time : master) {
			masterByTable.put(time.getTable(), time);
		}
		List<NamedCount> diffs = new ArrayList<NamedCount>();
		// The loop walks the caller's tables rather than either reply, so the result keeps that
		// order and leaves out names the caller did not ask for.
		for (String table : tables) {
			SyncMasterTime masterTime = masterByTable.get(table);
			// A table that the master did not report is never sent for sync.
			if (masterTime == null) {
				continue;
			}
			SyncMasterTime localTime = localByTable.get(table);
			int saved = localTime == null ? 0 : localTime.getSaved();
			// Example: a master mark of 120 against a replica mark of 100 sends the table with
			// count 100, the replica's mark. An equal or lower master mark leaves the table out.
			if (masterTime.getSaved() > saved) {
				NamedCount diff = new NamedCount();
				diff.setName(table);
				diff.setCount(saved);
				diffs.add(diff);
			}
		}
		return diffs;
	}

	/**
	 * Moves the order tables to the front, keeping the rest in order, so the tables and orders the
	 * waiter sees are up to date first.
	 */
	public static void changeOrdersDiff(List<NamedCount> diffs) {
		// Collections.sort is stable and false sorts before true, so order tables come first and
		// each group keeps its relative order.
		Collections.sort(diffs, new Comparator<NamedCount>() {
			@Override
			public int compare(NamedCount a, NamedCount b) {
				return Boolean.compare(!isOrderTable(a.getName()), !isOrderTable(b.getName()));
			}
		});
	}

	private static boolean isOrderTable(String table) {
		// This matches every name that starts with "order", and one_order as well.
		return table.startsWith("order") || table.equals("one_order");
	}
}
