// Stand-in for the Fast Android Networking library, which is not served here: a small replacement on OkHttp.
// One request, built and run in the call chain; every callback runs on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private final File file;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OkHttpClient client = DEFAULT_CLIENT;
    private String body;
    private DownloadProgressListener progressListener;

    public ANRequest(String url, File file) {
        this.url = url;
        this.file = file;
    }

    /**
     * The tag is dropped in this stub, unlike the library, where a tag lets
     * AndroidNetworking.cancel(tag) cancel the request, so nothing here can cancel one.
     */
    public ANRequest setTag(Object tag) {
        return this;
    }

    /**
     * Priority is ignored here, while the library uses it to order queued requests.
     */
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    public ANRequest setOkHttpClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public ANRequest addJSONArrayBody(JSONArray array) {
        body = array.toString();
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        enqueue(new Request.Builder().url(url).build(), body -> {
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long bytes = done;
                    if (progressListener != null) {
                        mainThread.post(() -> progressListener.onProgress(bytes, total));
                    }
                }
            }
            mainThread.post(listener::onDownloadComplete);
        }, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(JSON, body == null ? "" : body)).build(), response -> {
            JSONArray array = new JSONArray(response.string());
            mainThread.post(() -> listener.onResponse(array));
        }, listener::onError);
    }

    private interface BodyHandler {
        void handle(ResponseBody body) throws IOException, JSONException;
    }

    /** Runs the request; a failure, an HTTP error or a body the handler can't take goes to onError. */
    private void enqueue(Request request, BodyHandler handler, Consumer<ANError> onError) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainThread.post(() -> onError.accept(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    handler.handle(body);
                } catch (IOException | JSONException e) {
                    mainThread.post(() -> onError.accept(new ANError(e)));
                }
            }
        });
    }
}
