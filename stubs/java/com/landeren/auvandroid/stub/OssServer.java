package com.landeren.auvandroid.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Stand-in for the Aliyun OSS service (the object store LogActivity uploads logs to through the OSS
 * SDK; not part of the app). Point the MMKV setting {@code ossEndpoint} at {@link #start()}'s URL;
 * the SDK then sends path-style {@code PUT /<bucket>/<key>}, and the body is stored as sent in
 * {@code <folder>/<bucket>/<key>}. The answer carries the body's MD5 as ETag and a request id (no
 * x-oss-hash-crc64ecma: the SDK then skips its CRC-64 check). Signatures and the STS token are not checked. The STS credentials come from PlatformServer's
 * {@code androidSTS}.
 * Command line: {@code OssServer [port [folder]]} (defaults 8095, ./oss); it prints the value for
 * {@code ossEndpoint}.
 */
public class OssServer {
    private final int port;
    private final File folder;
    private HttpServer server;

    /** @param port TCP port, 0 for any free one; @param folder where the objects are stored */
    public OssServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    /** Starts the server on 127.0.0.1 and returns its endpoint, e.g. http://127.0.0.1:8095 */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws Exception {
        int status = 405;
        if (ex.getRequestMethod().equals("PUT")) {
            File target = new File(folder, ex.getRequestURI().getPath());
            target.getParentFile().mkdirs();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(ex.getRequestBody(), md5)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            ex.getResponseHeaders().set("ETag", String.format("\"%032X\"", new BigInteger(1, md5.digest())));
            status = 200;
        }
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "oss");
        String url = new OssServer(args.length > 0 ? Integer.parseInt(args[0]) : 8095, folder).start();
        System.out.println("ossEndpoint=" + url + "  objects in " + folder.getAbsolutePath());
    }
}
