// Stand-in for the Fast Android Networking library, which is not served here: a small replacement on OkHttp.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
