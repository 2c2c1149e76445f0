/*
 * Downloads a URL straight to a file path through the xUtils HTTP client and turns its callbacks
 * into a small listener interface. download() builds the request, starts it and returns the
 * Cancelable that cancel() later stops. Progress goes to downloading(), and each outcome ends in
 * one downloadResult() call carrying one of the three RESULT_ constants.
 */
package com.ixbevo.universalreader.util;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpUtil {

    /**
     * Passed as the first argument of downloadResult(). The second argument is "" on success and
     * otherwise the exception's message, which can be null.
     */
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_NETWORK_ERROR = "network_error";
    public static final String RESULT_CANCEL = "cancel";

    /**
     * 下載接口
     */
    public interface OnDownloadListener {
        void downloadResult(final String result, String error);

        /**
         *
         * @param total 总大小
         * @param current 已经下载的大小
         */
        void downloading(long total, long current);
    }

    /**
     * 取消任务
     * @param cancelable
     */
    public static void cancel(Callback.Cancelable cancelable) {
        // A null handle, such as one from a download that was never started, is ignored.
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    public static Callback.Cancelable download(String url, String path, final OnDownloadListener onDownloadListener) {
        RequestParams params = new RequestParams(url);
        // 设置断点续传
        params.setAutoResume(true);
        // With resume on, a partly written file at path is continued rather than restarted. With
        // rename off, the file stays at exactly path.
        params.setAutoRename(false);
        //set the file path
        params.setSaveFilePath(path);
        // Both timeouts are 60,000 ms (1000 * 60).
        params.setReadTimeout(1000 * 60);
        params.setConnectTimeout(1000 * 60);
        // Each call gets its own executor with a pool size of 1.
        params.setExecutor(new PriorityExecutor(1, true));
        params.setCancelFast(true);
        return x.http().get(params, new Callback.ProgressCallback<File>() {

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Only download progress is forwarded. Here and in every callback below, the
                // listener is optional and may be null.
                if (isDownloading && onDownloadListener != null) {
                    onDownloadListener.downloading(total, current);
                }
            }

            @Override
            public void onSuccess(File result) {
                if (onDownloadListener != null) {
                    onDownloadListener.downloadResult(RESULT_SUCCESS, "");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (onDownloadListener != null) {
                    onDownloadListener.downloadResult(RESULT_NETWORK_ERROR, ex.getMessage());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (onDownloadListener != null) {
                    onDownloadListener.downloadResult(RESULT_CANCEL, cex.getMessage());
                }
            }

            @Override
            public void onFinished() {
            }
        });
    }

}
