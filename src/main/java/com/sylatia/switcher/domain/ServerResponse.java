package com.sylatia.switcher.domain;

import org.xutils.http.annotation.HttpResponse;

/**
 * The check-in server's answer: flag "Y" or "N", a message, an error code and the data as a JSON
 * string (null when there is none). JsonResponseParser builds it.
 */
@HttpResponse(parser = JsonResponseParser.class)
public class ServerResponse {

    private String flag;
    private String message;
    private String errCode;
    private String data;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
