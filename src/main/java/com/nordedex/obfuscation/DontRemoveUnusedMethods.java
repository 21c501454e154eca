package com.nordedex.obfuscation;

/**
 * Marker interface: methods of implementing classes must not be removed as unused when the program is
 * shrunk, because they are only called indirectly (for example through reflection).
 */
public interface DontRemoveUnusedMethods {
}
