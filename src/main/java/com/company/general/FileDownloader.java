/*
 * Downloads files over HTTP with resume support and fetches remote content lengths, both on one
 * shared executor. download wraps its arguments in a DownloadTask and queues it. The task sends a
 * Range request starting at the local file's current size, appends or overwrites depending on the
 * status code, and reports through DownloadListener on the executor thread. getFileLength opens a
 * connection, reads its content length on the executor, and delivers it through a Handler bound to
 * the calling thread's Looper.
 */
package com.company.general;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 多线程文件下载
 */

public final class FileDownloader {
    /**
     * Core size 1 with an unbounded queue means the pool never grows past one thread, because
     * extra threads start only when the queue is full. Downloads and length queries therefore run
     * one at a time, in submission order.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(1, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    /**
     * 下载文件
     */
    public static void download(String name, String urlStr, File file, long fileLength, Object tag, DownloadListener listener) {
        // Returns at once; every listener call comes later from the executor thread, not from the
        // caller's thread.
        DownloadTask task = new DownloadTask(name, urlStr, file, fileLength, tag, listener);
        executor.execute(task);
    }

    //获取HttpUrl的文件长度
    public static void getFileLength(final String url,  LengthCallback callback) {
        // A null or empty URL answers -1 synchronously on the caller's thread, before any Handler
        // is created.
        if (url == null || "".equals(url)) {
            Log.e("getHttpUrlFileLength", "传入无效链接");
            callback.onLength(Long.valueOf(-1));
            return;
        }

        // Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, typically the main thread; otherwise the constructor throws.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    long apkSize = (long) msg.obj;
                    callback.onLength(Long.valueOf(apkSize));
                }else{
                    callback.onLength(Long.valueOf(-1));
                }
            }
        };

        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                // Stays -1 when the URL is malformed or the connection fails. getContentLength
                // also returns -1 when the length is unknown, so in each of these cases the
                // callback receives -1.
                long apkSize = -1;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10*1000);
                    apkSize = conn.getContentLength();
                    Log.e("getHttpUrlFileLength", "apkSize：" + apkSize);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }

                    // Sent from finally, so the callback fires once for each valid URL whether or
                    // not the request succeeded.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = apkSize;
                    handler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * Resumes a download by appending to the file from its current length up to totalLength. A
     * server that ignores the range answers 200 with the whole file, which replaces the part.
     */
    public static final class DownloadTask implements Runnable {
        private String url;
        private String name;
        private File file;
        private DownloadListener listener;
        private long totalLength;
        private Object tag;

        /**
         * Volatile so a change made from another thread is seen by the read loop, which checks it
         * after every buffer read.
         */
        private volatile boolean cancelled;
        private boolean paused;

        /**
         * totalLength must be the full remote size. It drives the completeness check, the end of
         * the Range header and the progress denominator.
         */
        public DownloadTask(String name, String url, File file, long totalLength, Object tag, DownloadListener listener) {
            this.name = name;
            this.url = url;
            this.file = file;
            this.totalLength = totalLength;
            this.cancelled = false;
            this.listener = listener;
            this.tag = tag;
        }

        @Override
        public final void run() {
            boolean isError = false;
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(1000 * 5);
                conn.setRequestProperty("Accept",
                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                conn.setRequestProperty("Accept-Language", "zh-CN");
                conn.setRequestProperty("Referer", this.url);
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // 如果部分已经下载完成，文件大小与长度一致，则下载完成。
                if (file.length() == totalLength) {
                    listener.onSuccess(tag);
                    return;
                }
                // 如果文件大小大于总长度，则删除本地重新下载
                else if (file.length() > totalLength) {
                    Log.e("DOWNLOAD", "本地文件超了, 删除");
                    file.delete();
                }
                // 如果既没有下载完成，也没有超长则继续下载。
                Log.e("DOWNLOAD", "bytes=" + file.length() + "-" + (totalLength - 1));
                // The range runs from the current size to the last byte. With 300 bytes on disk
                // and totalLength 1000, the header is bytes=300-999. After the delete above,
                // file.length() is 0, so the whole file is requested.
                conn.setRequestProperty("Range", "bytes=" + file.length()
                        + "-" + (totalLength - 1));
                int code = conn.getResponseCode(); // 获取状态码
                if (code == HttpURLConnection.HTTP_OK || code == 206) {
                    is = conn.getInputStream();
                    if (is != null) {
                        // 创建文件输出流
                        fos = new FileOutputStream(file, code == 206);
                        byte[] buffer = new byte[1024 * 10];
                        int len;
                        // The percentage is computed from bytes on disk, so a resumed 206 download
                        // starts above zero: 300 of 1000 bytes gives 30, and the first onProgress
                        // reports (300, 1000). After a 200, opening the stream has truncated the
                        // file, so it starts at 0.
                        int lastProgress = (int) (((double) file.length() / (double) totalLength) * 100);
                        listener.onProgress(tag, (int)file.length(), (int)totalLength);
                        while ((len = is.read(buffer)) != -1) {
                            // Returning inside try still runs finally, so the streams are closed
                            // and the connection dropped, and only onCancel is reported. The
                            // partial file stays on disk for a later resume.
                            if (isCancelled()) {
                                listener.onCancel(tag);
                                return;
                            }
                            fos.write(buffer, 0, len);
                            // 计算完成百分比
                            int progress = (int) (((double) file.length() / (double) totalLength) * 100);
                            // 只有在进度有所增加时刷新（减少次数）
                            if (progress > lastProgress && !isCancelled()) {
                                // 通知进度
                                listener.onProgress(tag, (int)file.length(), (int)totalLength);
                                lastProgress = progress;
                            }
                        }
                        fos.close();
                        listener.onSuccess(tag);
                    }
                } else {
                    // Other status codes end the download as a failure.
                    Log.e("DOWNLOAD", "下载失败, response code = " + code);
                    isError = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isError = true;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                        fos.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isError = true;
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isError = true;
                }
                if (conn != null) {
                    conn.disconnect();
                }
                // Set by any caught exception or a failing status. The output file is closed before
                // onSuccess, so a failure to write it out reports onFailure alone.
                if (isError) {
                    listener.onFailure(tag);
                }
            }
        }

        private void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        private boolean isCancelled() {
            return cancelled;
        }

        private void setFile(File file) {
            this.file = file;
        }

        private void setTotalLength(long totalLength) {
            this.totalLength = totalLength;
        }

        private void setPaused(boolean paused) {
            this.paused = paused;
        }
    }

    /**
     * 下载监听
     */
    public interface DownloadListener {
        void onSuccess(Object tag);

        void onProgress(Object tag, int cur, int max);

        void onFailure(Object tag);

        void onCancel(Object tag);
    }

    /**
     * 文件长度回调
     */
    public interface LengthCallback {
        void onLength(Long length);
    }
}
