package com.nordedex.geneious.common.privateapi;

/**
 * An obfuscated marker interface implemented by some database services.
 */
public interface i {
}
