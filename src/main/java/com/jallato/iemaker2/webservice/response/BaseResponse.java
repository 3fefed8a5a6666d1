package com.jallato.iemaker2.webservice.response;

/**
 * Fields every server reply may carry. On failure the server sends {"msg":"..."}.
 */
public class BaseResponse {
    private String msg;
    private String error;

    public String getMsg() {
        return msg;
    }

    public String getError() {
        return error;
    }
}
