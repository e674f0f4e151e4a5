/*
 * Callback AppVersionManger and BinFileManager pass to ApiConfig; data may be null.
 */
package com.elsavik.taibian.interfaces;

import com.elsavik.taibian.apis.ResponseData;

public interface HttpRequestListener {

    void responseWithData(ResponseData data);
}
