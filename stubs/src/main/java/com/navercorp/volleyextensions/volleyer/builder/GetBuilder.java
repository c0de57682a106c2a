/*
 * Stand-in for Volleyer's GET builder (com.navercorp.volleyextensions), which is not to be used
 * here. Written on top of Volley; the query is part of the URL.
 */
package com.navercorp.volleyextensions.volleyer.builder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class GetBuilder extends RequestBuilder<GetBuilder> {

    public GetBuilder(RequestQueue queue, String url) {
        super(queue, Request.Method.GET, url);
    }
}
