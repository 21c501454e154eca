/*
 * Abstract predicate: subclasses decide which items of type T are accepted.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

abstract class Filter<T> {
    abstract boolean accepts(T item);
}
