/*
 * Wraps either an OkHttp Response or the Throwable raised in its place, for subclasses to build
 * on.
 */
package cn.dradeno.net.core;

import java.io.IOException;

import okhttp3.Response;

/**
 * 响应体
 */
public abstract class BaseResponse {
    protected final Response response;
    protected Throwable error;

    public BaseResponse(Response response) {
        this.response = response;
    }

    public BaseResponse(Throwable error) {
        this.response = null;
        this.error = error;
    }

    /**
     * Returns null when there is no response, no body, or reading fails. OkHttp bodies can be
     * consumed once, so only the first call gets the text.
     */
    public String readBody() {
        String body = null;
        if (this.response != null && this.response.body() != null) {
            try {
                body = this.response.body().string();
            } catch (IOException e) {

            }
        }
        return body;
    }

    public static boolean isSuccessful(BaseResponse response) {
        return response != null &&
                response.response != null &&
                response.response.isSuccessful();
    }
}
