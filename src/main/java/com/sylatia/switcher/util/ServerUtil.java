package com.sylatia.switcher.util;

import com.sylatia.switcher.MyApplication;
import com.sylatia.switcher.R;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xutils.http.RequestParams;

/**
 * Addresses and signs requests to the check-in server. Its base address (server_url) and the
 * app's key (app_key) are settings in the string resources.
 */
public class ServerUtil {

    public static String getServerUrl(String path) {
        return MyApplication.getInstance().getString(R.string.server_url) + path;
    }

    /**
     * Adds "timestamp" and "sign": the hex HMAC-SHA256, made with the app's key, of the
     * parameters sorted by name and joined as name=value&amp;name=value.
     */
    public static RequestParams signRequest(RequestParams params) {
        params.addQueryStringParameter("timestamp", String.valueOf(System.currentTimeMillis()));
        params.addQueryStringParameter("sign",
                sign(params.getQueryStringParams(), MyApplication.getInstance().getString(R.string.app_key)));
        return params;
    }

    static String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
