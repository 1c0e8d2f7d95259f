/*
 * Static entry points that turn each platform call into a URL plus a JSON or XML body and hand it
 * to HttpManager. platformUrl builds platform URLs from the stored server address, the path and an
 * encoded deviceId, and GET parameters are appended after it with &. Third-party addresses are
 * used exactly as passed, without a deviceId. The XML payment calls skip JSON serialisation.
 */
package com.landeren.auvandroid.utils;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.landeren.auvandroid.manager.HttpManager;
import com.landeren.auvandroid.model.CreateOrderModel;
import com.landeren.auvandroid.model.ScanInfoSendModel;
import com.landeren.auvandroid.model.StandardModel;
import com.landeren.auvandroid.model.TakeByCodeModel;
import com.ralnovo.listener.OnHttpResponseListener;
import com.ralnovo.utils.MMKVUtils;

/**
 * 云平台接口与第三方钩子。
 * 平台地址为 MMKV "serverUrl"（默认 https://plat.vendor.example/，以 / 结尾），每个平台请求都带查询参数
 * deviceId（MMKV "deviceName"，设备初始化时为传入的设备号）。返回 {resultCode, resultMsg, resultData}，成功为 200。
 * <pre>
 * POST device/init     {initKey}                    -> DeviceInitModel
 * GET  device/cells    ?busMode=                    -> [AuvBoardInfo]
 * GET  device/info                                  -> DeviceCellInfo
 * POST device/log      StandardModel                 操作日志
 * POST cell/batch      {controlType, cellNos}        批量控制
 * POST cell/lock       {state, cellNos}              锁格/解锁
 * GET  app/version     ?versionCode=                -> UpdateVersionInfoModel
 * POST order/create    CreateOrderModel             -> CreateOrderResultModel
 * POST order/addCell   CreateOrderModel（fid）       -> CreateOrderResultModel
 * POST order/take      TakeByCodeModel              -> TakeByCodeModel（30007 未支付，resultData 为金额）
 * POST order/apiTake   {code}                       -> TakeApiModel
 * </pre>
 * 回调、扫码转发、存餐前钩子 POST 到用户设置的地址；微信支付 POST XML 到给定地址。
 */
public class HttpRequest {
    private static final String DEFAULT_SERVER_URL = "https://plat.vendor.example/";

    /** 平台地址，以 / 结尾 */
    public static String serverUrl() {
        // The address is read on every call rather than cached, so a changed setting applies to
        // the next request.
        return MMKVUtils.getInstance().getString("serverUrl", DEFAULT_SERVER_URL);
    }

    private static String platformUrl(String path, String deviceId) {
        // The path is joined directly, so it must not start with /. Uri.encode escapes the id, so
        // a device id of A 1 is sent as A%201. The URL already ends in a query, so callers add
        // further parameters with &.
        return serverUrl() + path + "?deviceId=" + Uri.encode(deviceId);
    }

    private static String platformUrl(String path) {
        // Uses the stored device id; deviceInit calls the two-argument form instead, so the id
        // being registered is the one sent.
        return platformUrl(path, MMKVUtils.getInstance().getString("deviceName", ""));
    }

    private static void post(String url, Object body, int requestCode, OnHttpResponseListener listener) {
        // Every JSON POST, to the platform or to a third party, is serialised here and sent
        // through HttpManager.postAuv.
        HttpManager.getInstance().postAuv(url, JSON.toJSONString(body), requestCode, listener);
    }

    /**
     * Builds the body {key: value, cellNos: ...} shared by batch control and locking, which differ
     * only in the name of the first key.
     */
    private static JsonObject cellBody(String key, String value, String cellNos) {
        JsonObject body = new JsonObject();
        body.addProperty(key, value);
        body.addProperty("cellNos", cellNos);
        return body;
    }

    /**
     * 扫码信息转发到 scanCodeCallbackAddress
     */
    public static void scanSendToServerMessage(String url, ScanInfoSendModel model, int requestCode, OnHttpResponseListener listener) {
        // The url is used as given, with no deviceId added; the same holds for verifyData and
        // sendToServerMessage.
        post(url, model, requestCode, listener);
    }

    /**
     * 存餐前钩子 frontVerifyAddress
     */
    public static void verifyData(String url, StandardModel model, int requestCode, OnHttpResponseListener listener) {
        post(url, model, requestCode, listener);
    }

    /**
     * 结果回调 callbackAddress
     */
    public static void sendToServerMessage(String url, StandardModel model, int requestCode, OnHttpResponseListener listener) {
        post(url, model, requestCode, listener);
    }

    public static void serviceLog(int requestCode, StandardModel model, OnHttpResponseListener listener) {
        // Logs go to the platform under the stored device id, unlike sendToServerMessage, which
        // posts the same model type to an address the caller supplies.
        post(platformUrl("device/log"), model, requestCode, listener);
    }

    public static void deviceInit(int requestCode, String deviceId, String initKey, OnHttpResponseListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("initKey", initKey);
        post(platformUrl("device/init", deviceId), body, requestCode, listener);
    }

    public static void getCellList(int requestCode, String busMode, OnHttpResponseListener listener) {
        // busMode is escaped with Uri.encode before it is appended after the deviceId query.
        HttpManager.getInstance().get(platformUrl("device/cells") + "&busMode=" + Uri.encode(busMode), requestCode, listener);
    }

    public static void cellBatchOperation(int requestCode, String controlType, String cellNos, OnHttpResponseListener listener) {
        post(platformUrl("cell/batch"), cellBody("controlType", controlType, cellNos), requestCode, listener);
    }

    public static void cellStruct(int requestCode, String state, String cellNos, OnHttpResponseListener listener) {
        post(platformUrl("cell/lock"), cellBody("state", state, cellNos), requestCode, listener);
    }

    public static void checkVersion(int requestCode, long versionCode, OnHttpResponseListener listener) {
        // versionCode is a long, so its decimal text needs no escaping.
        HttpManager.getInstance().get(platformUrl("app/version") + "&versionCode=" + versionCode, requestCode, listener);
    }

    public static void getDeviceInfo(int requestCode, OnHttpResponseListener listener) {
        HttpManager.getInstance().get(platformUrl("device/info"), requestCode, listener);
    }

    public static void createOrder(int requestCode, CreateOrderModel model, OnHttpResponseListener listener) {
        post(platformUrl("order/create"), model, requestCode, listener);
    }

    public static void addCell(int requestCode, CreateOrderModel model, OnHttpResponseListener listener) {
        // Same body type and serialisation as createOrder; only the path differs.
        post(platformUrl("order/addCell"), model, requestCode, listener);
    }

    /**
     * 第三方取餐
     */
    public static void apiTakeByCode(int requestCode, String code, OnHttpResponseListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        // Sends only the code, unlike takeByCode, which posts a whole TakeByCodeModel.
        post(platformUrl("order/apiTake"), body, requestCode, listener);
    }

    public static void takeByCode(int requestCode, TakeByCodeModel model, OnHttpResponseListener listener) {
        post(platformUrl("order/take"), model, requestCode, listener);
    }

    public static void getWxPayQrCode(String url, String xmlParams, int requestCode, OnHttpResponseListener listener) {
        // Identical to queryWxPayState apart from the name; the requestCode is what tells the two
        // replies apart.
        HttpManager.getInstance().postXml(url, xmlParams, requestCode, listener);
    }

    public static void queryWxPayState(String url, String xmlParams, int requestCode, OnHttpResponseListener listener) {
        HttpManager.getInstance().postXml(url, xmlParams, requestCode, listener);
    }
}
