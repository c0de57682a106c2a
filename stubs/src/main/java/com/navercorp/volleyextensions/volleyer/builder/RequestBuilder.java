/*
 * Stand-in for the request builders of Volleyer (com.navercorp.volleyextensions), which is not to
 * be used here: what GET, POST, PUT and DELETE builders share (URL, headers, target class).
 */
package com.navercorp.volleyextensions.volleyer.builder;

import com.android.volley.RequestQueue;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.util.Assert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RequestBuilder<B extends RequestBuilder<B>> {

    final RequestQueue queue;
    final int method;
    final String url;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    byte[] body;
    final List<AbstractPart> parts = new ArrayList<AbstractPart>();

    RequestBuilder(RequestQueue queue, int method, String url) {
        Assert.notNull(queue, "RequestQueue");
        Assert.notNull(url, "Url");
        this.queue = queue;
        this.method = method;
        this.url = url;
    }

    /** A header of the same name given earlier is replaced. */
    public B addHeader(String name, String value) {
        Assert.notNull(name, "Header name");
        Assert.notNull(value, "Header value");
        headers.put(name, value);
        return self();
    }

    public <T> ResponseBuilder<T> withTargetClass(Class<T> targetClass) {
        Assert.notNull(targetClass, "Target class");
        return new ResponseBuilder<T>(this, targetClass);
    }

    @SuppressWarnings("unchecked")
    B self() {
        return (B) this;
    }
}
