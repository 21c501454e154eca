/*
 * Declares an empty package-private class with no members.
 */
package com.nordedex.core.documents;

class MethodOverriderProxyClass$1 {}
