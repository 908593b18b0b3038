package com.selvara.okhttp.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * What every API client shares: the headers it was given, JSON bodies (gzip-compressed when asked),
 * the timeout, the TLS trust taken from the bks stream, the mapping of answers to the callback,
 * and cancelAll.
 * <p>
 * The bks stream: null or an empty stream (SSL validation off) keeps the platform's trust and
 * host name checks; otherwise it is read as a BKS keystore of trusted
 * certificates, and where that keystore type or the stream can't be used the platform's trust
 * stays.
 */
public abstract class BaseHttpClient {

    public static final long DEFAULT_TIMEOUT = 30000;

    /** Status passed to onFailure when the TLS handshake fails (NetUtil has its text). */
    public static final int CODE_SSL = -10001;
    /** Status passed to onFailure when no usable answer came. */
    public static final int CODE_NETWORK = -1;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Dates travel as epoch milliseconds. */
    protected static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Date.class, new DateAdapter())
            .create();

    protected final String url;
    private final HttpClientCallback callback;
    private final HttpClientCallbackForAndroid androidCallback;
    private final boolean compress;
    private final OkHttpClient client;
    private final Headers.Builder headers = new Headers.Builder();
    private final List<Call> calls = new ArrayList<>();
    private volatile boolean cancelled;

    protected BaseHttpClient(String url, HttpClientCallback callback, HttpClientCallbackForAndroid androidCallback,
                             boolean compress, long timeout, String userAgent, InputStream bks) {
        this.url = url;
        this.callback = callback;
        this.androidCallback = androidCallback;
        this.compress = compress;
        this.client = buildClient(timeout, bks);
        header("User-Agent", userAgent);
    }

    /** Empty values are left out, so a missing token sends no header. */
    protected void header(String name, String value) {
        if (value != null && !value.isEmpty()) {
            headers.addUnsafeNonAscii(name, value);
        }
    }

    /** GET sends no body; other methods send the model as JSON ("null" for a null model). */
    protected void send(String method, String target, Object model, Type type, Object request) {
        sendJson(method, target, "GET".equals(method) ? null : GSON.toJson(model), type, request);
    }

    protected void sendJson(String method, String target, String json, Type type, Object request) {
        if (HttpUrl.parse(target) == null) {
            fail(CODE_NETWORK, "not an http(s) URL: " + target);
            return;
        }
        Request.Builder builder = newRequest(target);
        RequestBody body = null;
        if (json != null) {
            byte[] bytes = json.getBytes(UTF8);
            if (compress) {
                bytes = gzip(bytes);
                builder.header("Content-Encoding", "gzip");
            }
            body = RequestBody.create(JSON, bytes);
        }
        enqueue(builder.method(method, body).build(), type, request);
    }

    protected Request.Builder newRequest(String target) {
        return new Request.Builder().url(target).headers(headers.build());
    }

    protected void enqueue(Request httpRequest, final Type type, final Object request) {
        Call call = client.newCall(httpRequest);
        synchronized (calls) {
            if (cancelled) {
                return;
            }
            calls.add(call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                forget(call);
                fail(e instanceof SSLException ? CODE_SSL : CODE_NETWORK, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                forget(call);
                String text;
                try (ResponseBody body = response.body()) {
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    fail(CODE_NETWORK, String.valueOf(e.getMessage()));
                    return;
                }
                if (!response.isSuccessful()) {
                    fail(response.code(), text.isEmpty() ? response.message() : text);
                    return;
                }
                Object result;
                try {
                    result = type == Void.class || text.isEmpty() ? null : GSON.fromJson(text, type);
                } catch (RuntimeException e) {
                    fail(CODE_NETWORK, String.valueOf(e.getMessage()));
                    return;
                }
                succeed(request, result);
            }
        });
    }

    private void forget(Call call) {
        synchronized (calls) {
            calls.remove(call);
        }
    }

    @SuppressWarnings("unchecked")
    private void succeed(Object request, Object result) {
        if (cancelled) {
            return;
        }
        if (callback != null) {
            callback.onSuccess(result);
        } else if (androidCallback != null) {
            androidCallback.onSuccess(request, result);
        }
    }

    private void fail(int code, String message) {
        if (cancelled) {
            return;
        }
        if (callback != null) {
            callback.onFailure(code, message);
        } else if (androidCallback != null) {
            androidCallback.onFailure(code, message);
        }
    }

    /**
     * Cancels every call of this client; from now on nothing more reaches its callback, and later
     * calls on it are not sent.
     */
    public void cancelAll() {
        synchronized (calls) {
            cancelled = true;
            for (Call call : calls) {
                call.cancel();
            }
            calls.clear();
        }
    }

    private static OkHttpClient buildClient(long timeout, InputStream bks) {
        OkHttpClient.Builder builder = OkHttpUtil.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        if (bks == null) {
            return builder.build();
        }
        try {
            byte[] keystore = readAll(bks);
            // An empty stream (SSL validation off in config) pins no keystore: the platform's trust
            // and host name checks stay, as without a stream.
            if (keystore.length == 0) {
                return builder.build();
            }
            X509TrustManager trustManager = trustKeyStore(keystore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(context.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // No BKS keystore type (plain JVM) or an unreadable keystore: the platform's trust stays.
        } finally {
            try {
                bks.close();
            } catch (IOException ignored) {
            }
        }
        return builder.build();
    }

    private static X509TrustManager trustKeyStore(byte[] keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("BKS");
        store.load(new ByteArrayInputStream(keystore), null);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            long time = json.getAsLong();
            if (typeOfT == Timestamp.class) {
                return new Timestamp(time);
            }
            if (typeOfT == java.sql.Date.class) {
                return new java.sql.Date(time);
            }
            return new Date(time);
        }
    }
}
