/* Stand-in for xUtils 3's RequestParams (see org.xutils.x). */
package org.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private final String uri;
    private final Map<String, String> queryStringParams = new LinkedHashMap<String, String>();
    private boolean autoResume;
    private String saveFilePath;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /** Sent on the URL, for GET and POST alike. */
    public void addQueryStringParameter(String name, String value) {
        queryStringParams.put(name, value);
    }

    public Map<String, String> getQueryStringParams() {
        return queryStringParams;
    }

    /** A download into a file that is partly there goes on from its end. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }
}
