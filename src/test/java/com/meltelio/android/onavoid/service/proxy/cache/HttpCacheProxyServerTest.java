package com.meltelio.android.onavoid.service.proxy.cache;

import android.app.Application;

import com.google.common.io.ByteStreams;
import com.meltelio.android.common.client.CompressionParameters;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;
import com.meltelio.stubs.server.CompressionProxy;
import com.meltelio.stubs.server.SavingsLedger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * HTTP through the cache proxy: a client's GET on port 6669 goes to the compression proxy the
 * registration named (the back end's stand-in), which fetches it from an origin on loopback; the
 * response is kept on disk and, once the compression proxy answers a later request's checksum with
 * a Hit, served from there.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCacheProxyServerTest {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String BODY = "a body worth caching, served once by the origin";

    private Application app;
    private SystemRepository repository;
    private BackEndServer backEnd;
    private Origin origin;
    private HttpCacheProxyServer proxyServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        repository = SystemRepository.getInstance();
        resetCacheFactory();
        backEnd = new BackEndServer().start(0);
        // What registration stores from the back end's answer.
        CompressionParameters parameters = new CompressionParameters(BackEndServer.getHost(), backEnd.getProxyPort());
        repository.setProxyHost(parameters.proxyHost);
        repository.setProxyPort(parameters.proxyPort);
        origin = new Origin();
        // Sessions protect their sockets through the service's instance.
        Robolectric.buildService(LocalVpnService.class).create();
        proxyServer = new HttpCacheProxyServer(app);
        proxyServer.start();
    }

    @After
    public void tearDown() throws Exception {
        proxyServer.shutDown();
        proxyServer.join(30000);
        origin.close();
        backEnd.stop();
        resetCacheFactory();
    }

    @Test
    public void getIsCachedServedFromTheCacheOnAHitAndFetchedAgainWhenChanged() throws Exception {
        String url = origin.url("/picture");
        String device = CompressionProxy.PID_HEADER + ": cache-test";
        HttpCache cache = HttpCacheFactory.getDefault(app);

        assertEquals(BODY, get(url, device));
        assertEquals(BODY, new String(ByteStreams.toByteArray(cache.getCachedInputStream(url)), LATIN1));

        // The second request carries the cached body's checksum; the compression proxy answers
        // Hit with no body, and the body comes from the disk cache.
        assertEquals(BODY, get(url, device));

        origin.body = "the origin's body changed since it was cached";
        assertEquals(origin.body, get(url, device));
        assertEquals(origin.body, new String(ByteStreams.toByteArray(cache.getCachedInputStream(url)), LATIN1));

        List<Long> bytesSent = new ArrayList<Long>();
        for (SavingsLedger.Transfer transfer : backEnd.getLedger().getTransfers("cache-test")) {
            bytesSent.add(transfer.bytesAfter);
        }
        assertEquals(Arrays.asList((long) BODY.length(), 0L, (long) origin.body.length()), bytesSent);
        assertFalse("the checksum is the proxy's, not the origin's", origin.sawChecksum);
    }

    @Test
    public void noStoreAndADisabledCacheStoreNothing() throws Exception {
        String noStoreResponse = origin.url("/no-store");
        String noStoreRequest = origin.url("/asked-not-to-store");
        String cacheOff = origin.url("/cache-off");

        assertEquals(BODY, get(noStoreResponse));
        assertEquals(BODY, get(noStoreRequest, "Cache-Control: no-store"));
        repository.setShouldExtendLocalCache(false);
        assertEquals(BODY, get(cacheOff));

        HttpCache cache = HttpCacheFactory.getDefault(app);
        assertNull(cache.getCachedInputStream(noStoreResponse));
        assertNull(cache.getCachedInputStream(noStoreRequest));
        assertNull(cache.getCachedInputStream(cacheOff));
    }

    @Test
    public void tooManyDroppedConnectionsDoNotStopTheServer() throws Exception {
        // With no proxy host known no session can start: each connection is dropped, and the 51st
        // drop fails the accept loop.
        repository.setProxyHost(null);
        for (int i = 0; i < 51; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), HttpCacheProxyServer.LISTEN_PORT)) {
                assertEquals(-1, socket.getInputStream().read());
            }
        }
        repository.setProxyHost(BackEndServer.getHost());

        // The server listens again after its three-second pause.
        assertEquals(BODY, get(origin.url("/after-drops")));
    }

    @Test
    public void theCacheProxyAnswersOnTheLoopbackAddressAlone() throws Exception {
        // The sessions connect to 127.0.0.1; any other address of this device, such as 127.0.0.2
        // on Linux, is refused.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.2", HttpCacheProxyServer.LISTEN_PORT), 5000);
            fail("connected through another address");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void responsesSplitAcrossReadsAreParsedWhole() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final List<Long> offsetsAndLengths = new ArrayList<Long>();
        HttpResponseParser parser = new HttpResponseParser(new HttpResponseParser.IHttpResponseArrived() {
            @Override
            public void onResponseArrived(HttpResponse response, int offset, ByteBuffer data) {
                offsetsAndLengths.add((long) offset);
                offsetsAndLengths.add(response.getContentLength());
                body.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
            }

            @Override
            public void onResponseRawContent(ByteBuffer data) {
                fail("parsed as raw content");
            }
        });
        // A chunked body split inside a chunk, between a line's CR and LF and before the last line,
        // then a response whose status line ends in the next read.
        for (String read : new String[]{"HTTP/1.1 200 OK\r\ntransfer-encoding: chunked\r\n\r\n5\r\nhel", "lo\r",
                "\n6;name=value\r\n world\r\n0\r\n", "\r\nHTTP/1.1 200 OK\r", "\ncontent-length: 5\r\n\r\nhel", "lo"}) {
            parser.parseData(ByteBuffer.wrap(read.getBytes(LATIN1)));
        }
        assertEquals("hello worldhello", new String(body.toByteArray(), LATIN1));
        assertEquals(Arrays.asList(0L, 0L, 3L, 0L, 5L, 0L, 0L, 5L, 3L, 5L), offsetsAndLengths);
    }

    /** One GET on a new connection to the cache proxy; returns the body. */
    private static String get(String url, String... headers) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), HttpCacheProxyServer.LISTEN_PORT), 5000);
            socket.setSoTimeout(15000);
            StringBuilder request = new StringBuilder("GET " + url + " HTTP/1.1\r\nHost: " + url.split("/")[2] + "\r\n");
            for (String header : headers) {
                request.append(header).append("\r\n");
            }
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(LATIN1));
            InputStream in = new BufferedInputStream(socket.getInputStream());
            assertEquals("HTTP/1.1 200 OK", readLine(in));
            Map<String, String> fields = readHeaders(in);
            assertFalse("the proxy's own headers stay hidden", fields.containsKey("meltelio-supercache-result"));
            byte[] body = new byte[Integer.parseInt(fields.get("content-length"))];
            new DataInputStream(in).readFully(body);
            return new String(body, LATIN1);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), LATIN1);
    }

    /** Names in lower case. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            fields.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return fields;
    }

    private static void resetCacheFactory() throws Exception {
        // The factory keeps one cache for the process; each test has its own cache directory.
        Field instance = HttpCacheFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The origin the compression proxy fetches from, writing its header names exactly as given.
     * /no-store answers with "Cache-Control: no-store".
     */
    private static class Origin implements Runnable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        volatile String body = BODY;
        volatile boolean sawChecksum;

        Origin() throws IOException {
            Thread thread = new Thread(this, "origin");
            thread.setDaemon(true);
            thread.start();
        }

        String url(String path) {
            return "http://" + BackEndServer.getHost() + ":" + server.getLocalPort() + path;
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    String path = readLine(in).split(" ")[1];
                    sawChecksum |= readHeaders(in).containsKey("meltelio-cache-checksum");
                    String fields = path.equals("/no-store") ? "Cache-Control: no-store\r\n" : "";
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n" + fields + "Content-Length: "
                            + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(LATIN1));
                    out.flush();
                } catch (Exception e) {
                    // Closed by the test, or a broken request: the next one is served.
                }
            }
        }

        void close() throws IOException {
            server.close();
        }
    }
}
