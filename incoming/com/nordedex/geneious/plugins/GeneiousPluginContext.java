package com.nordedex.geneious.plugins;

/**
 * What a plugin's retriever may be given about the plugin it works for. Retrievers that need nothing are
 * given null.
 */
public class GeneiousPluginContext {
}
