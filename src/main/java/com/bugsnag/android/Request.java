/*
 * Holds an HTTP request's method, version, URL, query parameters, headers and body, and writes
 * them as one JSON object. setUrl splits any query string out of the URL into the ordered params
 * map with Android's Uri parser, so url never holds the query. Parameters can then be edited one
 * by one, and toStream emits url and params as separate fields.
 */
package com.bugsnag.android;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Request extends AbstractHttpEntity implements JsonStream.Streamable {
    /**
     * Query parameters split out of the URL or added directly, in insertion order.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private String httpMethod;
    private String httpVersion;
    private String url;

    public Request(String httpVersion, String httpMethod, String url) {
        this.httpMethod = httpMethod;
        this.httpVersion = httpVersion;
        // Goes through setUrl so the constructor gets the same query splitting as later calls.
        setUrl(url);
    }

    public Request(String httpMethod, String url) {
        this(null, httpMethod, url);
    }

    public String getHttpMethod() {
        return this.httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getHttpVersion() {
        return this.httpVersion;
    }

    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        if (url != null) {
            int qLocation = url.indexOf('?');
            if (qLocation > 0) {
                try {
                    tryUrlWithQueryString(url);
                } catch (RuntimeException e) {
                    // If parsing throws, the URL is cut at the first '?' and the query is lost.
                    // Params keep whatever state they had when the exception was thrown.
                    this.url = url.substring(0, qLocation);
                }
            } else {
                this.url = url;
            }
            return;
        }
        // A null URL becomes "" and also drops all parameters.
        this.url = "";
        this.params.clear();
    }

    private void tryUrlWithQueryString(String urlString) {
        Uri uri = Uri.parse(urlString);
        // Cleared before filling so parameters from an earlier URL do not survive.
        this.params.clear();
        for (String queryName : uri.getQueryParameterNames()) {
            // For a repeated name, Uri.getQueryParameter returns only the first value.
            this.params.put(queryName, uri.getQueryParameter(queryName));
        }
        this.url = uri.buildUpon().clearQuery().build().toString();
    }

    public void addQueryParameter(String key, String value) {
        // A null key is ignored, but unlike addHeader a null value is stored.
        if (key != null) {
            this.params.put(key, value);
        }
    }

    public void removeQueryParameter(String name) {
        this.params.remove(name);
    }

    public Set<String> getQueryParameterNames() {
        return Collections.unmodifiableSet(this.params.keySet());
    }

    public String getQueryParameter(String key) {
        // Returns null when the key is absent, unlike getHeader's empty string.
        return this.params.get(key);
    }

    @Override
    public void toStream(JsonStream writer) throws IOException {
        writer.beginObject();
        writer.name("httpMethod").value(this.httpMethod);
        writer.name("httpVersion").value(this.httpVersion);
        writer.name("url").value(this.url);
        writer.name("body").value(getBody());
        long bodyLength = getBodyLength();
        // bodyLength is left out while it is still the -1 "unknown" value.
        if (bodyLength >= 0) {
            writer.name("bodyLength").value(bodyLength);
        }
        writer.name("headers").value(this.headers, true);
        writer.name("params").value(this.params, true);
        writer.endObject();
    }
}
