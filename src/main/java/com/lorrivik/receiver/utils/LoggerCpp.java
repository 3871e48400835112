package com.lorrivik.receiver.utils;

import com.rennerix.framework.utils.LogUtil;

public class LoggerCpp {
    /**
     * Maps a one-letter level to LogUtil; a null level throws, any unknown string logs as debug.
     */
    public static void log(String data, String TAG, String log) {
        if (data.equals("i")) {
            LogUtil.INSTANCE.i(TAG, log);
        } else if (data.equals("w")) {
            LogUtil.INSTANCE.w(TAG, log);
        } else if (data.equals("e")) {
            LogUtil.INSTANCE.e(TAG, log, null);
        } else if (data.equals("v")) {
            LogUtil.INSTANCE.v(TAG, log);
        } else {
            LogUtil.INSTANCE.d(TAG, log);
        }
    }
}
