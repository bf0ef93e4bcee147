/* Stand-in for xUtils 3's HttpException (see org.xutils.x): an answer with a non-2xx status. */
package org.xutils.ex;

import java.io.IOException;

public class HttpException extends IOException {

    private final int code;
    private final String result;

    public HttpException(int code, String message, String result) {
        super(message);
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    /** The body of the error answer. */
    public String getResult() {
        return result;
    }
}
