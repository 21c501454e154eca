package com.nordedex.geneious.common;

/**
 * Obfuscated function: turns an A into a B.
 */
public interface z<A, B> {
    B a(A input);
}
