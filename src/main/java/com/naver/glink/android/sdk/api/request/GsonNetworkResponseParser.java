/*
 * Turns a Volley NetworkResponse into a typed object. It decodes the body with the charset named
 * in the response headers and maps the JSON onto the target class with Gson. A bad body does not
 * throw from parseNetworkResponse: decoding and mapping failures become Volley error responses.
 * Successful results carry a cache entry built from the response headers.
 */
package com.naver.glink.android.sdk.api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.http.ContentTypes;
import com.navercorp.volleyextensions.volleyer.response.parser.TypedNetworkResponseParser;
import com.navercorp.volleyextensions.volleyer.util.Assert;

import java.io.UnsupportedEncodingException;

public class GsonNetworkResponseParser implements TypedNetworkResponseParser {

    /**
     * Creates a new Gson on each call and maps fields of classToken by name. Malformed JSON throws
     * Gson's JsonSyntaxException, which parseNetworkResponse turns into a VolleyError.
     */
    public static <T> T parseBodyString(String bodyString, Class<T> classToken) {
        Gson gson = new Gson();
        return gson.fromJson(bodyString, classToken);
    }

    protected final String getBodyString(NetworkResponse response) {
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            throw GsonNetworkResponseParser.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public <T> Response<T> parseNetworkResponse(NetworkResponse response, Class<T> targetClass) {
        // These checks run outside the try, so a null argument throws instead of becoming an error
        // response.
        Assert.notNull(response, "Response");
        Assert.notNull(targetClass, "Class token");
        Response<T> result;

        try {
            final String bodyString = getBodyString(response);
            T parsed = parseBodyString(bodyString, targetClass);
            result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception e) {
            // getBodyString rethrows UnsupportedEncodingException unchecked
            if (e instanceof UnsupportedEncodingException) {
                // Charset failures become ParseError. Any other failure, such as malformed JSON,
                // becomes a plain VolleyError.
                result = Response.error(new ParseError(e));
            } else {
                result = Response.error(new VolleyError(e));
            }
        }

        return result;
    }

    @Override
    public ContentTypes getContentTypes() {
        return new ContentTypes(ContentType.CONTENT_TYPE_APPLICATION_JSON, ContentType.CONTENT_TYPE_TEXT_JSON);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
