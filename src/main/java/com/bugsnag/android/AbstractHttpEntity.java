/*
 * Base for HTTP message data: it holds an ordered header map, an optional body string and a body
 * length. Subclasses such as Request read the protected header map directly when they serialize
 * it.
 */
package com.bugsnag.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractHttpEntity {
    /**
     * Keeps headers in insertion order, so serialized output follows the order of addHeader calls;
     * re-adding an existing key keeps its original position.
     */
    protected final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * -1 means "unknown". Since the setter rejects negatives, a length that has been set can never
     * go back to -1.
     */
    private long bodyLength = -1;
    private String body;

    AbstractHttpEntity() {
    }

    public void addHeader(String key, String value) {
        // Null keys or values are silently dropped, so the map never holds nulls.
        if (key != null && value != null) {
            this.headers.put(key, value);
        }
    }

    public void removeHeader(String name) {
        this.headers.remove(name);
    }

    public Set<String> getHeaderNames() {
        // Read-only view that still reflects later header changes.
        return Collections.unmodifiableSet(this.headers.keySet());
    }

    public String getHeader(String name) {
        // Never returns null: a null name or a missing header both give an empty string.
        if (name == null) return "";
        String val = this.headers.get(name);
        return val != null ? val : "";
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getBodyLength() {
        return this.bodyLength;
    }

    public void setBodyLength(long bodyLength) {
        if (bodyLength >= 0) {
            this.bodyLength = bodyLength;
        }
    }
}
