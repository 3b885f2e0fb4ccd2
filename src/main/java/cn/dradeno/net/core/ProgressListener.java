package cn.dradeno.net.core;

/**
 * 进度接口
 */
public interface ProgressListener {

    /**
     * 进度回调
     *
     * @param totalRead     已读取字节数
     * @param contentLength 总字节长度，可能为 -1
     * @param done          是否完成
     */
    void onProgress(long totalRead, long contentLength, boolean done);
}
