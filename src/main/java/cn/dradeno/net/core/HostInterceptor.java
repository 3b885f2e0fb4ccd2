package cn.dradeno.net.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that reports the progress of reading each response body to the listener.
 */
public class HostInterceptor implements Interceptor {
    private final ProgressListener listener;

    public HostInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Only the body is replaced, wrapped so the listener sees it being read. The code, headers
        // and request pass through unchanged.
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), listener))
                .build();
    }
}
