/*
 * Unchecked exception, so callers need not declare it; carries only a message.
 */
package cn.dradeno.like3phone.exception;

/**
 * 应用层异常.
 */
public class AppException extends RuntimeException {

    public AppException(String detailMessage) {
        super(detailMessage);
    }

}
