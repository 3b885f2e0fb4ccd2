/*
 * Carries the per-call logger, log options and request tag; the executor attaches one to each
 * outgoing OkHttp request as its tag.
 */
package cn.dradeno.request;

import cn.dradeno.net.core.LogOptions;
import cn.dradeno.net.core.Logger;

public class RequestContext {
    private Logger logger;
    private LogOptions options;
    private Object tag;

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public LogOptions getOptions() {
        return options;
    }

    public void setOptions(LogOptions options) {
        this.options = options;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
