/*
 * Generic callback that computes a result of type T from a search request.
 */
package com.nordedex.plugins.cloud.workspace.search;

public interface SearchRequestVisitor<T> {
    T visit(SearchRequest request);
}
