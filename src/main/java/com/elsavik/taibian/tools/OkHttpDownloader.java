/*
 * Downloads a URL to a file asynchronously with OkHttp, optionally resuming from the bytes already
 * on disk. It reports progress, success or failure to a listener. The listener is called on
 * OkHttp's background thread, not on the caller's thread.
 */
package com.elsavik.taibian.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownloader {
    private final OkHttpClient client = new OkHttpClient();
    public void download(String url, File saveFile, ProgressListener listener, boolean isContinue) {
            // saveFile must have a parent path; getParentFile returns null for a bare name.
            File file = saveFile.getParentFile();
            if (!file.exists()) {
                file.mkdirs();
            }

            // 断点续传：本地已下载字节数
            long downloadedBytes = 0;
            // The resume offset is the current file length; for example, a 4000-byte partial file
            // requests bytes=4000-.
            if (isContinue && saveFile.exists()) {
                downloadedBytes = saveFile.length();
            }

            Request.Builder builder = new Request.Builder().url(url);

            // 设置 Range 请求头实现断点续传
            if (isContinue && downloadedBytes > 0) {
                builder.addHeader("Range", "bytes=" + downloadedBytes + "-");
            } else {
                builder.addHeader("Range","");
            }

            Request request = builder.build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onFailure(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException{


                    // 校验响应码
                    if (!response.isSuccessful()) {
                        listener.onFailure("HttpCode="+ response.code());
                    } else {


                        // 本次响应的内容大小，未知时按最大值处理
                        long contentLength = response.body().contentLength();
                        // Progress is relative to this response only, so after a resume it counts
                        // from 0 over the remaining bytes. When the length is unknown (-1), the
                        // divisor is Long.MAX_VALUE, so progress stays 0 until onSuccess.
                        long totalSize = contentLength == -1 ? Long.MAX_VALUE : contentLength;

                        // Appends only when resuming and the server answered 206; a 200 carries
                        // the full body, so the file is overwritten from the start.
                        try (InputStream is = response.body().byteStream();
                             OutputStream os = new FileOutputStream(saveFile, isContinue && response.code() == 206)) {  // true=追加模式

                            byte[] buffer = new byte[8192];
                            int len;
                            long currentBytes = 0;

                            while ((len = is.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                                currentBytes += len;
                                // Example: 250 of 1000 bytes read gives 25.
                                int progress = (int) (currentBytes * 100 / totalSize);
                                listener.onProgress(progress);
                            }

                            listener.onSuccess(saveFile);
                        }
                    }
                }
            });
        }


    public interface ProgressListener {
        void onSuccess(File file);
        void onFailure(String msg);
        void onProgress(int progress);
    }
}
