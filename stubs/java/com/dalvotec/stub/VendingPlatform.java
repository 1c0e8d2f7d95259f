package com.dalvotec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vending platform that the CAN SDK's DeviceManager reports to (its data and root
 * HTTP hosts and its TCP push channel; not part of the app). Runs point the MMKV settings
 * {@code vendingDataHost} and {@code vendingRootHost} at {@link #start()}'s URL.
 * <ul>
 * <li>HTTP, every path on one server: GET /server/comm/ip answers this machine's TCP channel
 * {"ip":"127.0.0.1","port":n}; GET /device/id answers {"device_id":deviceId}; every other request
 * (the uploads, the status/control/machine/SIM queries) answers {}. Each request is recorded in
 * {@link #requests} as "METHOD uri[ body]".</li>
 * <li>TCP: accepts one device connection at a time, records each line it sends in {@link #received}
 * and {@link #push} writes a JSON command line to it.</li>
 * </ul>
 * Command line: {@code VendingPlatform [httpPort [tcpPort]]} (defaults 8094, 39365): prints the two
 * settings, then logs what the device sends; each line typed on standard input is pushed, e.g.
 * {@code {"request":"/device/vending/control/push","enable":0}}; {@code quit} stops.
 */
public class VendingPlatform {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile String deviceId = "000001";
    public volatile boolean log;
    private final int httpPort, tcpPort;
    private HttpServer http;
    private ServerSocket tcp;
    private volatile Socket device;

    /** @param httpPort, tcpPort ports, 0 for any free one */
    public VendingPlatform(int httpPort, int tcpPort) {
        this.httpPort = httpPort;
        this.tcpPort = tcpPort;
    }

    /** Starts both servers on 127.0.0.1 and returns the HTTP base URL, e.g. http://127.0.0.1:8094 */
    public String start() throws IOException {
        tcp = new ServerSocket(tcpPort, 1, InetAddress.getByName("127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread accept = new Thread(this::accept, "vending-tcp");
        accept.setDaemon(true);
        accept.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Writes one line to the connected device; false when none is connected. */
    public boolean push(String json) {
        Socket s = device;
        if (s == null) {
            return false;
        }
        try {
            s.getOutputStream().write((json + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void stop() throws IOException {
        if (http != null) {
            http.stop(0);
            tcp.close();
            if (device != null) {
                device.close();
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = ex.getRequestURI().getPath();
        record(requests, ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        String answer = "/server/comm/ip".equals(path) ? "{\"ip\":\"127.0.0.1\",\"port\":" + tcp.getLocalPort() + "}"
                : "/device/id".equals(path) ? "{\"device_id\":\"" + deviceId + "\"}" : "{}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                device = s;
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    record(received, line);
                }
            } catch (IOException e) {
                // 连接断开，等下一个连接
            }
            device = null;
        }
    }

    private void record(List<String> list, String entry) {
        list.add(entry);
        if (log) {
            System.out.println(entry);
        }
    }

    public static void main(String[] args) throws IOException {
        VendingPlatform platform = new VendingPlatform(args.length > 0 ? Integer.parseInt(args[0]) : 8094,
                args.length > 1 ? Integer.parseInt(args[1]) : 39365);
        platform.log = true;
        String url = platform.start();
        System.out.println("vendingDataHost=" + url);
        System.out.println("vendingRootHost=" + url);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim()); ) {
            System.out.println(platform.push(line.trim()) ? "pushed" : "no device connected");
        }
        platform.stop();
    }
}
