package com.nordedex.geneious.common.talkback.shared;

/**
 * Turns the stack trace of an incident report into the form to keep in the incident.
 */
public interface StackTraceDeobfuscator {
    String deobfuscate(String stackTrace);
}
