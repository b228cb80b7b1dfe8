package org.vosk.demo.bean;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the backend with OkHttp. Each call runs off the main thread and gives the reply
 * body, or an error for a failed call or a non-2xx reply.
 */
public class HttpClient {
    /** When set, every backend URL keeps its path and goes to this base instead. */
    private static final String BASE_URL_ENV = "BACKEND_BASE_URL";
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private static volatile HttpClient instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private HttpClient() {
    }

    public static HttpClient getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public Observable<String> postJson(String url, String json) {
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url(resolve(url))
                    .post(RequestBody.create(json, JSON_TYPE))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                return response.body().string();
            }
        }).subscribeOn(Schedulers.io());
    }

    private static String resolve(String url) {
        String base = System.getenv(BASE_URL_ENV);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
