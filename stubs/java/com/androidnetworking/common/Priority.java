// Stand-in for the Fast Android Networking library, which is not served here: a small replacement on OkHttp.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
