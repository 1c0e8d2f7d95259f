// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss): the OSS service cannot be
// had here, so OSSClient copies an upload into a local folder (MMKV setting ossUploadDir); only the
// members LogActivity uses.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.landeren.auvandroid.config.SettingConfig;
import com.ralnovo.utils.MMKVUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class OSSClient implements OSS {

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider) {
    }

    /**
     * On a worker thread: copies the file to &lt;ossUploadDir&gt;/&lt;objectKey&gt; (default
     * &lt;external storage&gt;/auv/oss), then onProgress and onSuccess, or onFailure on an I/O error.
     */
    @Override
    public void asyncPutObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        new Thread(() -> {
            File target = new File(MMKVUtils.getInstance().getString("ossUploadDir", SettingConfig.AUV_PATH_SDCARD_DIR + "oss"), request.getObjectKey());
            String eTag;
            try {
                target.getParentFile().mkdirs();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                try (InputStream in = new DigestInputStream(new FileInputStream(request.getUploadFilePath()), md5)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                eTag = String.format("%032X", new BigInteger(1, md5.digest()));
            } catch (Exception e) {
                completedCallback.onFailure(request, new ClientException(e), null);
                return;
            }
            if (request.getProgressCallback() != null) {
                request.getProgressCallback().onProgress(request, target.length(), target.length());
            }
            completedCallback.onSuccess(request, new PutObjectResult(eTag, UUID.randomUUID().toString()));
        }, "oss-put").start();
    }
}
