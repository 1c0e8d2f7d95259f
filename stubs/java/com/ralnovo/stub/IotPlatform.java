package com.ralnovo.stub;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the IoT platform (not part of the app): an embedded MQTT broker (Moquette, no
 * authentication) that the app's AliYunIotUtils reaches through the MMKV setting {@code iotHost}
 * ({@code 127.0.0.1:<port>}). {@link #call} sends a service call to a device the way the platform
 * does ({@code /sys/<pk>/<dn>/thing/service/<identifier>}, {@code {id, version, params, method}});
 * every message a client publishes (property posts, service replies) is kept for {@link #poll}.
 * Command line: {@code IotPlatform [--port 1883]}, then lines
 * {@code call <pk> <dn> <identifier> <json params>} ({@code quit} stops); received messages are printed.
 */
public class IotPlatform {

    private final Server server = new Server();
    private final int port;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<String[]> received = new ArrayList<>();
    /** Print every received message. */
    public volatile boolean log;

    /** Starts the broker on 127.0.0.1 at the port (0: a free one, see {@link #getPort()}). */
    public IotPlatform(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        this.port = port;
        server.withConfig().host("127.0.0.1").port(port).disablePersistence().allowAnonymous().disableTelemetry().startServer();
        server.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "IotPlatform";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
                if (log) {
                    System.out.println(msg.getTopicName() + " " + payload);
                }
                synchronized (IotPlatform.this) {
                    received.add(new String[]{msg.getTopicName(), payload});
                    IotPlatform.this.notifyAll();
                }
            }
        });
    }

    public int getPort() {
        return port;
    }

    /** Publishes a service call; returns its message id. */
    public String call(String productKey, String deviceName, String identifier, String paramsJson) {
        String id = String.valueOf(ids.incrementAndGet());
        String body = "{\"id\":\"" + id + "\",\"version\":\"1.0\",\"params\":" + paramsJson
                + ",\"method\":\"thing.service." + identifier + "\"}";
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName("/sys/" + productKey + "/" + deviceName + "/thing/service/" + identifier)
                .qos(MqttQoS.AT_MOST_ONCE).retained(false)
                .payload(Unpooled.copiedBuffer(body, StandardCharsets.UTF_8)).build(), "IotPlatform");
        return id;
    }

    /** Takes the first received payload whose topic ends with the suffix, waiting up to timeoutMs; null if none. */
    public synchronized String poll(String topicSuffix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Iterator<String[]> it = received.iterator(); it.hasNext(); ) {
                String[] m = it.next();
                if (m[0].endsWith(topicSuffix)) {
                    it.remove();
                    return m[1];
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public void stop() {
        server.stopServer();
    }

    public static void main(String[] args) throws Exception {
        IotPlatform platform = new IotPlatform(args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 1883);
        platform.log = true;
        System.out.println("MQTT broker on 127.0.0.1:" + platform.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(platform::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 5);
            if (w[0].equals("call") && w.length == 5) {
                System.out.println("id " + platform.call(w[1], w[2], w[3], w[4]));
            } else if (w[0].equals("quit")) {
                System.exit(0);
            }
        }
        Thread.currentThread().join();
    }
}
