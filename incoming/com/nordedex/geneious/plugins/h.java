package com.nordedex.geneious.plugins;

/**
 * Obfuscated progress listener: {@code a(current, total)} reports progress, {@code a()} tells whether to
 * cancel and {@code b()} is called when done. It is a {@link RangeProgressListener} under other names.
 */
public interface h extends RangeProgressListener {
    void a(long current, long total);

    boolean a();

    void b();

    default void setProgress(long current, long total) {
        a(current, total);
    }

    default boolean isCanceled() {
        return a();
    }

    default void close() {
        b();
    }
}
