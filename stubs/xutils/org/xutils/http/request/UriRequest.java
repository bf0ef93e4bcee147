/* Stand-in for xUtils 3's UriRequest (see org.xutils.x): the answered request a parser checks. */
package org.xutils.http.request;

public class UriRequest {

    private final String requestUri;
    private final int responseCode;

    public UriRequest(String requestUri, int responseCode) {
        this.requestUri = requestUri;
        this.responseCode = responseCode;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
