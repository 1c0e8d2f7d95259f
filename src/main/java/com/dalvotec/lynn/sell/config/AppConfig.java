/*
 * Holds the SDK's fixed settings in static fields: a version string, preference and broadcast key
 * names, server endpoints and numeric tuning values. Endpoint strings are built once, when the
 * class initializes, by appending paths to rootUrl or dataUrl.
 */
package com.dalvotec.lynn.sell.config;

/**
 * 配置文件
 */
public final class AppConfig {

    private static String version = "1.1.3";

    private static String connCheckTimeKey = "conn_check_time";

    /**
     * 根域名
     */
    private static final String rootUrl = "http://root.vendor.example";

    private static String dataUrl = "http://data.vendor.example";

    /**
     * Concatenated when the class loads, so a later change to dataUrl would not reach this or the
     * other derived URLs.
     */
    private static String uploadUrl = dataUrl + "/device/upload";

    private static String deviceUrl = dataUrl + "/device?";

    private static String ipUrl = rootUrl + "/server/comm/ip?token=";

    private static String vendingDataUploadUrl = dataUrl + "/device/vending/data/upload";
    private static String vendingStatusUploadUrl = dataUrl + "/device/vending/status/upload";

    /**
     * Ends with a query parameter name and "=", so a caller appends just the value, as with
     * deviceIdUrl, simcardUrl and ipUrl; deviceUrl instead ends at "?" and needs the whole query
     * appended.
     */
    private static String vendingControlUrl = dataUrl + "/device/vending/control?uiddata=";
    private static String vendingStatusUrl = dataUrl + "/device/vending/status?uiddata=";

    private static String deviceIdUrl = dataUrl + "/device/id?uiddata=";

    private static String simcardUrl = dataUrl + "/simcard?simnumber=";

    private static String broadcastActionName = "sdk_boradcast_action";

    private static String uploadDataUrlKey = "uploadDataUrl";

    private static int offsetCode = -94;

    private static int sessionTimeout = 0;
    private static int maxRetries = 1;
    private static int pageSize = 2;
    private static int errorRetry = -1;
    private static int batchSize = 20;
    private static int heartbeatInterval = 1;
    private static int reconnectLimit = 2;
    private static int retryLimit = 2;
    private static int threadPriority = 1;
    private static int protocolVersion = 2;

    private static int getRetryLimit() {
        return retryLimit;
    }

}
