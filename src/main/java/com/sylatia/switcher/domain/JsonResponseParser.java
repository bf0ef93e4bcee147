/*
 * A response parser for the xUtils HTTP library that turns a JSON body into a ServerResponse
 * holding flag, message, errCode and a data string. checkResponse accepts every request without
 * checking it.
 */
package com.sylatia.switcher.domain;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

public class JsonResponseParser implements ResponseParser {
    @Override
    public void checkResponse(UriRequest request) throws Throwable {

    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) throws Throwable {
        ServerResponse jsonResponse = new ServerResponse();
        try {
            // A missing key or a malformed body throws JSONException. It is caught below, so a
            // ServerResponse is always returned, with flag "N" and errCode "99999" plus any fields
            // set before the failure.
            JSONObject jsonObject = new JSONObject(result);
            jsonResponse.setFlag(jsonObject.getString("flag"));
            jsonResponse.setMessage(jsonObject.getString("message"));
            jsonResponse.setErrCode(jsonObject.getString("errCode"));
            // A JSON null becomes a Java null rather than the text "null"; an object or array
            // comes back as its JSON text.
            if (jsonObject.get("data") == JSONObject.NULL) {
                jsonResponse.setData(null);
            } else {
                jsonResponse.setData(jsonObject.getString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonResponse.setFlag("N");
            jsonResponse.setErrCode("99999");
        }
        return jsonResponse;
    }
}
