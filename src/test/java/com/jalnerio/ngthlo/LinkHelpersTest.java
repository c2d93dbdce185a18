/*
 * Exercises RemoteFetcher, XmlParser and RadioFragment.decryptAes under Robolectric, against a JDK
 * HttpServer bound to a free loopback port. The /echo context replies with the request's method,
 * Referer, Content-Type and body joined by spaces, so each kind of request can be checked as a
 * single string. /moved answers 302 to /echo for the redirect case. Failures are tested with a
 * path that returns 404 and by stopping the server, and the Base64 and AES inputs are built inside
 * the tests themselves.
 */
package com.jalnerio.ngthlo;

import android.util.Base64;

import com.jalnerio.ngthlo.app.fragment.RadioFragment;
import com.jalnerio.ngthlo.network.RemoteFetcher;
import com.jalnerio.ngthlo.parser.XmlParser;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/* The helpers that RadioFragment's link resolvers rest on, against a local HTTP server */
@RunWith(RobolectricTestRunner.class)
public class LinkHelpersTest {
    private HttpServer server;
    private String base;
    private final RemoteFetcher fetcher = new RemoteFetcher();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is read back from the bound address
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with what it was sent: method, referer, content type and body
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst returns null for a header that is absent, and concatenation renders that as
            // "null", which gives "GET null null " for a plain GET with an empty body.
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Referer") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            // A length of -1 means no response body; the client follows the Location header by
            // itself.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void requestsReachTheServerAsSent() {
        assertEquals("GET null null ", fetcher.get(base + "/echo"));
        assertEquals("GET http://site.test/page null ", fetcher.getWithReferer(base + "/echo", "http://site.test/page"));
        List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("post", "a b"), new BasicNameValuePair("package", "x&y=z"));
        // The expected text shows both pairs encoded, joined with '&' in the order given, and sent
        // as a form POST.
        assertEquals("POST null application/x-www-form-urlencoded post=a+b&package=x%26y%3Dz", fetcher.post(base + "/echo", pairs));
    }

    @Test
    public void fetchReturnsTheAddressThatTheRedirectsEndAt() {
        assertEquals(base + "/echo", fetcher.fetch(base + "/moved"));
    }

    @Test
    public void failedRequestsAreNull() {
        // The 404 makes getInputStream throw, which request turns into null; after stop(0) the
        // connection itself fails, for fetch as well.
        assertNull(fetcher.get(base + "/missing"));
        server.stop(0);
        assertNull(fetcher.get(base + "/echo"));
        assertNull(fetcher.fetch(base + "/moved"));
    }

    @Test
    public void decodeLinkPicksTheKeysGroupOutOfTheEncodedPage() {
        // Base64.DEFAULT encoding adds a trailing newline, which decodeLink has to accept on
        // decoding.
        String page = Base64.encodeToString("player({file: \"http://cdn.test/live.m3u8\", autostart: true})".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        assertEquals("http://cdn.test/live.m3u8", fetcher.decodeLink(page, "file: \"(.+?)\""));
        // A pattern that does not match returns null rather than throwing.
        assertNull(fetcher.decodeLink(page, "source: \"(.+?)\""));
    }

    @Test
    public void xmlParserReadsATagsTextAndAnAttribute() throws Exception {
        XmlParser parser = new XmlParser();
        // The cast holds because getElementsByTagName only returns elements; getTagValue then
        // finds session nested under response.
        Element response = (Element) parser.parse("<reply><response><session>s42</session></response></reply>").getElementsByTagName("response").item(0);
        assertEquals("s42", parser.getTagValue(response, "session"));
        Element stream = (Element) parser.parse("<streams><stream url=\"http://cdn.test/a.aac\"/></streams>").getElementsByTagName("stream").item(0);
        assertEquals("http://cdn.test/a.aac", parser.getAttributeValue(stream, "url"));
        // a page that isn't XML fails as a read does, which loadXmlChannel turns into the next link
        assertThrows(IOException.class, () -> parser.parse("<html>"));
    }

    @Test
    public void decryptAesTurnsAesCfbCipherTextBackIntoItsText() throws Exception {
        // Both the key and the IV are 16 bytes, which selects AES-128 and matches the AES block
        // size required for the IV.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8), iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // CFB with NoPadding keeps the ciphertext the same 8 bytes long as "rkey-123", so
        // decryption has no padding to strip.
        byte[] cipherText = cipher.doFinal("rkey-123".getBytes(StandardCharsets.UTF_8));
        // decryptAes takes the raw ciphertext bytes, the key as plain text and the IV
        // Base64-encoded, which is why the IV is encoded here and the key is not.
        assertEquals("rkey-123", new RadioFragment().decryptAes(cipherText, "0123456789abcdef", Base64.encodeToString(iv, Base64.DEFAULT)));
    }
}
