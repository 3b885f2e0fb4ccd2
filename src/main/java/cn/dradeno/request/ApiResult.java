/*
 * Wraps a response or an error, and decodes a successful response's JSON body into a given class
 * with Gson.
 */
package cn.dradeno.request;

import cn.dradeno.net.core.BaseResponse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import okhttp3.Response;

public class ApiResult extends BaseResponse {

    ApiResult(Response response) {
        super(response);
    }

    ApiResult(Throwable error) {
        super(error);
    }

    /**
     * Returns null instead of throwing when parse raises Gson's JsonSyntaxException; other exceptions
     * still propagate.
     */
    public <T> T parseOrNull(Gson gson, Class<T> clazz) {
        T rst = null;
        try {
            rst = parse(gson, clazz);
        } catch (JsonSyntaxException ignored) {
        }
        return rst;
    }

    /**
     * Returns null without reading anything when there is no response or body, or when the status
     * is outside 200–299. Otherwise the body is decoded from its character stream, and the
     * response is closed in finally whether or not decoding throws.
     */
    public <T> T parse(Gson gson, Class<T> clazz) {
        T result = null;
        if (response == null || response.body() == null) {
            return null;
        }
        if (!response.isSuccessful()) {
            return null;
        }
        try {
            result = gson.fromJson(response.body().charStream(), clazz);
        } finally {
            response.close();
        }
        return result;
    }

}
