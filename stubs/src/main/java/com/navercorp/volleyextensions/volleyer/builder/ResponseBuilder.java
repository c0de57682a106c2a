/*
 * Stand-in for the response half of Volleyer's builders (com.navercorp.volleyextensions), which is
 * not to be used here: parser, listeners, and execute(), which queues a real Volley request.
 */
package com.navercorp.volleyextensions.volleyer.builder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.navercorp.volleyextensions.volleyer.request.VolleyerRequest;
import com.navercorp.volleyextensions.volleyer.response.parser.TypedNetworkResponseParser;
import com.navercorp.volleyextensions.volleyer.util.Assert;

public class ResponseBuilder<T> {

    private final RequestBuilder<?> requestBuilder;
    private final Class<T> targetClass;
    private TypedNetworkResponseParser parser;
    private Response.Listener<T> listener;
    private Response.ErrorListener errorListener;

    ResponseBuilder(RequestBuilder<?> requestBuilder, Class<T> targetClass) {
        this.requestBuilder = requestBuilder;
        this.targetClass = targetClass;
    }

    public ResponseBuilder<T> withResponseParser(TypedNetworkResponseParser parser) {
        this.parser = parser;
        return this;
    }

    public ResponseBuilder<T> withListener(Response.Listener<T> listener) {
        this.listener = listener;
        return this;
    }

    public ResponseBuilder<T> withErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    /** Builds the Volley request, adds it to the queue and returns it. */
    public Request<T> execute() {
        Assert.notNull(parser, "Response parser");
        VolleyerRequest<T> request = new VolleyerRequest<T>(requestBuilder.method, requestBuilder.url,
                requestBuilder.headers, requestBuilder.body, requestBuilder.parts,
                targetClass, parser, listener, errorListener);
        requestBuilder.queue.add(request);
        return request;
    }
}
