/*
 * Checks WXPayUtil's request signing. sign joins the non-empty parameters in key order as
 * key=value pairs, appends the key, and returns the MD5 digest in upper-case hex. The
 * unified-order XML must carry a sign computed over exactly the fields it sends.
 */
package com.landeren.auvandroid.utils;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WXPayUtilTest {

    @Test
    public void signsSortedNonEmptyParamsWithKey() {
        Map<String, String> params = new TreeMap<>();
        params.put("mch_id", "10000100");
        params.put("appid", "wxd930ea5d5a258f4f");
        params.put("nonce_str", "ibuaiVcKdpRxkhJA");
        params.put("device_info", "1000");
        params.put("body", "test");
        params.put("attach", ""); // 空值不参与签名
        // printf 'appid=wxd930ea5d5a258f4f&body=test&device_info=1000&mch_id=10000100&nonce_str=ibuaiVcKdpRxkhJA&key=192006250b4c09247ec02edce69f6a2d' | md5sum
        assertEquals("9A0A8659F005D6984697E2CA0A9CF3B7", WXPayUtil.sign(params, "192006250b4c09247ec02edce69f6a2d"));
    }

    @Test
    public void unifiedOrderXmlIsSignedOverTheParamsItSends() {
        // getInstance is given null here, so building the XML must work without that argument.
        String xml = WXPayUtil.getInstance(null).getWxPayQrCodeParams("1", "10.0.0.2", "A100", "1700000000000_A100", "nonce123");
        Map<String, String> map = ServiceUtils.xmlToMap(xml);
        assertEquals("NATIVE", map.get("trade_type"));
        assertEquals("1", map.get("total_fee"));
        assertEquals("1700000000000_A100", map.get("out_trade_no"));
        assertEquals("10.0.0.2", map.get("spbill_create_ip"));
        assertEquals("nonce123", map.get("nonce_str"));
        // Removing sign and re-signing the remaining fields with API_KEY must reproduce it, so no
        // sent field is left out of the signature.
        String sign = map.remove("sign");
        assertEquals(WXPayUtil.sign(new TreeMap<>(map), WXPayUtil.API_KEY), sign);
    }
}
