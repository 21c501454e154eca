/*
 * An empty class in the package, with no fields or methods.
 */
package com.nordedex.plugins.local;

class Placeholder {
}
