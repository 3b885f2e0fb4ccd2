/*
 * Defines a request whose results are ApiResult values: a received response is wrapped without
 * reading its body, and a failure is wrapped with its throwable. ApiBuilder reads the token,
 * client id and device version from ApiConfig when the builder is constructed, so a value changed
 * after that point does not reach that builder. Each override of a base setter forwards to a typed
 * put method, which calls the base implementation and casts the builder back, so chained calls
 * keep the ApiBuilder type.
 */
package cn.dradeno.request;

import cn.dradeno.net.core.BaseRequest;
import cn.dradeno.net.core.BaseResponse;
import cn.dradeno.net.core.Endpoint;
import cn.dradeno.net.core.Logger;
import cn.dradeno.net.core.ProgressListener;

import java.util.HashMap;

import okhttp3.Response;

public final class ApiRequest extends BaseRequest<ApiResult> {

    private ApiRequest(Builder builder) {
        super(builder);
    }

    @Override
    public ApiResult toErrorResponse(Throwable t) {
        return newResult(t);
    }

    @Override
    public ApiResult parseResponse(Response rsp, Logger logger) {
        return newResult(rsp, logger);
    }

    public static class ApiBuilder extends Builder {

        /**
         * put calls super.setListener directly, so this override never loops back into itself; the
         * other overrides follow the same pattern.
         */
        @Override
        public Builder setListener(ProgressListener listener) {
            return put(listener);
        }

        @Override
        public Builder urlFromParts(Endpoint endpoint, String url) {
            return put(endpoint, url);
        }

        @Override
        public Builder setUrl(String url) {
            return put(url);
        }

        @Override
        public Builder addFormParam(String key, double value) {
            return put(key, value);
        }

        @Override
        public Builder addFormParam(String key, int value) {
            return put(key, value);
        }

        @Override
        public Builder addFormParam(String key, String value) {
            return put(key, value);
        }

        /**
         * formParams gets a new map before any put call. Each credential is added only when it is
         * non-null and non-empty; for example, with a token set and no client id, only "_t" is
         * added.
         */
        public ApiBuilder() {
            super();
            this.formParams = new HashMap<>();

            String token = ApiConfig.getInstance().getToken();
            if (token != null && !token.isEmpty()) {
                put("_t", token);
            }
            String clientId = ApiConfig.getInstance().getClientId();
            if (clientId != null && !clientId.isEmpty()) {
                put("_cid", clientId);
            }
            String deviceVersion = ApiConfig.getInstance().getDeviceVersion();
            if (deviceVersion != null && !deviceVersion.isEmpty()) {
                put("_ppdv", deviceVersion);
            }
        }

        public ApiBuilder put(Endpoint endpoint, String url) {
            return (ApiBuilder) super.urlFromParts(endpoint, url);
        }

        public ApiBuilder put(String url) {
            return (ApiBuilder) super.setUrl(url);
        }

        public ApiBuilder put(String key, String value) {
            return (ApiBuilder) super.addFormParam(key, value);
        }

        public ApiBuilder put(String key, int value) {
            return (ApiBuilder) super.addFormParam(key, value);
        }

        public ApiBuilder put(String key, double value) {
            return (ApiBuilder) super.addFormParam(key, value);
        }

        public ApiBuilder put(ProgressListener listener) {
            return (ApiBuilder) super.setListener(listener);
        }

        /**
         * appendQuery runs on the builder before the ApiRequest constructor takes the builder's
         * state.
         */
        public ApiRequest build() {
            appendQuery();
            return new ApiRequest(this);
        }
    }

    /**
     * The logger is not used; the response is wrapped unread so the caller decides how to parse
     * it.
     */
    public ApiResult newResult(Response rsp, Logger logger) {
        return new ApiResult(rsp);
    }

    public ApiResult newResult(Throwable error) {
        return new ApiResult(error);
    }

}
