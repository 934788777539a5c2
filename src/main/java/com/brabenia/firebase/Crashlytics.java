/*
 * Sends JavaScript errors, native throwables, log lines and the user id to FirebaseCrashlytics
 * through one private instance created when the class loads. Each static entry point delegates to
 * the matching instance method. JavaScript errors are rebuilt as Java exceptions, and their stack
 * trace is made from the frames that the script sends.
 */
package com.brabenia.firebase;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class Crashlytics {
    private static final String TAG = "com.brabenia.firebase.Crashlytics";
    /**
     * Created during class initialization, so the first static call has already obtained
     * FirebaseCrashlytics and run the unsent-report check before any record or log.
     */
    private static final Crashlytics mCrashlytics = new Crashlytics();
    private FirebaseCrashlytics mFirebaseCrashlytics;

    private Crashlytics() {
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        mFirebaseCrashlytics.checkForUnsentReports();
    }

    // not suppose to use. just for testing
    static void forceCrash(String message) {
        throw new RuntimeException("Test forceCrash " + message + "");
    }

    public static void recordJavascriptError(ReadableMap data) {
        mCrashlytics._recordJavascriptException(data);
    }

    /**
     * Expects message, a non-null frames array of maps and the isUnhandledRejection flag; a null
     * frames list or frame throws NullPointerException from requireNonNull before anything is
     * recorded.
     */
    void _recordJavascriptException(ReadableMap data) {
        String message = data.getString("message");
        ReadableArray frames = Objects.requireNonNull(data.getArray("frames"));
        boolean isFatal = data.getBoolean("isUnhandledRejection");
        Exception jsException;
        // The flag only picks the exception class, UnhandledPromiseRejection or JavaScriptError;
        // both are recorded the same way.
        if (isFatal) {
            jsException = new UnhandledPromiseRejection(message);
        } else {
            jsException = new JavaScriptError(message);
        }
        StackTraceElement[] formattedFrames = new StackTraceElement[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            ReadableMap frame = Objects.requireNonNull(frames.getMap(i));
            String methodName = frame.getString("fn");
            String lineNumber = frame.getString("file");
            // Each frame keeps fn as the method name and file as the file name, with an empty
            // class name and -1 as the line, which marks the line as unavailable.
            formattedFrames[i] = new StackTraceElement("", methodName, lineNumber, -1);
        }
        jsException.setStackTrace(formattedFrames);

        mFirebaseCrashlytics.recordException(jsException);
    }

    static void log(String message) {
        mCrashlytics._log(message);
    }

    void _log(String message) {
        mFirebaseCrashlytics.log(message);
    }

    static void setUserId(String userId) {
        mCrashlytics._setUserId(userId);
    }

    void _setUserId(String userId) {
        mFirebaseCrashlytics.setUserId(userId);
    }

    public static void recordNativeException(Throwable e) {
        mCrashlytics._recordNativeException(e);
    }

    void _recordNativeException(Throwable e) {
        mFirebaseCrashlytics.recordException(e);
    }

    static class JavaScriptError extends Exception {
        JavaScriptError(String message) {
            super(message);
        }
    }

    static class UnhandledPromiseRejection extends Exception {
        UnhandledPromiseRejection(String message) {
            super(message);
        }
    }
}
