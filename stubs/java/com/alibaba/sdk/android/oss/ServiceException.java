// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss): the OSS service cannot be
// had here, so OSSClient copies an upload into a local folder (MMKV setting ossUploadDir); only the
// members LogActivity uses.
// The stand-in never fails on the service side, so nothing creates one.
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    private final String errorCode;
    private final String requestId;
    private final String hostId;
    private final String rawMessage;

    public ServiceException(String errorCode, String requestId, String hostId, String rawMessage) {
        super(rawMessage);
        this.errorCode = errorCode;
        this.requestId = requestId;
        this.hostId = hostId;
        this.rawMessage = rawMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
