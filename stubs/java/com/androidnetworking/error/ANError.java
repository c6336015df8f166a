// Stand-in for the Fast Android Networking library, which is not served here: a small replacement on OkHttp.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
