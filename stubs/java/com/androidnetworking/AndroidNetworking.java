// Stand-in for the Fast Android Networking library, which is not served here: a small replacement on OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    /** Downloads url to dirPath/fileName. */
    public static ANRequest download(String url, String dirPath, String fileName) {
        return new ANRequest(url, new java.io.File(dirPath, fileName));
    }

    public static ANRequest post(String url) {
        return new ANRequest(url, null);
    }
}
