package com.nordedex.plugins.batchRename.parsing;

/**
 * This class is used to derive specific parsers that extract tokens from a parse source at the beginning of the
 * supplied source.
 */
public abstract class AbstractParser<E> implements Parser<E> {

}
