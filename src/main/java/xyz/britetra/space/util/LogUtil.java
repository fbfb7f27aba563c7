/*
 * Wraps android.util.Log so that every level prints only while one static flag is on, and that
 * flag starts off. Each level drops a null message and replaces a null tag with "BritetraLogger".
 */
package xyz.britetra.space.util;

import android.util.Log;

public class LogUtil {
    /**
     * Shared by all callers; until setDebuggable(true) is called, nothing is logged.
     */
    private static boolean debuggable = false;

    public static void setDebuggable(boolean isDebuggable) {
        debuggable = isDebuggable;
    }

    public static void verbose(String tag, String msg) {
        // A null message is dropped. A null tag falls back to "BritetraLogger", the same rule used by
        // every level below.
        if (msg != null) {
            if (tag == null) {
                tag = "BritetraLogger";
            }
            if (debuggable) {
                Log.v(tag, msg);
            }
        }
    }

    /**
     * Logs under the default tag.
     */
    public static void debug(String msg) {
        debug(null, msg);
    }

    public static void debug(String tag, String msg) {
        if (msg != null) {
            if (tag == null) {
                tag = "BritetraLogger";
            }
            if (debuggable) {
                Log.d(tag, msg);
            }
        }
    }

    public static void info(String tag, String msg) {
        if (msg != null) {
            if (tag == null) {
                tag = "BritetraLogger";
            }
            if (debuggable) {
                Log.i(tag, msg);
            }
        }
    }

    public static void warn(String tag, String msg) {
        if (msg != null) {
            if (tag == null) {
                tag = "BritetraLogger";
            }
            if (debuggable) {
                Log.w(tag, msg);
            }
        }
    }

    /**
     * Same as errorWithThrowable with no throwable, so Log.e is called without a stack trace.
     */
    public static void error(String tag, String msg) {
        errorWithThrowable(tag, msg, null);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        if (msg != null) {
            if (tag == null) {
                tag = "BritetraLogger";
            }
            if (debuggable) {
                // A null throwable uses the two-argument Log.e.
                if (tr == null) {
                    Log.e(tag, msg);
                } else {
                    Log.e(tag, msg, tr);
                }
            }
        }
    }
}
