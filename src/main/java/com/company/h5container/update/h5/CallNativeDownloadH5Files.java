/*
 * Bridges a native download routine to Java: downloadFromJNI passes a URL and target path to the
 * loaded native library, which reports back through onJNICallback. That callback matches the
 * status byte against DownloadStatus codes and routes it to the DownloadListener given at
 * construction.
 */
package com.company.h5container.update.h5;

import android.util.Log;

public class CallNativeDownloadH5Files {
  static {
    // Runs once when the class is initialized, so the native method is bound before any instance
    // can call downloadFromJNI.
    System.loadLibrary("download-file");
  }

  private DownloadListener downloadListener;

  public CallNativeDownloadH5Files(DownloadListener downloadListener) {
    this.downloadListener = downloadListener;
  }

  /**
   * Native 调用jni方法
   */
  public native void downloadFromJNI(String url, String targetPath);

  /**
   * jni回调java
   */
  public void onJNICallback(byte status, long now, long max, String path) {
    Log.e("CallNativ", "," + "status = " + status + ",bytesCurrent = " + now + ",bytesTotal = " + max + ",msg = " + path);
    if (status == DownloadStatus.COMPLETED.getCode()) {
      downloadListener.onCompleted();
    } else if (status == DownloadStatus.PROGRESS.getCode()) {
      downloadListener.onProgress(now, max);
    } else {
      downloadListener.onFailed();
    }
  }

  public interface DownloadListener {
    void onCompleted();
    void onProgress(long now, long max);
    void onFailed();
  }

  /**
   * 下载状态
   */
  public enum DownloadStatus {
    FAILED((byte) 0x0),
    COMPLETED((byte) 0x1),
    PROGRESS((byte) 0x2),
    UNKNOWN((byte) 0x3);

    private byte code;

    DownloadStatus(byte code) {
      this.code = code;
    }

    public final byte getCode() {
      return code;
    }
  }
}
