package com.nordedex.obfuscation;

/**
 * Marker interface: the method names of implementing classes must be kept when the program is obfuscated,
 * because they are looked up by name (for example through reflection).
 */
public interface DontObfuscateMethodNames {
}
