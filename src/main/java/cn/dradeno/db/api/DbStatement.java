/*
 * A compiled SQL statement whose parameters are bound by index, then executed.
 */
package cn.dradeno.db.api;

public interface DbStatement {

    long executeInsert();

    void bindNull(int index);

    void bindString(int index, String value);

    void clearBindings();

    void close();
}
