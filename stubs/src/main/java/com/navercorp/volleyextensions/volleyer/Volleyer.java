/*
 * Stand-in for Volleyer, the request builder from com.navercorp.volleyextensions, which is not to
 * be used here. Written on top of Volley from this project's callers (api/request/Builders):
 * volleyer(queue).get/post/put/delete(url), then the builder's headers, body and parts, then
 * withTargetClass(...).withResponseParser(...).withListener(...).withErrorListener(...).execute(),
 * which queues a real Volley request and returns it.
 */
package com.navercorp.volleyextensions.volleyer;

import com.android.volley.RequestQueue;
import com.navercorp.volleyextensions.volleyer.builder.DeleteBuilder;
import com.navercorp.volleyextensions.volleyer.builder.GetBuilder;
import com.navercorp.volleyextensions.volleyer.builder.PostBuilder;
import com.navercorp.volleyextensions.volleyer.builder.PutBuilder;
import com.navercorp.volleyextensions.volleyer.util.Assert;

public class Volleyer {

    private final RequestQueue queue;

    private Volleyer(RequestQueue queue) {
        this.queue = queue;
    }

    public static Volleyer volleyer(RequestQueue queue) {
        Assert.notNull(queue, "RequestQueue");
        return new Volleyer(queue);
    }

    public GetBuilder get(String url) {
        return new GetBuilder(queue, url);
    }

    public PostBuilder post(String url) {
        return new PostBuilder(queue, url);
    }

    public PutBuilder put(String url) {
        return new PutBuilder(queue, url);
    }

    public DeleteBuilder delete(String url) {
        return new DeleteBuilder(queue, url);
    }
}
