/*
 * Unchecked exception the MySQL classes throw with an SQLException as cause.
 */
package cn.dradeno.db.api;

public class DbException extends RuntimeException {

    public DbException() {
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
