package com.talrivan.network.talrivan_network;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Puts request parameters into a URL's query string, keeping the query it already has.
 */
class UrlUtils {
    /**
     * @param url       the URL, http or https
     * @param params    the parameters, may be null; values are sent as text
     * @param nullValue the text a null value is sent as
     */
    static String buildGetUrl(String url, Map<String, ?> params, String nullValue) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                Object value = param.getValue();
                builder.addQueryParameter(param.getKey(), value == null ? nullValue : String.valueOf(value));
            }
        }
        return builder.build().toString();
    }

    /**
     * A post or put sends its parameters in the URL as a get does; its body stays for the content.
     */
    static String buildPostUrl(String url, Map<String, ?> params, String nullValue) {
        return buildGetUrl(url, params, nullValue);
    }
}
