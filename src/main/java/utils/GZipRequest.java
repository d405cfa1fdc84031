/*
 * A Volley StringRequest that asks for gzip on every send. parseNetworkResponse, called on a
 * Volley worker thread, unzips the body only when Content-Encoding says gzip, decodes it with the
 * response's charset or UTF-8, and keeps Volley's cache headers. A body that cannot be unzipped or
 * decoded becomes a ParseError for the error listener instead of a string.
 */
package utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A GET request for a String that asks the server to gzip the body, and unzips it when it did.
 */
public class GZipRequest extends StringRequest {

    public GZipRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] body = response.data;
            // Headers may be null; a body that is not gzipped passes through unchanged.
            String encoding = response.headers == null ? null : response.headers.get("Content-Encoding");
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                body = gunzip(body);
            }
            // An unknown charset name makes new String throw UnsupportedEncodingException, an
            // IOException, so it also ends as a ParseError.
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
            return Response.success(new String(body, charset), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        // GZIPInputStream reads the gzip header at once, so data that is not gzip throws here.
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // With a non-empty buffer read never answers 0, so the loop ends only at -1, the end of
        // the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
