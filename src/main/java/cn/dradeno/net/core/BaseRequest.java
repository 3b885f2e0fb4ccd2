/*
 * Describes one HTTP call and turns it into an OkHttp Request. A subclass Builder collects the
 * URL, headers, query and form parameters, body, tag and progress listener. The BaseRequest
 * constructor copies these and reduces the method name to a numeric code. toRequest then builds
 * the Request with a form body, a raw body or GET, while getUrlWithParams and getPathKey derive
 * text forms of the same URL. toRequest never reads queryParams: they reach the URL only through
 * Builder.appendQuery, run before construction. Subclasses turn an OkHttp Response or a Throwable
 * into their own BaseResponse type through parseResponse and toErrorResponse.
 */
package cn.dradeno.net.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 基本请求配置
 */
public abstract class BaseRequest<T extends BaseResponse> {
    /**
     * 版本标识
     */
    protected final int version = 2;
    /**
     * 接口地址
     */
    protected String url;
    /**
     * 请求方法标签
     */
    protected int method = 0;
    /**
     * 接口参数数量
     */
    protected int count = 0;
    /**
     * 消息头
     */
    protected Map<String, String> headers;
    /**
     * 接口请求参数
     */
    protected Map<String, String> queryParams;
    /**
     * 表单参数
     */
    protected Map<String, String> formParams;
    /**
     * 请求体
     */
    protected RequestBody body;
    /**
     * 缓存文件
     */
    protected File cacheFile = null;
    /**
     * 上下文引用
     */
    protected Object tag;
    /**
     * 接口路径
     */
    protected String path;
    /**
     * 下载进度监听
     */
    protected final ProgressListener listener;
    /**
     * 链接超时
     */
    protected long connectTimeout = 15L;
    /**
     * 读取超时
     */
    protected long readTimeout = 15L;
    /**
     * 写数据超时
     */
    protected long writeTimeout = 15L;
    /**
     * 当前请求ID
     */
    protected final String requestId = RandomStrings.randomString(8);
    /**
     * 重试次数
     */
    protected int retryCount = 2;

    protected BaseRequest(Builder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.queryParams = builder.queryParams;
        this.formParams = builder.formParams;
        // Only the exact strings "GET" and "POST" are mapped. Any other builder method leaves the
        // default code 0, which toRequest sends as GET. The Builder starts at "GET", and
        // addFormParam switches it to "POST".
        if ("GET".equals(builder.method)) {
            this.method = 0;
        } else if ("POST".equals(builder.method)) {
            this.method = 1;
        }
        this.body = builder.body;
        this.path = builder.path;
        this.tag = builder.tag;
        this.listener = builder.listener;
    }

    /**
     * 获取请求ID
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * 获取请求对象
     */
    public Request toRequest() {
        Request.Builder builder = new Request.Builder();
        builder.url(this.url);
        // The built Headers replace any already on the builder, and a null or empty map sets no
        // headers at all.
        if (this.headers != null && !this.headers.isEmpty()) {
            Headers.Builder temp = new Headers.Builder();
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                temp.add(header.getKey(), header.getValue());
            }
            builder.headers(temp.build());
        }
        // POST prefers form parameters over the body: if formParams has entries they become a
        // url-encoded FormBody and body is ignored. With neither, the request falls back to GET
        // even though the method code is POST.
        if (this.method == 1) {
            if (formParams != null && !formParams.isEmpty()) {
                FormBody.Builder temp = new FormBody.Builder();
                for (Map.Entry<String, String> param : this.formParams.entrySet()) {
                    temp.add(param.getKey(), param.getValue());
                }
                builder.post(temp.build());
            } else if (this.body != null) {
                builder.post(this.body);
            } else {
                builder.get();
            }
        } else {
            builder.get();
        }
        // The tag travels with the Request so interceptors can read it back through request.tag().
        // The logging interceptors in this package act only when it is a RequestContext.
        builder.tag(this.tag);
        return builder.build();
    }

    /**
     * 获取请求地址
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * 获取 POST 请求地址
     */
    public String getUrlWithParams() {
        // Joins formParams as key=value pairs separated by "&" and appends them directly after
        // getUrl(), without URL-encoding. HashMap iteration decides the pair order. A null or
        // empty map returns the URL unchanged.
        StringBuilder builder = new StringBuilder(getUrl());
        if (this.formParams != null && !this.formParams.isEmpty()) {
            int i = 0;
            for (Map.Entry<String, String> param : this.formParams.entrySet()) {
                if (i != 0) {
                    builder.append("&");
                }
                builder.append(param.getKey());
                builder.append('=');
                builder.append(param.getValue());

                i++;
            }
        }
        return builder.toString();
    }

    /**
     * 获取请求地址标记
     */
    public String getPathKey() {
        String pathKey = "";
        HttpUrl url = HttpUrl.parse(this.url);
        if (url != null) {
            int i = 0;
            for (String segment : url.pathSegments()) {
                if (i != 0) {
                    pathKey += "-";
                }
                pathKey += segment;
                i++;
            }
        }
        return pathKey;
    }

    /**
     * 获取请求标签
     */
    public Object getTag() {
        return this.tag;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public ProgressListener getListener() {
        return listener;
    }

    /**
     * 日志配置：默认只输出响应体
     */
    public LogOptions getLogOptions() {
        // The default options log only the response body. Subclasses override this to also log
        // request or response headers.
        return new LogOptions() {
            @Override
            public boolean logResponseBody() {
                return true;
            }

            @Override
            public boolean logRequestHeaders() {
                return false;
            }

            @Override
            public boolean logResponseHeaders() {
                return false;
            }
        };
    }

    /**
     * 获取响应成功的结果
     */
    public abstract T parseResponse(Response response, Logger logger);

    /**
     * 获取响应失败的结果
     */
    public abstract T toErrorResponse(Throwable e);

    public abstract static class Builder {
        protected String url;
        protected String method = "GET";
        protected String path;
        protected Map<String, String> headers;
        protected Map<String, String> queryParams;
        protected Map<String, String> formParams;
        protected RequestBody body;
        protected Object tag;
        protected ProgressListener listener;

        public Builder urlFromParts(Endpoint platform, String path) {
            this.path = path;
            String _url = platform.getScheme() + "";
            _url += "://";
            _url += platform.getHost();
            _url += ":";
            _url += platform.getPort();
            _url += path;
            return setUrl(_url);
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Adding any form parameter switches the method to POST. A repeated name overwrites the
         * earlier value because the parameters are held in a HashMap.
         */
        public Builder addFormParam(String name, String value) {
            this.method = "POST";
            if (formParams == null) {
                formParams = new HashMap<>();
            }
            formParams.put(name, value);
            return this;
        }

        /**
         * Numbers are stored through String.valueOf, so 2.0 is sent as "2.0" and 7 as "7".
         */
        public Builder addFormParam(String name, int value) {
            return addFormParam(name, String.valueOf(value));
        }

        public Builder addFormParam(String name, double value) {
            return addFormParam(name, String.valueOf(value));
        }

        public Builder setListener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        protected void appendQuery() {
            // HttpUrl.parse returns null for a URL it cannot parse, so url must already be a full
            // http or https URL. addQueryParameter encodes each name and value and appends it
            // after any query already in url, so calling this twice adds every parameter twice.
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(this.url).newBuilder();
            if (queryParams != null && !queryParams.isEmpty()) {
                for (Map.Entry<String, String> param : queryParams.entrySet()) {
                    httpUrlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
            }
            this.url = httpUrlBuilder.build().toString();
        }
    }
}
