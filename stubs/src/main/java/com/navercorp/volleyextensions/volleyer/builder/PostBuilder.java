/*
 * Stand-in for Volleyer's POST builder (com.navercorp.volleyextensions), which is not to be used
 * here. Written on top of Volley. Without parts the body is sent as
 * application/x-www-form-urlencoded. With parts the request is multipart/form-data: each
 * name=value pair of the url-encoded body becomes a text field, followed by the parts.
 */
package com.navercorp.volleyextensions.volleyer.builder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.util.Assert;

public class PostBuilder extends RequestBuilder<PostBuilder> {

    public PostBuilder(RequestQueue queue, String url) {
        super(queue, Request.Method.POST, url);
    }

    public PostBuilder withBody(byte[] body) {
        this.body = body;
        return this;
    }

    public PostBuilder addPart(AbstractPart part) {
        Assert.notNull(part, "Part");
        parts.add(part);
        return this;
    }
}
