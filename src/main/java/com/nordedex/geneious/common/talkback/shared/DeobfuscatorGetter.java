package com.nordedex.geneious.common.talkback.shared;

/**
 * Supplies the {@link StackTraceDeobfuscator} for incident reports from a given application version.
 */
public interface DeobfuscatorGetter {
    /** Keeps stack traces exactly as they were reported. */
    DeobfuscatorGetter DEFAULT = (applicationName, applicationVersion) -> stackTrace -> stackTrace;

    StackTraceDeobfuscator getDeobfuscator(String applicationName, String applicationVersion);
}
