/*
 * Sends errors and messages to Sentry. initSentry sets up the client with a DSN and the Android
 * client factory, and each capture call first writes the same text to the local log, then hands it
 * to Sentry.
 */
package xyz.britetra.space.util;

import android.content.Context;

import androidx.annotation.NonNull;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

public class ErrorReporter {

    private static final String logTag = ErrorReporter.class.getSimpleName();

    private ErrorReporter() {
        throw new AssertionError("not allow to be instantiation!");
    }

    public static void initSentry(@NonNull Context context) {
        String sentryDSN = "https://YOUR_SENTRY_KEY@sentry.example/3";
        Sentry.init(sentryDSN, new AndroidSentryClientFactory(context));
    }

    public static void captureException(Throwable throwable) {
        // A null throwable is logged as "null" instead of failing on getMessage, and is still
        // passed on to Sentry.
        String msg = throwable == null ? "null" : throwable.getMessage();
        LogUtil.error(logTag, "capture: " + msg);
        Sentry.capture(throwable);
    }

    public static void captureMessage(String message) {
        LogUtil.warn(logTag, "capture: " + message);
        Sentry.capture(message);
    }
}
