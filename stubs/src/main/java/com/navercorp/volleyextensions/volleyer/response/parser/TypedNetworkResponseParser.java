/*
 * Stand-in for the TypedNetworkResponseParser of the Volleyer request builder
 * (com.navercorp.volleyextensions), which is not to be used here. Written from its one
 * implementation in this project (GsonNetworkResponseParser).
 */
package com.navercorp.volleyextensions.volleyer.response.parser;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.navercorp.volleyextensions.volleyer.http.ContentTypes;

public interface TypedNetworkResponseParser {

    /** Turns the raw response into the target type, or into an error Response. */
    <T> Response<T> parseNetworkResponse(NetworkResponse response, Class<T> targetClass);

    /** Responses whose Content-Type is not in this set never reach parseNetworkResponse. */
    ContentTypes getContentTypes();
}
