/*
 * Declares an empty public class with no fields, methods or behaviour of its own.
 */
package com.nordedex.plugins.local.support;

public class LocalSupport {
}
