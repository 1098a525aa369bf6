// Stand-in for Fast Android Networking's request (see AndroidNetworking): sends the request through the
// OkHttpClient given to AndroidNetworking.initialize and calls back on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    private final String url;
    private final Headers headers;
    private final RequestBody body;
    private AnalyticsListener analyticsListener;

    private ANRequest(String url, Headers headers, RequestBody body) {
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    public ANRequest setAnalyticsListener(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
        return this;
    }

    public void getAsString(final StringRequestListener listener) {
        send(new Result() {
            public void ok(String body) {
                listener.onResponse(body);
            }

            public void error(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        send(new Result() {
            public void ok(String body) {
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    listener.onError(new ANError(0, body, "parseError", e));
                    return;
                }
                listener.onResponse(json);
            }

            public void error(ANError error) {
                listener.onError(error);
            }
        });
    }

    private interface Result {
        void ok(String body);

        void error(ANError error);
    }

    private void send(final Result result) {
        final Handler main = new Handler(Looper.getMainLooper());
        final long start = SystemClock.elapsedRealtime();
        final Request request;
        try {
            request = new Request.Builder().url(url).headers(headers).method(body == null ? "GET" : "POST", body).build();
        } catch (IllegalArgumentException e) {
            main.post(new Runnable() {
                public void run() {
                    result.error(new ANError(0, null, "connectionError", e));
                }
            });
            return;
        }
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    public void run() {
                        result.error(new ANError(0, null, "connectionError", e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final int code = response.code();
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                final long sent = request.body() == null ? -1 : request.body().contentLength();
                final long received = body.getBytes("UTF-8").length;
                main.post(new Runnable() {
                    public void run() {
                        if (analyticsListener != null) {
                            analyticsListener.onReceived(SystemClock.elapsedRealtime() - start, sent, received, false);
                        }
                        if (code >= 400) {
                            result.error(new ANError(code, body, "responseFromServerError", null));
                        } else {
                            result.ok(body);
                        }
                    }
                });
            }
        });
    }

    public static class GetRequestBuilder {
        private final String url;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        /**
         * The priority is ignored in this stub, unlike Fast Android Networking, which orders its
         * request queue by priority.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, new Headers.Builder().build(), null);
        }
    }

    public static class PostRequestBuilder {
        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private final FormBody.Builder form = new FormBody.Builder();
        private RequestBody body;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            body = RequestBody.create(JSON, jsonObject.toString());
            return this;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        /**
         * Ignored here as in GetRequestBuilder; requests just run in okhttp's dispatcher order,
         * whereas the library would run IMMEDIATE ones ahead of others.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers.build(), body != null ? body : form.build());
        }
    }
}
