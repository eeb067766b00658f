// Stand-in for the app's back end, written for this project: the compression proxy a registered
// device is sent to (phost/pport), counting what it saves in the SavingsLedger.
package com.meltelio.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * An HTTP proxy for GET (and HEAD) requests. The request target is an absolute URI
 * ("GET http://host/path HTTP/1.1"); a path with a Host header is taken too. The proxy fetches the
 * resource from its origin uncompressed, gzips the body when the request accepts gzip and the
 * origin did not encode it, and answers with a Content-Length, keeping the connection open for
 * further requests. For each response relayed to a request carrying X-Meltelio-ID (the device's
 * pid) it records in the ledger the body bytes got from the origin and those sent on, under the
 * app named by X-Meltelio-App-ID. A request's Meltelio-Cache-Checksum is the Base64 SHA-1 of the
 * body the client holds for the URL: when it equals that of the body the proxy would send, the
 * answer is "Meltelio-SuperCache-Result: Hit" with no body. Those headers, hop-by-hop headers and
 * Accept-Encoding are not passed to the origin.
 */
public final class CompressionProxy {
    public static final String PID_HEADER = "X-Meltelio-ID";
    public static final String APP_HEADER = "X-Meltelio-App-ID";
    public static final String CACHE_CHECKSUM_HEADER = "Meltelio-Cache-Checksum";

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final int TIMEOUT_MS = 30000;
    private static final int MAX_HEADER_LINE = 64 * 1024;
    private static final Set<String> NOT_FORWARDED_REQUEST_HEADERS = lowerCaseSet(
            "Host", "Connection", "Keep-Alive", "Proxy-Connection", "Proxy-Authorization", "TE",
            "Trailer", "Transfer-Encoding", "Upgrade", "Content-Length", "Accept-Encoding",
            PID_HEADER, APP_HEADER, CACHE_CHECKSUM_HEADER, "X-Session");
    private static final Set<String> NOT_FORWARDED_RESPONSE_HEADERS = lowerCaseSet(
            "Connection", "Keep-Alive", "Proxy-Connection", "Proxy-Authenticate", "TE", "Trailer",
            "Transfer-Encoding", "Upgrade", "Content-Length");

    private final SavingsLedger ledger;
    private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket serverSocket;
    private ExecutorService executor;

    public CompressionProxy(SavingsLedger ledger) {
        this.ledger = ledger;
    }

    /**
     * Listens on the loopback address; port 0 picks a free port.
     */
    public synchronized void start(int port) throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "compression-proxy");
            thread.setDaemon(true);
            return thread;
        });
        final ServerSocket listening = serverSocket;
        executor.execute(() -> acceptLoop(listening));
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        closeQuietly(serverSocket);
        synchronized (openSockets) {
            for (Socket socket : openSockets) {
                closeQuietly(socket);
            }
            openSockets.clear();
        }
        executor.shutdownNow();
        serverSocket = null;
        executor = null;
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    private void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            final Socket socket;
            try {
                socket = listening.accept();
            } catch (IOException e) {
                return;
            }
            openSockets.add(socket);
            try {
                executor.execute(() -> serve(socket));
            } catch (RuntimeException e) {
                openSockets.remove(socket);
                closeQuietly(socket);
            }
        }
    }

    /**
     * Answers requests on one connection until the client closes it or asks to.
     */
    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(5 * 60 * 1000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            boolean keepOpen = true;
            while (keepOpen) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    break;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = readHeaders(in);
                keepOpen = handle(requestLine, headers, in, out);
                out.flush();
            }
        } catch (SocketException e) {
            // The client or stop() closed the connection.
        } catch (IOException e) {
            // A broken connection ends the session.
        } finally {
            openSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * Answers one request; returns whether the connection stays open.
     */
    private boolean handle(String requestLine, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            writeError(out, 400, "Bad Request", "malformed request line");
            return false;
        }
        String method = parts[0];
        String target = parts[1];
        String version = parts[2];
        long requestBodyLength = parseLong(header(headers, "Content-Length"), 0);
        if (header(headers, "Transfer-Encoding") != null || requestBodyLength < 0) {
            writeError(out, 501, "Not Implemented", "request bodies are not supported");
            return false;
        }
        skip(in, requestBodyLength);
        if (!method.equals("GET") && !method.equals("HEAD")) {
            writeError(out, 501, "Not Implemented", "only GET and HEAD are proxied");
            return false;
        }
        String url;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            url = target;
        } else if (target.startsWith("/") && header(headers, "Host") != null) {
            url = "http://" + header(headers, "Host") + target;
        } else {
            writeError(out, 400, "Bad Request", "the request target is not an absolute URI");
            return false;
        }
        boolean keepOpen = wantsKeepAlive(version, header(headers, "Connection"))
                && wantsKeepAlive(version, header(headers, "Proxy-Connection"));

        Response response;
        try {
            response = fetch(method, url, headers);
        } catch (IOException e) {
            writeError(out, 502, "Bad Gateway", "could not fetch " + url + ": " + e);
            return false;
        }

        byte[] body = response.body;
        boolean hasBody = !method.equals("HEAD") && response.status >= 200
                && response.status != 204 && response.status != 304;
        if (hasBody && body.length > 0 && response.contentEncoding == null
                && acceptsGzip(header(headers, "Accept-Encoding"))) {
            body = gzip(body);
            response.headers.add(new String[] {"Content-Encoding", "gzip"});
            response.headers.add(new String[] {"Vary", "Accept-Encoding"});
        }
        String checksum = header(headers, CACHE_CHECKSUM_HEADER);
        if (hasBody && checksum != null && checksum.equals(sha1Base64(body))) {
            body = new byte[0];
            response.headers.add(new String[] {"Meltelio-SuperCache-Result", "Hit"});
        }

        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(response.reason).append("\r\n");
        for (String[] field : response.headers) {
            head.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        if (hasBody) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        head.append("Connection: ").append(keepOpen ? "keep-alive" : "close").append("\r\n\r\n");
        String pid = header(headers, PID_HEADER);
        if (pid != null && !pid.isEmpty() && hasBody) {
            ledger.record(pid, header(headers, APP_HEADER), response.body.length, body.length);
        }
        out.write(head.toString().getBytes(LATIN1));
        if (hasBody) {
            out.write(body);
        }
        return keepOpen;
    }

    private static final class Response {
        int status;
        String reason;
        String contentEncoding;
        final List<String[]> headers = new ArrayList<String[]>();
        byte[] body;
    }

    /**
     * Fetches from the origin directly (never through another proxy), without following redirects
     * and asking for an uncompressed body.
     */
    private static Response fetch(String method, String url, Map<String, String> requestHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> field : requestHeaders.entrySet()) {
                if (!NOT_FORWARDED_REQUEST_HEADERS.contains(field.getKey().toLowerCase(Locale.ROOT))) {
                    connection.setRequestProperty(field.getKey(), field.getValue());
                }
            }
            connection.setRequestProperty("Accept-Encoding", "identity");

            Response response = new Response();
            response.status = connection.getResponseCode();
            response.reason = connection.getResponseMessage() == null ? "" : connection.getResponseMessage();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                String name = field.getKey();
                if (name == null || NOT_FORWARDED_RESPONSE_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                if (name.equalsIgnoreCase("Content-Encoding")) {
                    response.contentEncoding = field.getValue().get(0);
                }
                for (String value : field.getValue()) {
                    response.headers.add(new String[] {name, value});
                }
            }
            InputStream body = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.body = body == null ? new byte[0] : readAll(body);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * True when Accept-Encoding names gzip (or *) without q=0.
     */
    static boolean acceptsGzip(String acceptEncoding) {
        if (acceptEncoding == null) {
            return false;
        }
        for (String coding : acceptEncoding.split(",")) {
            String[] parts = coding.trim().split(";");
            String name = parts[0].trim().toLowerCase(Locale.ROOT);
            if (!name.equals("gzip") && !name.equals("x-gzip") && !name.equals("*")) {
                continue;
            }
            boolean refused = false;
            for (int i = 1; i < parts.length; i++) {
                String parameter = parts[i].trim().toLowerCase(Locale.ROOT);
                if (parameter.startsWith("q=")) {
                    try {
                        refused = Double.parseDouble(parameter.substring(2)) <= 0;
                    } catch (NumberFormatException e) {
                        refused = true;
                    }
                }
            }
            if (!refused) {
                return true;
            }
        }
        return false;
    }

    private static boolean wantsKeepAlive(String version, String connection) {
        if (connection == null) {
            return !version.equals("HTTP/1.0");
        }
        String value = connection.toLowerCase(Locale.ROOT);
        return !value.contains("close") && (value.contains("keep-alive") || !version.equals("HTTP/1.0"));
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(data);
        gzip.close();
        return bytes.toByteArray();
    }

    private static String sha1Base64(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Header names keep the case the client used; lookups ignore it.
     */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                String existing = header(headers, name);
                if (existing != null) {
                    headers.remove(keyOf(headers, name));
                    value = existing + ", " + value;
                }
                headers.put(name, value);
            }
        }
        return headers;
    }

    private static String header(Map<String, String> headers, String name) {
        String key = keyOf(headers, name);
        return key == null ? null : headers.get(key);
    }

    private static String keyOf(Map<String, String> headers, String name) {
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * A line without its CRLF (or LF), or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, LATIN1);
            }
            if (line.size() >= MAX_HEADER_LINE) {
                throw new IOException("header line too long");
            }
            line.write(c);
        }
        return line.size() == 0 ? null : new String(line.toByteArray(), LATIN1);
    }

    private static void writeError(OutputStream out, int status, String reason, String message) throws IOException {
        byte[] body = (message + "\n").getBytes(Charset.forName("UTF-8"));
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(LATIN1));
        out.write(body);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("request body ended early");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Set<String> lowerCaseSet(String... names) {
        Set<String> set = new HashSet<String>();
        for (String name : Arrays.asList(names)) {
            set.add(name.toLowerCase(Locale.ROOT));
        }
        return set;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing left to do with it.
        }
    }
}
