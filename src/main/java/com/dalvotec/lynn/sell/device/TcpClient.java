/*
 * One socket per connection attempt: run() connects, feeds trimmed lines to the listener and, when
 * reading stops, reports a disconnect unless close() ran first. The volatile closed flag is shared
 * between the reading thread and the caller of close(), so a deliberate close triggers no
 * reconnect. send() writes on the caller's thread.
 */
package com.dalvotec.lynn.sell.device;

import com.dalvotec.lynn.sell.util.FileLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 平台的 TCP 推送通道：连接 ip:port，按行读取平台推送的 JSON 交给监听，连接断开（不是 close 引起的）时通知监听。
 */
final class TcpClient implements Runnable {
    private final String ip;
    private final int port;
    private final TcpClientListener listener;
    /**
     * A closed Socket cannot reconnect, so each attempt needs a new TcpClient.
     */
    private final Socket socket = new Socket();
    private volatile boolean closed;

    TcpClient(String ip, int port, TcpClientListener listener) {
        this.ip = ip;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Blocks up to 10000 ms; an unreachable host ends in an IOException, which is logged
            // before the disconnect path.
            socket.connect(new InetSocketAddress(ip, port), 10000);
            listener.onConnected();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            // Ends on null when the peer closes the stream, or by exception when close() shuts the
            // socket.
            while ((line = reader.readLine()) != null) {
                listener.onReceive(line.trim());
            }
        } catch (IOException e) {
            FileLogger.logIfEnabled("TcpClient", ip + ":" + port + " " + e);
        }
        // Without this check a deliberate close would call onDisconnected and schedule a
        // reconnect.
        if (!closed) {
            close();
            listener.onDisconnected();
        }
    }

    void send(byte[] data) {
        try {
            // Before connect or after close this throws IOException, which is only logged.
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            FileLogger.logIfEnabled("TcpClient", "send " + e);
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
