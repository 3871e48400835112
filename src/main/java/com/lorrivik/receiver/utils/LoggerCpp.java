/*
 * Routes a log message to the shared LogUtil logger at the level named by a one-letter code.
 */
package com.lorrivik.receiver.utils;

import com.rennerix.framework.utils.LogUtil;

public class LoggerCpp {
    public static void log(String level, String tag, String msg) {
        // A null level throws NullPointerException here.
        if (level.equals("i")) {
            LogUtil.INSTANCE.i(tag, msg);
        } else if (level.equals("w")) {
            LogUtil.INSTANCE.w(tag, msg);
        } else if (level.equals("e")) {
            LogUtil.INSTANCE.e(tag, msg, null);
        } else if (level.equals("v")) {
            LogUtil.INSTANCE.v(tag, msg);
        } else {
            // Any other code, including "d", logs at debug.
            LogUtil.INSTANCE.d(tag, msg);
        }
    }
}
