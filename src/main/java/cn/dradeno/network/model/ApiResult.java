package cn.dradeno.network.model;

/**
 * The JSON envelope of the cloud API and of the master's JSON replies: a code, a message and the
 * payload under "data".
 */
public class ApiResult<T> {
    /**
     * Fields are set only by JSON parsing. A missing key leaves 0 for code, or null for msg and
     * data.
     */
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
