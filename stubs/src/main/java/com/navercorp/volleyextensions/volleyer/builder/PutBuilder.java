/*
 * Stand-in for Volleyer's PUT builder (com.navercorp.volleyextensions), which is not to be used
 * here. Written on top of Volley; the body is sent as application/x-www-form-urlencoded.
 */
package com.navercorp.volleyextensions.volleyer.builder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class PutBuilder extends RequestBuilder<PutBuilder> {

    public PutBuilder(RequestQueue queue, String url) {
        super(queue, Request.Method.PUT, url);
    }

    public PutBuilder withBody(byte[] body) {
        this.body = body;
        return this;
    }
}
