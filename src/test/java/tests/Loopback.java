package tests;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A server on this machine's loopback for the tests: it answers the paths it was given and records each request. */
public class Loopback implements AutoCloseable {
    /**
     * uri keeps any query string, while answers are matched on the path alone.
     */
    public static class Request {
        public String method, uri, body;
        public Map<String, List<String>> headers;
    }

    private static class Answer {
        int status;
        byte[] body;
        String type;
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public Loopback() throws Exception {
        this(0);
    }

    /** Bound to the given loopback port (0: any free one). */
    public Loopback(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Records the request before it chooses an answer, so requests to unregistered paths also
        // appear in requests.
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(request);
            Answer answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                answer = new Answer();
                answer.status = 404;
                answer.body = "not found".getBytes(StandardCharsets.UTF_8);
                answer.type = "text/plain";
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            // A length of -1 tells HttpServer there is no body. Passing 0 for an empty body would
            // instead select chunked output.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        server.start();
    }

    /**
     * A later serve for the same path replaces the earlier answer. Returns this so calls can be
     * chained.
     */
    public Loopback serve(String path, int status, byte[] body, String type) {
        Answer answer = new Answer();
        answer.status = status;
        answer.body = body;
        answer.type = type;
        answers.put(path, answer);
        return this;
    }

    public Loopback serve(String path, int status, String body) {
        return serve(path, status, body.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Copies through a 4 KB buffer until read returns -1 (or 0).
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
