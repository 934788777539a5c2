// Stand-in for Fresco's CloseableReference: a reference to a pipeline result, closed when done.
// The result itself stays in the pipeline's cache.
package com.facebook.common.references;

public final class CloseableReference<T> {
    private final T mValue;
    private boolean mClosed;

    private CloseableReference(T value) {
        mValue = value;
    }

    public static <T> CloseableReference<T> of(T value) {
        return value == null ? null : new CloseableReference<>(value);
    }

    public synchronized T get() {
        if (mClosed) throw new IllegalStateException("Reference already closed");
        return mValue;
    }

    public synchronized void close() {
        mClosed = true;
    }

    public static void closeSafely(CloseableReference<?> reference) {
        if (reference != null) reference.close();
    }
}
