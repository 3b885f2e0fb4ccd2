/*
 * Writes the master's operations into a DbHelper and walks query cursors. A failure is logged to a
 * file as a method name or SQL text plus the exception. If setHandler has given a Handler, the
 * failure is also sent to it as message 0 with a String asking the user to sync again.
 */
package cn.dradeno.like3phone.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import cn.dradeno.db.api.DbHelper;
import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.like3phone.log.FileLogger;

import java.util.List;

/**
 * Applies the master's operations to a database and reads query rows. A failure is logged and,
 * when a handler is set, sent to it as a String hint for the user.
 */
public final class DbTool {

    /**
     * This handler is static and shared by every caller. It stays null until setHandler runs, and
     * then only the log is written.
     */
    private static Handler handler;

    private DbTool() {
    }

    public static void setHandler(Handler handler) {
        DbTool.handler = handler;
    }

    /**
     * Applies the operations in one transaction: INSERT and REPLACE replace the row, UPDATE sets
     * the values and adds the increments on the target rows.
     */
    public static boolean applyChanges(DbHelper db, List<DbOperation> opers) {
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            for (DbOperation oper : opers) {
                if (oper.getType() == DbOperation.OpType.UPDATE) {
                    String where = oper.buildWhereClause();
                    String[] args = oper.getTargetArgs();
                    // The set values are applied only when the operation reports it filled some.
                    // The increments are run separately, on the same where clause and arguments.
                    if (oper.fillContentValues(values) && values.size() > 0) {
                        db.update(oper.getTable(), values, where, args);
                    }
                    if (oper.hasExtraValues()) {
                        // When where is null, no WHERE is appended, so the increments hit every
                        // row of the table.
                        db.execSQLWithArgs("UPDATE " + oper.getTable() + " SET " + oper.buildIncrementClause()
                                + (where == null ? "" : " WHERE " + where), args);
                    }
                } else if (oper.fillContentValues(values)) {
                    db.replaceOrThrow(oper.getTable(), null, values);
                }
            }
            // This line is reached only if no operation threw. Otherwise endTransaction in the
            // finally block rolls back the whole batch, and false is returned.
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            fail("applyChanges", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public static boolean rawQuery(DbHelper db, String sql, String[] args, final CursorMapper<?> mapper) {
        return rawQuery(db, sql, args, new RowHandler() {
            @Override
            public boolean matches(Cursor cursor) {
                // The row handler always returns false, so the mapper sees every row.
                mapper.mapRow(cursor);
                return false;
            }
        });
    }

    public static boolean rawQuery(DbHelper db, String sql, String[] args, RowHandler rowHandler) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // A RowHandler that returns true stops the scan early. The result is still true,
                // as it is for zero rows. False means only that the query threw.
                if (rowHandler.matches(cursor)) {
                    break;
                }
            }
            return true;
        } catch (RuntimeException e) {
            fail(sql, e);
            return false;
        } finally {
            // The cursor is null when db.rawQuery itself threw, so there is nothing to close.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void fail(String what, RuntimeException e) {
        FileLogger logger = new FileLogger("LikePhone.DbTool");
        logger.appendLine(what);
        logger.appendException(e);
        logger.writeLog();
        if (handler != null) {
            handler.obtainMessage(0, "本地数据库操作失败，请重新同步数据: " + e.getMessage()).sendToTarget();
        }
    }
}
