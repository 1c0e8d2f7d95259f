/*
 * Builds signed XML request bodies for WeChat Pay's native unified-order and order-query calls.
 * Each builder fills a TreeMap, so keys come out in ascending order. toSignedXml() signs that map
 * with sign(), then writes every entry plus a trailing sign element inside the xml root.
 */
package com.landeren.auvandroid.utils;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 微信支付（NATIVE 扫码支付）请求参数：统一下单与查询订单的 XML 报文，带 MD5 签名
 */
public class WXPayUtil {
    // 商户参数（占位值，换成商户自己的）
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String MCH_ID = "YOUR_MCH_ID";
    static final String API_KEY = "YOUR_API_KEY";
    private static final String NOTIFY_URL = "https://plat.vendor.example/wxPayNotify";

    private static WXPayUtil instance;

    /**
     * The context argument is ignored; one shared instance is created lazily under the class lock.
     */
    public static synchronized WXPayUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WXPayUtil();
        }
        return instance;
    }

    /**
     * 32 位随机字符串
     */
    public String generateNonceStr() {
        // A random UUID is 36 characters with four hyphens; removing them leaves 32 hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 统一下单（/pay/unifiedorder）报文，total_fee 单位为分
     */
    public String getWxPayQrCodeParams(String totalFee, String spbillCreateIp, String orderNum, String outTradeNo, String nonceStr) {
        Map<String, String> params = new TreeMap<>();
        params.put("appid", APP_ID);
        params.put("mch_id", MCH_ID);
        params.put("nonce_str", nonceStr);
        // The order number serves as both the body text and product_id.
        params.put("body", orderNum);
        params.put("out_trade_no", outTradeNo);
        params.put("total_fee", totalFee);
        params.put("spbill_create_ip", spbillCreateIp);
        params.put("notify_url", NOTIFY_URL);
        params.put("trade_type", "NATIVE");
        params.put("product_id", orderNum);
        return toSignedXml(params);
    }

    /**
     * 查询订单（/pay/orderquery）报文
     */
    public String queryWxPayPamars(String orderNo, String nonceStr) {
        Map<String, String> params = new TreeMap<>();
        params.put("appid", APP_ID);
        params.put("mch_id", MCH_ID);
        params.put("out_trade_no", orderNo);
        params.put("nonce_str", nonceStr);
        return toSignedXml(params);
    }

    /**
     * 签名：非空参数按参数名 ASCII 排序拼成 key=value&...，再拼 &key=API密钥，MD5 后转大写
     */
    static String sign(Map<String, String> sortedParams, String apiKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            // Empty or null values are left out. Example with key K: {a=1, b=, c=3} builds
            // a=1&c=3&, and createSign appends key=K, so MD5 is taken of a=1&c=3&key=K.
            if (StringUtils.isNotEmpty(entry.getValue())) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        return ServiceUtils.createSign(sb.toString(), "key=" + apiKey);
    }

    private String toSignedXml(Map<String, String> params) {
        // The signature is computed before sign is written, so sign is never part of the signed
        // data. The XML still carries the empty-valued entries that the signature skipped.
        String sign = sign(params, API_KEY);
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            xml.append('<').append(entry.getKey()).append('>').append(entry.getValue()).append("</").append(entry.getKey()).append('>');
        }
        return xml.append("<sign>").append(sign).append("</sign></xml>").toString();
    }
}
