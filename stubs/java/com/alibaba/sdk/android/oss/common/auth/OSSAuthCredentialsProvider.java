// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss): the OSS service cannot be
// had here, so OSSClient copies an upload into a local folder (MMKV setting ossUploadDir); only the
// members LogActivity uses.
// The STS URL is kept but never called (a local copy needs no credentials).
package com.alibaba.sdk.android.oss.common.auth;

public class OSSAuthCredentialsProvider implements OSSCredentialProvider {
    private final String authServerUrl;

    public OSSAuthCredentialsProvider(String authServerUrl) {
        this.authServerUrl = authServerUrl;
    }
}
