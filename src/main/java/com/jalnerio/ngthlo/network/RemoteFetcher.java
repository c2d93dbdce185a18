/*
 * Makes blocking HTTP calls through HttpURLConnection and returns response bodies as UTF-8 text,
 * or null when an IOException occurs, which includes error statuses such as a 404. get,
 * getWithReferer and post all go through request, which adds a Referer header or a form body when
 * one is given. fetch returns the address a GET ends at after redirects, and decodeLink pulls one
 * regex group out of a Base64-encoded page. The calls block, so callers run them off the main
 * thread, as MainActivity does with an AsyncTask.
 */
package com.jalnerio.ngthlo.network;

import android.util.Base64;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* HTTP requests of the link resolvers; each returns null when the request fails
* */
public class RemoteFetcher {

    public String get(String url) {
        return request(url, null, null);
    }

    public String getWithReferer(String url, String referer) {
        return request(url, referer, null);
    }

    public String post(String url, List<NameValuePair> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Each name and value is form-encoded, so a space becomes '+' and '&' or '='
                // inside a value become %26 and %3D, as in "x&y=z" turning into "x%26y%3Dz".
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return request(url, null, body.toString());
    }

    /* The address that a GET of url ends at once the redirects are followed */
    public String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Opening and closing the input stream performs the request; HttpURLConnection follows
            // same-protocol redirects by default, so getURL then gives the final address, for
            // example /moved resolving to /echo.
            connection.getInputStream().close();
            connection.disconnect();
            return connection.getURL().toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String requestMtv(String url, String id) {
        // The id is appended with no separator and no encoding, so url must already end where the
        // id belongs.
        return get(url + id);
    }

    /* Decodes a Base64-encoded page and returns the first group that the pattern key finds in it, or null */
    public String decodeLink(String encodedPage, String key) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
        // is not caught here, unlike the IOExceptions of the request methods.
        String page = new String(Base64.decode(encodedPage, Base64.DEFAULT), StandardCharsets.UTF_8);
        // key is compiled as a regular expression and needs at least one capturing group, because
        // group(1) of the first match is returned; for example, file: "(.+?)" yields the quoted
        // URL.
        Matcher matcher = Pattern.compile(key).matcher(page);
        return matcher.find() ? matcher.group(1) : null;
    }

    // A GET, or a form POST when body is given; the response body as text
    private String request(String url, String referer, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            if (body != null) {
                // setDoOutput turns the request into a POST, and the body is written before
                // getInputStream, which is when the response is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Reads the response in 4 KB chunks until the end of the stream; the finally closes
            // the stream even when a read fails, and the IOException still reaches the outer
            // catch.
            byte[] buffer = new byte[4096];
            int count;
            try {
                while ((count = in.read(buffer)) != -1) {
                    response.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            connection.disconnect();
            // The bytes are always decoded as UTF-8, whatever charset the response declares.
            return response.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
