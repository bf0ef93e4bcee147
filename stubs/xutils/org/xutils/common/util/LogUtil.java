/* Stand-in for xUtils 3's LogUtil (see org.xutils.x). */
package org.xutils.common.util;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d("xUtils", msg);
    }
}
