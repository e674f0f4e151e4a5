/*
 * Asks the configured server where the bin file for an OEM is stored, downloads it into the bin
 * folder under the OEM name with a .bin suffix, and reports the result through listener. Control
 * runs from startGetBinFile through getBinPath and the HTTP reply to getBinPathResponse,
 * downloadBinByPath and startDownloadWithUrl, whose success posts downloadCompleted. currentOEM is
 * stored when the path request is sent and read when the download starts, so a second request sent
 * before the first reply changes the file name used. Path request failures reach listener through
 * getBinPathResponseFailed with a localized message.
 */
package com.elsavik.taibian.managers;

import android.content.Context;

import com.elsavik.taibian.R;
import com.elsavik.taibian.apis.ApiBase;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.JAFileUtil;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.OkHttpDownloader;

import java.io.File;

import org.json.JSONObject;

public class BinFileManager {
    private ApiConfig apiConfig;
    private String currentOEM;
    public interface BinFileManagerListener {
        void onDownloadCompleted(boolean isSuccess ,String binFilePath, String error);
    }
    /**
     * Invoked on MainHandler with a success flag, the downloaded path or null, and error text that
     * is empty on success.
     */
    public BinFileManagerListener listener;

     /**
      * Created lazily with the application context and reused afterwards.
      */
     public ApiConfig getApiConfig() {
        if (apiConfig == null) {
            Context context = ContextVal.getAppContext();
            
            apiConfig = new ApiConfig(context);
        }

        return apiConfig;
    }

    public void startGetBinFile(String oem, int fileVersion) {
         getBinPath(oem, fileVersion);
    }

    /**
     * Without server info from DataManager, the request is skipped and listener is never called.
     * The body carries sn, oem and fileVersion under sensorHw, and the URL joins address and port
     * with a colon.
     */
    private void getBinPath(String oem, int fileVersion) {

        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        if (serverInfo == null) {
            return;
        }
        currentOEM = oem;


        String sn =  DataManager.getInstance().getSN();
        String url = String.format("%s:%d", serverInfo.address, serverInfo.port);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sn", sn);
            jsonObject.put("oem", oem);
            jsonObject.put("sensorHw", fileVersion);
        }
        catch (Exception e) {
            
        }

        getApiConfig().getBinPath(url, jsonObject, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // A null reply is reported as code -1, which maps to the network error text.
                if (data == null) {

                    getBinPathResponseFailed(- 1);
                    return;
                }
                if (data.code != ResponseData.successCode) {

                    String resMsg = data.message;
                    // A non-success reply whose message is null ends here without any listener
                    // call.
                    if (resMsg == null) {

                        return;
                    }

                    getBinPathResponseFailed(data.code);
                    return;
                }

                getBinPathResponse(data.data);
            }
        });




    }

    /**
     * Maps codes to texts: -1 to network_error, 1 to unvalid_sn and 2 to no_program_bin; any other
     * code, such as 3, gives an empty message. The callback is posted to MainHandler.
     */
    private void getBinPathResponseFailed(int errCode) {
        Context context = ContextVal.getContext();
        String errorMsg = "";
        if (errCode == - 1) {
            errorMsg =  context.getString(R.string.network_error);
        }
        else if (errCode == 1) {
            errorMsg =  context.getString(R.string.unvalid_sn);
        }

        if (errCode == 2) {
            errorMsg =  context.getString(R.string.no_program_bin);
        }
        String finalStr = errorMsg;
        
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloadCompleted(false, null,finalStr);
                }
            }
        });
    }

    /**
     * A reply without a string path throws inside the try and is dropped with no listener call.
     */
    private void getBinPathResponse(Object object) {

        JSONObject jsonObject = (JSONObject)object;
        try {
            String binPath = jsonObject.getString("path");
            downloadBinByPath(binPath);
        }
        catch (Exception e) {
            
        }
    }

    /**
     * Deletes the bin folder's entries before downloading, so after a success the new file is the
     * only one left there; progress and success callbacks are re-posted to MainHandler.
     */
    public void startDownloadWithUrl(String urlString, String filePath) {

        deleteFilesInDirectory();

        File file = new File(filePath);
        OkHttpDownloader downloader = new OkHttpDownloader();

        downloader.download(urlString, file, new OkHttpDownloader.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(percent);
                    }
                });
            }
            @Override
            public void onSuccess(File file) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        downloadCompleted(filePath);
                    }
                });

            }
            @Override
            public void onFailure(String error) {
              
                downloadError(error);
            }
        } ,false);
    }

    /**
     * Posts again to MainHandler, so listener runs one message after onSuccess's own post.
     */
    private void downloadCompleted(String binFilePath) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloadCompleted(true, binFilePath ,"");
                }
            }
        });
       
    }

    private void downloadError(String err) {
        
    }

    private void updateProgress(int percent) {
      
    }

    /**
     * Joins address, port and the server path, passes the result through ApiBase.getFileUrl, and
     * saves to the bin folder file named from currentOEM.
     */
    private void downloadBinByPath(String binPath) {

        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
     
        String binUrl = String.format("%s:%d%s", serverInfo.address, serverInfo.port, binPath );
        String fileName = currentOEM + ".bin";
        String filePath = JAFileUtil.getBinFileFolder() + fileName;
       
        String fileUrl = ApiBase.getFileUrl(binUrl);
        startDownloadWithUrl(fileUrl, filePath);


    }

    private void removeFileAtFilePath(String filePath) {

        JAFileUtil.getBinFileFolder();
        File file = new File(filePath);

 
        if (!file.exists()) {
            file.delete();
        }

    }
   
    /**
     * Deletes each direct entry of the bin folder without recursing; a missing folder or a null
     * listing leaves nothing to delete.
     */
    public void deleteFilesInDirectory() {
        String folderPath = JAFileUtil.getBinFileFolder();
        File folder = new File(folderPath);
        
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
