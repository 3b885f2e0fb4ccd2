package cn.dradeno.net.core;

/**
 * 日志配置
 */
public interface LogOptions {

    /**
     * 是否输出响应体
     */
    boolean logResponseBody();

    /**
     * 是否输出请求头
     */
    boolean logRequestHeaders();

    /**
     * 是否输出响应头
     */
    boolean logResponseHeaders();
}
