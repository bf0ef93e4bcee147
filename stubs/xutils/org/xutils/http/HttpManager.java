/*
 * Stand-in for xUtils 3's HTTP client (see org.xutils.x): each request runs with
 * HttpURLConnection on a thread of its own, and its callback is called on the main thread.
 */
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.annotation.HttpResponse;
import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpManager {

    private static final int TIMEOUT_MS = 15000;

    /**
     * Returns nothing in this stub, unlike xUtils 3, which returns a Callback.Cancelable; so a
     * request here cannot be cancelled, and onCancelled is never called.
     */
    public <T> void get(RequestParams params, Callback.CommonCallback<T> callback) {
        request("GET", params, callback);
    }

    public <T> void post(RequestParams params, Callback.CommonCallback<T> callback) {
        request("POST", params, callback);
    }

    private <T> void request(final String method, final RequestParams params, final Callback.CommonCallback<T> callback) {
        final Type resultType = resultTypeOf(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Throwable error = null;
                try {
                    result = execute(method, params, resultType);
                } catch (Throwable t) {
                    error = t;
                }
                final Object finalResult = result;
                final Throwable finalError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        try {
                            if (finalError != null) {
                                callback.onError(finalError, false);
                            } else {
                                try {
                                    callback.onSuccess((T) finalResult);
                                } catch (Throwable t) {
                                    callback.onError(t, true);
                                }
                            }
                        } finally {
                            callback.onFinished();
                        }
                    }
                });
            }
        }, "xutils-http").start();
    }

    /** The type argument the callback gives CommonCallback. */
    private static Type resultTypeOf(Callback.CommonCallback<?> callback) {
        // Only the interfaces that the callback's own class implements directly are checked. A
        // callback that gets CommonCallback through a superclass therefore falls back to String.
        // xUtils 3 resolves the type argument through the class hierarchy as well.
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == Callback.CommonCallback.class) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return String.class;
    }

    private static Object execute(String method, RequestParams params, Type resultType) throws Throwable {
        StringBuilder url = new StringBuilder(params.getUri());
        for (Map.Entry<String, String> entry : params.getQueryStringParams().entrySet()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            File file = resultType == File.class ? new File(params.getSaveFilePath()) : null;
            long have = file != null && params.isAutoResume() && file.isFile() ? file.length() : 0;
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = conn.getResponseCode();
            if (code == 416 && have > 0) {
                return file; // already whole
            }
            if (code < 200 || code >= 300) {
                InputStream err = conn.getErrorStream();
                throw new HttpException(code, conn.getResponseMessage(), err == null ? null : readText(err));
            }
            if (file != null) {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(file, code == 206)) {
                    copy(in, out);
                }
                return file;
            }
            String body = readText(conn.getInputStream());
            Class<?> resultClass = resultType instanceof Class ? (Class<?>) resultType : String.class;
            HttpResponse response = resultClass.getAnnotation(HttpResponse.class);
            if (response == null) {
                return body;
            }
            ResponseParser parser = response.parser().getDeclaredConstructor().newInstance();
            parser.checkResponse(new UriRequest(url.toString(), code));
            return parser.parse(resultType, resultClass, body);
        } finally {
            conn.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
