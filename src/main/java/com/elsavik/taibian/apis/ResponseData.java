package com.elsavik.taibian.apis;

/**
 * One answer handed to an HttpRequestListener: the server's "code" and "msg", and in data the
 * model built from its "data". Code 0 is success; the servers use 1 for an invalid SN and 2 when
 * no program bin exists.
 */
public class ResponseData {
    /**
     * A response's code is compared with this to tell success from the other codes.
     */
    public static final int successCode = 0;

    public int code;
    public String message;
    /**
     * Typed as Object because each endpoint puts its own model here; the caller casts it.
     */
    public Object data;

    public ResponseData(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }
}
