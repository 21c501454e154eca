/*
 * Declares an empty public class with no fields or methods.
 */
package com.nordedex.plugins.ncbi;

public class QueryHolder {
}
