package com.wellalin.dynamometer.network;

/**
 * What a request task hands its listener: the HTTP code and body text, or, after a network
 * failure, no code (0) and no body (null).
 */
public class Response {

    private int code;
    private String response;

    public Response() {
    }

    public Response(int code, String response) {
        this.code = code;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }
}
