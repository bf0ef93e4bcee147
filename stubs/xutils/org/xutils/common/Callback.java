/* Stand-in for xUtils 3's Callback (see org.xutils.x). */
package org.xutils.common;

public interface Callback {

    /** onSuccess or onError (or onCancelled), then always onFinished, all on the main thread. */
    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    class CancelledException extends RuntimeException {
        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
