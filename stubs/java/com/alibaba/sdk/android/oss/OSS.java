// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss): the OSS service cannot be
// had here, so OSSClient copies an upload into a local folder (MMKV setting ossUploadDir); only the
// members LogActivity uses.
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public interface OSS {
    void asyncPutObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback);
}
