// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss): the OSS service cannot be
// had here, so OSSClient copies an upload into a local folder (MMKV setting ossUploadDir); only the
// members LogActivity uses.
// The settings are accepted and not used (no network here).
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
    public void setConnectionTimeout(int connectionTimeout) {
    }

    public void setSocketTimeout(int socketTimeout) {
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
    }
}
