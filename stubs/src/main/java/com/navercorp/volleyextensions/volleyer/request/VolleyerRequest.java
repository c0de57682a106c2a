/*
 * Stand-in for the Volley request that Volleyer (com.navercorp.volleyextensions) builds; that
 * library is not to be used here. It sends the builder's headers and body (url-encoded, or
 * multipart/form-data when there are parts), and hands the parser every response whose
 * Content-Type the parser accepts; any other type is a ParseError.
 */
package com.navercorp.volleyextensions.volleyer.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.response.parser.TypedNetworkResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VolleyerRequest<T> extends Request<T> {

    private static final String CRLF = "\r\n";

    private final Map<String, String> headers;
    private final byte[] body;
    private final List<AbstractPart> parts;
    private final Class<T> targetClass;
    private final TypedNetworkResponseParser parser;
    private final Response.Listener<T> listener;
    private final String boundary = "volleyer-" + UUID.randomUUID().toString().replace("-", "");

    public VolleyerRequest(int method, String url, Map<String, String> headers, byte[] body, List<AbstractPart> parts,
                           Class<T> targetClass, TypedNetworkResponseParser parser,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = new LinkedHashMap<String, String>(headers);
        this.body = body;
        this.parts = new ArrayList<AbstractPart>(parts);
        this.targetClass = targetClass;
        this.parser = parser;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    @Override
    public String getBodyContentType() {
        if (parts.isEmpty()) {
            return super.getBodyContentType();
        }
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        if (parts.isEmpty()) {
            return body;
        }
        try {
            return multipartBody();
        } catch (IOException e) {
            // NetworkDispatcher turns this into a VolleyError for the error listener.
            throw new IllegalStateException("Cannot read a multipart part", e);
        }
    }

    private byte[] multipartBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (body != null) {
            for (String pair : new String(body, "UTF-8").split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                writeSectionHeader(out, name, null, "text/plain; charset=UTF-8");
                out.write(value.getBytes("UTF-8"));
                out.write(CRLF.getBytes("UTF-8"));
            }
        }
        for (AbstractPart part : parts) {
            writeSectionHeader(out, part.getName(), part.getFilename(), part.getContentType());
            part.writeContent(out);
            out.write(CRLF.getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        return out.toByteArray();
    }

    private void writeSectionHeader(ByteArrayOutputStream out, String name, String filename, String contentType) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append(CRLF);
        sb.append("Content-Disposition: form-data; name=\"").append(quote(name)).append('"');
        if (filename != null) {
            sb.append("; filename=\"").append(quote(filename)).append('"');
        }
        sb.append(CRLF);
        sb.append("Content-Type: ").append(contentType).append(CRLF);
        sb.append(CRLF);
        out.write(sb.toString().getBytes("UTF-8"));
    }

    private static String quote(String s) {
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String contentType = null;
        if (response.headers != null) {
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                    contentType = header.getValue();
                }
            }
        }
        if (!parser.getContentTypes().contains(contentType)) {
            return Response.error(new ParseError(response));
        }
        return parser.parseNetworkResponse(response, targetClass);
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
