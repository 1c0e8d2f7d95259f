package com.landeren.auvandroid.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for WeChat Pay (the merchant API host, not part of the app): answers the two NATIVE-pay
 * calls PayActivity makes, so that runs point the MMKV setting {@code payHost} at {@link #start()}'s
 * URL instead of the real host.
 * <ul>
 * <li>POST /pay/unifiedorder: return_code and result_code SUCCESS with a new
 * {@code code_url} weixin://wxpay/bizpayurl?pr=&lt;random&gt; (in CDATA, as PayActivity cuts it out
 * of the raw XML up to "]]").</li>
 * <li>POST /pay/orderquery: always trade_state NOTPAY (the order is never paid).</li>
 * </ul>
 * The request body and its signature are read but not checked.
 * Command line: {@code WxPayServer [port]} (default 8093); it prints the value for {@code payHost}.
 */
public class WxPayServer {
    private final int port;
    private HttpServer server;

    /** @param port TCP port, 0 for any free one */
    public WxPayServer(int port) {
        this.port = port;
    }

    /** Starts the server on 127.0.0.1 and returns its base URL, e.g. http://127.0.0.1:8093 */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pay/unifiedorder", ex -> reply(ex, "<xml><return_code><![CDATA[SUCCESS]]></return_code>"
                + "<return_msg><![CDATA[OK]]></return_msg><result_code><![CDATA[SUCCESS]]></result_code>"
                + "<trade_type><![CDATA[NATIVE]]></trade_type><prepay_id><![CDATA[" + random() + "]]></prepay_id>"
                + "<code_url><![CDATA[weixin://wxpay/bizpayurl?pr=" + random().substring(0, 8) + "]]></code_url></xml>"));
        server.createContext("/pay/orderquery", ex -> reply(ex, "<xml><return_code><![CDATA[SUCCESS]]></return_code>"
                + "<return_msg><![CDATA[OK]]></return_msg><result_code><![CDATA[SUCCESS]]></result_code>"
                + "<trade_state><![CDATA[NOTPAY]]></trade_state><trade_state_desc><![CDATA[订单未支付]]></trade_state_desc></xml>"));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void reply(HttpExchange ex, String xml) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            while (in.read() != -1) {
                // 读完请求体
            }
        }
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String url = new WxPayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8093).start();
        System.out.println("payHost=" + url);
    }
}
