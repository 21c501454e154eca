/*
 * Visitor over a search request, returning a result of type T.
 */
package com.nordedex.plugins.cloud.workspace.search;

public interface SearchRequestVisitor<T> {
    T visit(SearchRequest request);
}
