package com.braririx.iviewercore.websocket;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A small HTTP/1.1 server: serves files below its root through a PathResolver, answers signal requests and
 * hands websocket upgrades to a WebSocketConnection that then owns the socket.
 */
public class HttpServer {
    private final ServerSocket serverSocket;
    private final File root;
    private volatile RequestHandler requestHandler;
    private volatile PathResolver pathResolver;
    private final List<WebSocketConnection> connections = new ArrayList<WebSocketConnection>();

    public HttpServer(int port, File root, RequestHandler requestHandler, PathResolver pathResolver) throws IOException {
        this.root = root;
        this.requestHandler = requestHandler;
        this.pathResolver = pathResolver;
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(new Acceptor(), "HttpServer " + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (connections) {
            for (WebSocketConnection connection : connections) {
                connection.close();
            }
            connections.clear();
        }
    }

    public void setPathResolver(PathResolver pathResolver) {
        this.pathResolver = pathResolver;
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    private void serve(Socket socket) throws IOException {
        InputStream input = socket.getInputStream();
        String requestLine = readLine(input);
        if (requestLine == null) {
            socket.close();
            return;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            sendResponse(socket, new Response("400 Bad Request", "text/plain", ""), null);
            return;
        }
        String method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        Properties headers = new Properties();
        String line;
        while ((line = readLine(input)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.setProperty(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        Properties params = new Properties();
        String uri = target;
        int query = target.indexOf('?');
        if (query >= 0) {
            uri = target.substring(0, query);
            for (String pair : target.substring(query + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                params.setProperty(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        try {
            uri = new URI(uri).getPath();
        } catch (Exception ignored) {
        }

        RequestHandler handler = requestHandler;
        if (WebSocketConnection.isWebSocketUpgrade(headers)) {
            WebSocketConnection connection = handler != null
                    ? handler.handleSocketRequest(socket, uri, method, headers, params, new Properties())
                    : null;
            if (connection == null) {
                sendResponse(socket, new Response("404 Not Found", "text/plain", ""), null);
                return;
            }
            synchronized (connections) {
                connections.add(connection);
            }
            try {
                // the connection owns the socket from here; this thread runs its looper until it closes
                connection.serve(headers);
            } finally {
                synchronized (connections) {
                    connections.remove(connection);
                }
            }
            return;
        }

        Response response = handler != null ? handler.handleSignalRequest(uri, method, headers, params) : null;
        if (response != null) {
            sendResponse(socket, response, method);
            return;
        }

        PathResolver resolver = pathResolver;
        String path = resolver != null ? resolver.resolveRequestPath(uri, method, headers, params) : null;
        File file = (path != null && root != null) ? new File(root, path) : null;
        if (file == null || !file.isFile()) {
            sendResponse(socket, new Response("404 Not Found", "text/plain", "Not Found"), method);
            return;
        }
        OutputStream output = new BufferedOutputStream(socket.getOutputStream());
        writeHead(output, "200 OK", mimeTypeFor(file.getName()), file.length());
        if (!method.equals("HEAD")) {
            org.apache.commons.io.FileUtils.copyFile(file, output);
        }
        output.flush();
        socket.close();
    }

    private static void sendResponse(Socket socket, Response response, String method) throws IOException {
        byte[] body = (response.body != null ? response.body : "").getBytes(StandardCharsets.UTF_8);
        OutputStream output = socket.getOutputStream();
        writeHead(output, response.status, response.mimeType, body.length);
        if (!"HEAD".equals(method)) {
            output.write(body);
        }
        output.flush();
        socket.close();
    }

    private static void writeHead(OutputStream output, String status, String mimeType, long length) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + mimeType + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Connection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        while ((c = input.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String mimeTypeFor(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        } else if (lower.endsWith(".js")) {
            return "application/javascript";
        } else if (lower.endsWith(".css")) {
            return "text/css";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        return "application/octet-stream";
    }

    private class Acceptor implements Runnable {
        @Override
        public void run() {
            while (!serverSocket.isClosed()) {
                final Socket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    break;
                }
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(socket);
                        } catch (Exception e) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }, "HttpServer connection");
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    public static class Response {
        final String status;
        final String mimeType;
        final String body;

        public Response(String status, String mimeType, String body) {
            this.status = status;
            this.mimeType = mimeType;
            this.body = body;
        }
    }

    public interface RequestHandler {
        Response handleSignalRequest(String uri, String method, Properties headers, Properties params);

        WebSocketConnection handleSocketRequest(Socket socket, String uri, String method, Properties headers,
                Properties params, Properties files);
    }

    public interface PathResolver {
        String resolveRequestPath(String uri, String method, Properties headers, Properties params);
    }
}
