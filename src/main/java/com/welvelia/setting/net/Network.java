/*
 * Downloads a file asynchronously with OkHttp and saves it as `<name>.apk` under
 * `Common.APK_PATH`. Progress, success and failure are reported through `DownloadCallback`.
 * Callers get the OkHttp `Call` back so they can keep or cancel the request. Every callback runs
 * on OkHttp's background thread, not the caller's thread.
 */
package com.welvelia.setting.net;

import android.text.TextUtils;

import com.welvelia.setting.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

public class Network {

    public interface DownloadCallback {

        void onSuccess();

        void onProgress(int progress);

        void onFailure();
    }

    private static final String TAG = "Network";

    static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Common.API_MARKET)
            .build();

    /**
     * Returns null when the URL is empty; in that case no request is made and no callback fires.
     * Each call builds its own `OkHttpClient`.
     */
    public static Call downloadFile(String url, final String filename, final DownloadCallback callback) {
        Call call = null;
        if (!TextUtils.isEmpty(url)) {
            Request request = new Request.Builder().url(url).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            call = okHttpClient.newCall(request);
            // `enqueue` returns at once. Both overrides below run later on an OkHttp worker
            // thread, so a receiver that touches UI must post back to the main thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[1024 * 300];
                    int len;
                    FileOutputStream fos = null;
                    // The cache directory is created first because `createNewFile` and
                    // `FileOutputStream` fail when the parent directory is missing.
                    File savePathFile = new File(Common.APK_PATH);
                    if (!savePathFile.exists()) {
                        savePathFile.mkdirs();
                    }
                    // An existing file with the same name is replaced, because `FileOutputStream`
                    // truncates it when opened.
                    File file = new File(Common.APK_PATH + filename + ".apk");
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    long sum = 0;
                    int range = 0;
                    int pro ;
                    long total;
                    boolean isSuccess = false;
                    try {
                        // `contentLength` is -1 when the server sends no length. The `total > 0`
                        // check below then suppresses all progress reports, but the download still
                        // completes.
                        total = response.body().contentLength();
                        is = response.body().byteStream();
                        // A non-2xx status is turned into an exception so that it takes the same
                        // `onFailure` path as an I/O error.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Percentage of bytes written so far, for example 512000 of 1024000
                            // gives 50.
                            pro = (int) ((sum * 1.0f / total) * 100f);
                            // Throttles progress reports. `range` reaches 11 on the 12th read,
                            // then resets, so a report goes out every 11 reads. A final 100% may
                            // never be sent, so callers should treat `onSuccess` as the end.
                            if (range > 10 && total > 0) {
                                if (callback != null) {
                                    callback.onProgress(pro);
                                }
                                range = 0;
                            }
                            ++range;
                        }
                        fos.flush();
                        isSuccess = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure();
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    }
                    // `onSuccess` fires only after the `finally` block has closed both streams, so
                    // the file is complete on disk when the receiver sees it.
                    if (isSuccess && callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
        return call;
    }
}
