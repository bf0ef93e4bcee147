/* Stand-in for xUtils 3's ResponseParser (see org.xutils.x). */
package org.xutils.http.app;

import org.xutils.http.request.UriRequest;

import java.lang.reflect.Type;

/** Turns an answer's body into the result type that names it in @HttpResponse. */
public interface ResponseParser {
    void checkResponse(UriRequest request) throws Throwable;

    Object parse(Type resultType, Class<?> resultClass, String result) throws Throwable;
}
