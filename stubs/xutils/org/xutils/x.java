/*
 * Stand-in for xUtils 3 (org.xutils), which no registry here serves: only the members this app
 * calls, written for it. x.http() does real HTTP requests with HttpURLConnection.
 */
package org.xutils;

import org.xutils.http.HttpManager;

public final class x {

    private static final HttpManager HTTP = new HttpManager();

    private x() {
    }

    public static HttpManager http() {
        return HTTP;
    }
}
